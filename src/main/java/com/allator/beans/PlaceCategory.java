/*
 * Stores place categories as id–title rows keyed by the id they are given; the no-argument
 * constructor is the one ORMLite uses for rows read back.
 */
package com.allator.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class PlaceCategory {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;

    public PlaceCategory() {
    }

    /**
     * For the "all" entry the lists add themselves.
     */
    public PlaceCategory(String title) {
        // The id stays 0 here.
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
