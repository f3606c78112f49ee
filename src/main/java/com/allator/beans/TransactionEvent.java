/*
 * ORMLite row pairing a supplied event id with its title; only the title can be read.
 */
package com.allator.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TransactionEvent {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;

    public String getTitle() {
        return title;
    }
}
