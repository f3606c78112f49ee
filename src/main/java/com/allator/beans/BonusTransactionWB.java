/*
 * Holds one bought gift as a plain object with no table mapping. Every field but placeTitle lacks
 * a setter, so only reflective parsing can fill them, and placeTitle stays null until it is set
 * afterwards.
 */
package com.allator.beans;

import java.util.Date;

/**
 * A gift the user bought. placeTitle is filled in from the stored Bonus.
 */
public class BonusTransactionWB {
    private int bonusId;
    private String title;
    private String image;
    /**
     * The transaction number is kept as text, not as a number.
     */
    private String trNum;
    private Date activatedTime;
    private String placeTitle;

    public int getBonusId() {
        return bonusId;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getTrNum() {
        return trNum;
    }

    public Date getActivatedTime() {
        return activatedTime;
    }

    public String getPlaceTitle() {
        return placeTitle;
    }

    public void setPlaceTitle(String placeTitle) {
        this.placeTitle = placeTitle;
    }
}
