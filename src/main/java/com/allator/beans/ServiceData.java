/*
 * Single stored row of mall-wide settings and texts, mapped to a table by ORMLite annotations; it
 * has only getters, and DaoUtils stores it by replacing the whole table.
 */
package com.allator.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Mall-wide settings and texts; one row.
 */
@DatabaseTable
public class ServiceData {
    /**
     * rowId is generated by the database on insert, stored as column _id, and has no getter.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    private int rowId;
    @DatabaseField
    private String about;
    @DatabaseField
    private String bonusEmail;
    @DatabaseField
    private String parking;
    /**
     * receiptButton is stored as an int; this class gives its values no meaning.
     */
    @DatabaseField
    private int receiptButton;
    @DatabaseField
    private String rulesLink;
    @DatabaseField
    private String webLink;

    public String getAbout() {
        return about;
    }

    public String getBonusEmail() {
        return bonusEmail;
    }

    public String getParking() {
        return parking;
    }

    public int getReceiptButton() {
        return receiptButton;
    }

    public String getRulesLink() {
        return rulesLink;
    }

    public String getWebLink() {
        return webLink;
    }
}
