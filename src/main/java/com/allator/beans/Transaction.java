/*
 * ORMLite row of one points-history entry in the transactions table. Only id, created,
 * transactionTypeId, trValue and receiptId are columns. receipt, place, bonus, event and hide are
 * plain fields, so they are not saved and come back at their defaults (null, false) when a row is
 * read from the database.
 */
package com.allator.beans;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * An entry of the user's points history. Only transactions the user acted on are stored, to hide
 * their button; hide is a local flag.
 */
@DatabaseTable(tableName = "transactions")
public class Transaction {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private Date created;
    @DatabaseField
    private int transactionTypeId;
    @DatabaseField
    private int trValue;
    @DatabaseField
    private int receiptId;
    private Receipt receipt;
    private Place place;
    private Bonus bonus;
    private TransactionEvent event;
    /**
     * hide is the only field with a setter; like the linked objects above, it is not persisted.
     */
    private boolean hide;

    public int getId() {
        return id;
    }

    public Date getCreated() {
        return created;
    }

    public int getTransactionTypeId() {
        return transactionTypeId;
    }

    public int getTrValue() {
        return trValue;
    }

    public int getReceiptId() {
        return receiptId;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public Place getPlace() {
        return place;
    }

    public Bonus getBonus() {
        return bonus;
    }

    public TransactionEvent getEvent() {
        return event;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
