// Stand-in for play-services-base's GooglePlayServicesUtil: Google Play services are taken as
// available here. The other statics are the real ones of play-services-basement.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil extends GooglePlayServicesUtilLight {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
