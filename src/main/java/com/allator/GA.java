package com.allator;

import android.util.Log;

import com.allator.ui.utils.TabEnum;

/**
 * Usage events (app start, screens shown), written to the log.
 */
public class GA {

    private static final String TAG = "GA";

    public static void sendAppEvent() {
        Log.i(TAG, "app start");
    }

    public static void sendScreenEvent(String screenName) {
        Log.i(TAG, "screen " + screenName);
    }

    public static void sendScreenEvent(TabEnum tab) {
        sendScreenEvent(tab.name());
    }
}
