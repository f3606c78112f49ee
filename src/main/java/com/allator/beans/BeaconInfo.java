package com.allator.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A geo (beacon) message for the user or guest.
 */
@DatabaseTable
public class BeaconInfo {
    @DatabaseField(generatedId = true, columnName = "_id")
    private int rowId;
    @DatabaseField
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String text;
}
