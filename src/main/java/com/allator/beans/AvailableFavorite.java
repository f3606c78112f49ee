/*
 * Holds one place that can be liked or disliked as a table row keyed by the id it is given, not a
 * generated one. The fields are set only through the three-argument constructor and read through
 * getters.
 */
package com.allator.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A place that can be liked or disliked.
 */
@DatabaseTable
public class AvailableFavorite {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String favLogo;

    /**
     * ORMLite builds rows read back with this constructor and then fills the fields itself.
     */
    public AvailableFavorite() {
    }

    public AvailableFavorite(int id, String title, String favLogo) {
        this.id = id;
        this.title = title;
        this.favLogo = favLogo;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getFavLogo() {
        return favLogo;
    }
}
