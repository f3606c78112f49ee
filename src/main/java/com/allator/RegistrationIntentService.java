package com.allator;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.allator.beans.UserInfo;
import com.allator.dao.DaoUtils;
import com.allator.loaders.UserInfoLoader;
import com.google.android.gms.iid.InstanceID;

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
            UserInfo info = DaoUtils.getUserInfo(UserInfo.DEVICE_ID);
            info.setAppid(token);
            DaoUtils.createOrUpdateUserInfo(info);
            new UserInfoLoader(this).sendToken(this, token);
        } catch (Exception e) {
            Log.e(TAG, "token registration failed", e);
        }
    }
}
