/*
 * Holds the full card of one offer as a row keyed by the id it is given, with its place's id,
 * title, map code and hours copied in. Because it is Serializable, the whole card can also be
 * written with Java serialization; every field is a String or an int, which serialize as they are.
 */
package com.allator.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Full card of an offer. The period strings come ready for display.
 */
@DatabaseTable
public class OfferDetails implements Serializable {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String text;
    @DatabaseField
    private String image;
    @DatabaseField
    private int placeId;
    @DatabaseField
    private String placeTitle;
    @DatabaseField
    private String mapcode;
    @DatabaseField
    private String hours;
    @DatabaseField
    private int bonusId;
    /**
     * The period bounds are plain strings, so nothing here parses or compares them as dates; any
     * sorting on them would be by text.
     */
    @DatabaseField
    private String periodFromStr;
    @DatabaseField
    private String periodToStr;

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

    public int getPlaceId() {
        return placeId;
    }

    public String getPlaceTitle() {
        return placeTitle;
    }

    public String getMapcode() {
        return mapcode;
    }

    public String getHours() {
        return hours;
    }

    public int getBonusId() {
        return bonusId;
    }

    public String getPeriodFromStr() {
        return periodFromStr;
    }

    public String getPeriodToStr() {
        return periodToStr;
    }
}
