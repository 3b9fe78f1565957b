/*
 * Stand-in for Google Play services' old location API, which no registry serves: only what the
 * SDK calls, handing on to Android's LocationManager.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * @return SUCCESS where the device has a location service to hand on to
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
