/*
 * Holds the full card of one place as a row keyed by the id it is given. Setters exist only for
 * id, title and the two unstored fields, so the remaining fields come from a database read or
 * reflective parsing.
 */
package com.allator.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Full card of a place. categoryTitle is filled in by the screens from PlaceCategory, and favLogo
 * only carries a place's logo to DaoUtils.createFavorite; neither is stored.
 */
@DatabaseTable
public class PlaceDetails {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String description;
    @DatabaseField
    private int floor;
    @DatabaseField
    private String hours;
    @DatabaseField
    private String mapcode;
    @DatabaseField
    private String phones;
    @DatabaseField
    private String placeNum;
    @DatabaseField
    private String preview;
    /**
     * The rating is a float, so it keeps fractions such as 4.5.
     */
    @DatabaseField
    private float rating;
    @DatabaseField
    private String site;

    private String categoryTitle;
    private String favLogo;

    public int getId() {
        return id;
    }

    /**
     * With setId and setTitle, a card can be built by hand from a known id and title.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public int getFloor() {
        return floor;
    }

    public String getHours() {
        return hours;
    }

    public String getMapcode() {
        return mapcode;
    }

    public String getPhones() {
        return phones;
    }

    public String getPlaceNum() {
        return placeNum;
    }

    public String getPreview() {
        return preview;
    }

    public float getRating() {
        return rating;
    }

    public String getSite() {
        return site;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public void setCategoryTitle(String categoryTitle) {
        this.categoryTitle = categoryTitle;
    }

    public String getFavLogo() {
        return favLogo;
    }

    public void setFavLogo(String favLogo) {
        this.favLogo = favLogo;
    }
}
