/*
 * Stores one overlay zone as its own row with a generated _id, linked to its floor's AMap through
 * the foreign map column that AMap.overlay reads. setMap must be called before saving; otherwise
 * the row's floor column is null and no floor's overlay collection picks the row up.
 */
package com.allator.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A lift, escalator, WC or parking zone drawn over a floor plan.
 */
@DatabaseTable
public class MapOverlay {
    @DatabaseField(generatedId = true, columnName = "_id")
    private int rowId;
    /**
     * ORMLite keeps only the floor number in this column, so a row read back holds an AMap with
     * just that key filled.
     */
    @DatabaseField(foreign = true)
    private AMap map;
    @DatabaseField
    private String mapcode;
    @DatabaseField
    private String title;
    @DatabaseField
    private int x;
    @DatabaseField
    private int y;
    @DatabaseField
    private int width;
    @DatabaseField
    private int height;

    public void setMap(AMap map) {
        this.map = map;
    }

    public String getMapcode() {
        return mapcode;
    }

    public String getTitle() {
        return title;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
