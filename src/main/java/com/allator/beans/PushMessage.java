package com.allator.beans;

import android.os.Bundle;

/**
 * A push notification's data: what to open when the user taps it.
 */
public class PushMessage {
    private String action;
    private String offer;
    private String bonus;
    private String myCompliment;

    public PushMessage() {
    }

    public PushMessage(Bundle data) {
        action = data.getString("action");
        offer = data.getString("offer");
        bonus = data.getString("bonus");
        myCompliment = data.getString("my_compliment");
    }

    /**
     * True when the message names something to open.
     */
    public boolean validate() {
        return action != null || offer != null || bonus != null || myCompliment != null;
    }

    public String getAction() {
        return action;
    }

    public String getOffer() {
        return offer;
    }

    public String getBonus() {
        return bonus;
    }

    public String getMyCompliment() {
        return myCompliment;
    }
}
