/*
 * Holds one catalogue gift as a row keyed by the id it is given, with its price and its place's id
 * and title stored in the same row. Every field has only a getter.
 */
package com.allator.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A gift of the catalogue, bought for points.
 */
@DatabaseTable
public class Bonus {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String image;
    /**
     * Price in whole points; it is an int, so it holds no fractions.
     */
    @DatabaseField
    private int price;
    @DatabaseField
    private int placeId;
    @DatabaseField
    private String placeTitle;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public int getPrice() {
        return price;
    }

    public String getPlaceTitle() {
        return placeTitle;
    }
}
