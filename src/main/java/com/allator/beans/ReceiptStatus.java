/*
 * Stores receipt statuses as id–title rows keyed by the id they are given; no getter reads either
 * field.
 */
package com.allator.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ReceiptStatus {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;
}
