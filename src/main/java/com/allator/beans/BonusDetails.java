/*
 * Holds the full card of one gift as a row keyed by the id it is given. Every field has a getter
 * and none has a setter, so only a database read or reflective parsing fills it.
 */
package com.allator.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Full card of a gift. bonusTypeId 3 is the lucky button; text is HTML.
 */
@DatabaseTable
public class BonusDetails {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String text;
    @DatabaseField
    private String image;
    @DatabaseField
    private int price;
    /**
     * Id of the place giving the gift; unlike Bonus, the card carries no place title.
     */
    @DatabaseField
    private int placeId;
    @DatabaseField
    private int bonusTypeId;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }

    public int getPrice() {
        return price;
    }

    public int getPlaceId() {
        return placeId;
    }

    public int getBonusTypeId() {
        return bonusTypeId;
    }
}
