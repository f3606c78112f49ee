package com.allator.beans;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;

/**
 * Versions of the server's data sets. The server sends one integer per tag; the stored row (id 1)
 * keeps the versions last received, the versions last loaded per tag and the client flags.
 */
@DatabaseTable
public class Status {

    public enum TAG {
        BONUS, OFFERS, PLACE_CATEGORY, GEOMES, PLACE_TYPE, PLACES, OFFER_TYPE,
        FLOOR1, FLOOR2, FLOOR3, FLOOR4, FLOOR5
    }

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private int bonus;
    @DatabaseField
    private int offers;
    @DatabaseField
    private int placeCategory;
    @DatabaseField
    private int geomes;
    @DatabaseField
    private int placeType;
    @DatabaseField
    private int places;
    @DatabaseField
    private int offerType;
    @DatabaseField
    private int floor1;
    @DatabaseField
    private int floor2;
    @DatabaseField
    private int floor3;
    @DatabaseField
    private int floor4;
    @DatabaseField
    private int floor5;

    /** tag name -> version loaded; a tag with no entry was never loaded */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private HashMap<String, Integer> loaded;

    @DatabaseField
    private boolean hideMaster;

    public void setId(int id) {
        this.id = id;
    }

    public int getVersion(TAG tag) {
        switch (tag) {
            case BONUS: return bonus;
            case OFFERS: return offers;
            case PLACE_CATEGORY: return placeCategory;
            case GEOMES: return geomes;
            case PLACE_TYPE: return placeType;
            case PLACES: return places;
            case OFFER_TYPE: return offerType;
            case FLOOR1: return floor1;
            case FLOOR2: return floor2;
            case FLOOR3: return floor3;
            case FLOOR4: return floor4;
            default: return floor5;
        }
    }

    /**
     * True once the tag has been loaded at some version.
     */
    public boolean isLoaded(TAG tag) {
        return loaded != null && loaded.containsKey(tag.name());
    }

    /**
     * True when the tag was never loaded or was loaded at another version than the received one.
     */
    public boolean isChanged(TAG tag) {
        Integer version = loaded == null ? null : loaded.get(tag.name());
        return version == null || version != getVersion(tag);
    }

    /**
     * Records the tag as loaded at its received version.
     */
    public void setLoaded(TAG tag) {
        if (loaded == null) loaded = new HashMap<>();
        loaded.put(tag.name(), getVersion(tag));
    }

    /**
     * Takes over what the client keeps (loaded versions and the master flag) from the stored row, so that a
     * freshly received status can replace it.
     */
    public void keepLocal(Status stored) {
        loaded = stored.loaded;
        hideMaster = stored.hideMaster;
    }

    public boolean isBonusUpdatedDone() {
        return isLoaded(TAG.BONUS);
    }

    public boolean isOffersUpdatedDone() {
        return isLoaded(TAG.OFFERS);
    }

    public boolean isPlacesUpdatedDone() {
        return isLoaded(TAG.PLACES);
    }

    public boolean isPlacecatUpdatedDone() {
        return isLoaded(TAG.PLACE_CATEGORY);
    }

    public boolean isHideMaster() {
        return hideMaster;
    }

    public void setHideMaster(boolean hideMaster) {
        this.hideMaster = hideMaster;
    }
}
