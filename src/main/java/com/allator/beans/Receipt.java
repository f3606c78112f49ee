/*
 * Holds a receipt's status, error, sum and purchase time as a plain object with getters only and
 * no table mapping. The status and the error each come both as an id and as text.
 */
package com.allator.beans;

import java.util.Date;

/**
 * Receipt of a transaction. statusId 2 is not processed yet, 6 charged, 7 not charged.
 */
public class Receipt {
    private int statusId;
    private int errorId;
    /**
     * The sum is text, not a number, so it is shown as given.
     */
    private String sum;
    private Date purchased;
    private String receiptStatus;
    private String receiptError;

    public int getStatusId() {
        return statusId;
    }

    public int getErrorId() {
        return errorId;
    }

    public String getSum() {
        return sum;
    }

    public Date getPurchased() {
        return purchased;
    }

    public String getReceiptStatus() {
        return receiptStatus;
    }

    public String getReceiptError() {
        return receiptError;
    }
}
