package com.allator.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The kind of bonus programme a phone number belongs to; one row.
 */
@DatabaseTable
public class Yabonus implements Serializable {
    @DatabaseField(generatedId = true, columnName = "_id")
    private int rowId;
    @DatabaseField
    private String type;

    public String getType() {
        return type;
    }
}
