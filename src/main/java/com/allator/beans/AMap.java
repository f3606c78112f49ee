package com.allator.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

/**
 * Plan of one floor. The floor number is the row id, and the places and overlays are child rows
 * read together with it.
 */
@DatabaseTable
public class AMap {
    @DatabaseField(id = true)
    private int floor;
    @DatabaseField
    private int width;
    @DatabaseField
    private int height;
    @ForeignCollectionField(eager = true)
    private Collection<PlaceMap> places;
    @ForeignCollectionField(eager = true)
    private Collection<MapOverlay> overlay;

    public int getFloor() {
        return floor;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Collection<PlaceMap> getPlaces() {
        return places;
    }

    public Collection<MapOverlay> getOverlay() {
        return overlay;
    }
}
