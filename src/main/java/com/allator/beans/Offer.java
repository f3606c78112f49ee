package com.allator.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An offer of the list. typeId, placeId and catId are the columns the lists filter on.
 */
@DatabaseTable
public class Offer {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String image;
    @DatabaseField
    private int typeId;
    @DatabaseField
    private int placeId;
    @DatabaseField
    private int catId;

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
}
