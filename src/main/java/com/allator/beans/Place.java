/*
 * Holds one shop or restaurant as a row keyed by the id it is given, with its floor, categories,
 * logo, preview, tags and the hasBonus, hasOffer and top values. Every field has only a getter, so
 * only a database read or reflective parsing fills it.
 */
package com.allator.beans;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A shop or restaurant of the mall. catId is the main category, cats all of them; tags is a
 * comma-separated list of search words.
 */
@DatabaseTable
public class Place {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private int catId;
    /**
     * The category list is stored as one Java-serialized blob, so SQL cannot filter on it. The
     * field is declared as an ArrayList because ORMLite's SERIALIZABLE type needs a Serializable
     * class, and List is not one.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<Integer> cats;
    @DatabaseField
    private int floor;
    @DatabaseField
    private int hasBonus;
    @DatabaseField
    private int hasOffer;
    @DatabaseField
    private String logo;
    @DatabaseField
    private String preview;
    /**
     * The tags stay one string, so any search must split them on commas itself.
     */
    @DatabaseField
    private String tags;
    @DatabaseField
    private int top;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getCatId() {
        return catId;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it reach this object.
     */
    public List<Integer> getCats() {
        return cats;
    }

    public int getFloor() {
        return floor;
    }

    public int getHasBonus() {
        return hasBonus;
    }

    public int getHasOffer() {
        return hasOffer;
    }

    public String getLogo() {
        return logo;
    }

    public String getPreview() {
        return preview;
    }

    public String getTags() {
        return tags;
    }

    public int getTop() {
        return top;
    }
}
