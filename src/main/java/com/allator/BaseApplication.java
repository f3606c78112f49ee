package com.allator;

import android.app.Application;

import com.allator.ui.utils.Utils;

/**
 * The application: keeps itself for the static preference helpers and remembers whether the
 * user has touched the app.
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    private boolean wasUserActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void setWasUserActivity(boolean wasUserActivity) {
        this.wasUserActivity = wasUserActivity;
    }

    public static boolean loadBoolean(String key) {
        return Utils.loadBoolean(instance, key);
    }

    public static void storeBoolean(String key, boolean value) {
        Utils.storeBoolean(instance, key, value);
    }
}
