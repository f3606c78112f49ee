/*
 * ORMLite row for a bookable service of a place, readable only through getters. Its id is the
 * primary key supplied with the data rather than generated by the database.
 */
package com.allator.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A bookable service of a place, or the user's booking of it (booked 1).
 */
@DatabaseTable
public class ServiceOrder {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String image;
    /**
     * placeId and placeTitle are both kept in the row, so the place's title is available without
     * reading the place itself.
     */
    @DatabaseField
    private int placeId;
    @DatabaseField
    private String placeTitle;
    @DatabaseField
    private int statusId;
    /**
     * booked is an int; the class comment treats 1 as the user's booking.
     */
    @DatabaseField
    private int booked;
    @DatabaseField
    private Date timeBooked;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public int getPlaceId() {
        return placeId;
    }

    public String getPlaceTitle() {
        return placeTitle;
    }

    public int getStatusId() {
        return statusId;
    }

    public int getBooked() {
        return booked;
    }

    public Date getTimeBooked() {
        return timeBooked;
    }
}
