package com.allator.beans;

import java.util.Date;

/**
 * The user's saved parking number and when it was saved (server time, UTC).
 */
public class ParkingInfo {
    private String num;
    private Date numUpdated;

    public String getNum() {
        return num;
    }

    public Date getNumUpdated() {
        return numUpdated;
    }
}
