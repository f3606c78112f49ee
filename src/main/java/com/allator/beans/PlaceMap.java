/*
 * Stores each place of a floor plan as a row with a generated key, joined to its AMap through the
 * foreign map column that AMap.places reads, so setMap must be called before saving. The flat
 * columns x, y, width, height and logoUrl have setters so they can be filled before saving,
 * because image itself is never stored.
 */
package com.allator.beans;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A place drawn on a floor plan. "id" is the place id; the row has its own generated key. The
 * outline (x, y, width, height) and the logo come from the "image" object of the map response.
 */
@DatabaseTable
public class PlaceMap {
    /**
     * The key is generated, so the same place id may appear in several rows without a key clash.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    private int rowId;
    @DatabaseField
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String mapcode;
    /**
     * Only the floor number is kept; after a read, map holds an AMap with just that key set.
     */
    @DatabaseField(foreign = true)
    private AMap map;
    @DatabaseField
    private String logoUrl;
    @DatabaseField
    private int x;
    @DatabaseField
    private int y;
    @DatabaseField
    private int width;
    @DatabaseField
    private int height;
    /**
     * The bytes are stored raw in the row, and the getter and setter hand over the array itself,
     * not a copy.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] imageBytes;

    /**
     * This field is not annotated, so it is never stored. getImage returns null on every row read
     * from the table, and only the flat columns survive.
     */
    private PlaceLogo image;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMapcode() {
        return mapcode;
    }

    public void setMapcode(String mapcode) {
        this.mapcode = mapcode;
    }

    public AMap getMap() {
        return map;
    }

    public void setMap(AMap map) {
        this.map = map;
    }

    public PlaceLogo getImage() {
        return image;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public void setImageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }
}
