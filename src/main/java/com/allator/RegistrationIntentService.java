package com.allator;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.allator.beans.UserInfo;
import com.allator.dao.DaoUtils;
import com.allator.loaders.UserInfoLoader;
import com.google.android.gms.iid.InstanceID;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

/**
 * Gets the push token, keeps it as the app id of this device's user row and sends it to the
 * server.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getPackageName(), "GCM");
            // only the app id column: a login may be writing the rest of the row meanwhile
            UpdateBuilder<UserInfo, String> update = DaoUtils.getDbHelper().getUserDao().updateBuilder();
            update.updateColumnValue("appid", new SelectArg(token)).where().idEq(UserInfo.DEVICE_ID);
            update.update();
            UserInfo.APP_ID = token;
            new UserInfoLoader(this).sendToken(this, token);
        } catch (Exception e) {
            Log.e(TAG, "token registration failed", e);
        }
    }
}
