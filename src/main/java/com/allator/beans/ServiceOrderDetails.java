/*
 * ORMLite row holding the full card of one service, keyed by its supplied id. Fields sent by the
 * server have only getters. The five fields with setters are the ones the client changes, so a
 * card stored through DaoUtils.writeServiceOrderDetails can carry a partly filled booking form.
 */
package com.allator.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * Full card of a service. phone, comment, personCount and timeBooked are filled in by the user
 * before booking; orderId comes back from the booking.
 */
@DatabaseTable
public class ServiceOrderDetails {
    /**
     * id is supplied with the data, not generated; DaoUtils writes with createOrUpdate, which
     * replaces the row that has the same id.
     */
    @DatabaseField(id = true)
    private int id;
    /**
     * orderId holds 0 until the data or setOrderId gives it a value.
     */
    @DatabaseField
    private int orderId;
    @DatabaseField
    private int placeId;
    @DatabaseField
    private String title;
    @DatabaseField
    private String description;
    @DatabaseField
    private String imageLarge;
    @DatabaseField
    private int booked;
    @DatabaseField
    private int statusId;
    /**
     * showform is an int that only callers interpret; this class gives it no meaning.
     */
    @DatabaseField
    private int showform;
    @DatabaseField
    private String phone;
    @DatabaseField
    private String comment;
    /**
     * personCount defaults to 0, and no range is enforced here.
     */
    @DatabaseField
    private int personCount;
    /**
     * ORMLite stores timeBooked as a date column; it is null until it is set.
     */
    @DatabaseField
    private Date timeBooked;

    public int getId() {
        return id;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getPlaceId() {
        return placeId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageLarge() {
        return imageLarge;
    }

    public int getBooked() {
        return booked;
    }

    public int getStatusId() {
        return statusId;
    }

    public int getShowform() {
        return showform;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getPersonCount() {
        return personCount;
    }

    public void setPersonCount(int personCount) {
        this.personCount = personCount;
    }

    public Date getTimeBooked() {
        return timeBooked;
    }

    public void setTimeBooked(Date timeBooked) {
        this.timeBooked = timeBooked;
    }
}
