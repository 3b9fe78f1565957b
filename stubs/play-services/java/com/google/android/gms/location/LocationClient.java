/*
 * Stand-in for Google Play services' old location API, which no registry serves: only what the
 * SDK calls, handing on to Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private LocationManager locationManager;

    public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    /**
     * Reports the result synchronously, before connect() returns, whereas the Play services client
     * connects in the background and calls back later.
     */
    public void connect() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        else
            callbacks.onConnected(null);
    }

    public void disconnect() {
        locationManager = null;
        callbacks.onDisconnected();
    }

    public boolean isConnected() {
        return locationManager != null;
    }

    /**
     * Always false here, since connect() completes at once.
     */
    public boolean isConnecting() {
        return false;
    }

    /**
     * @return the newest last known location of all providers, or null without one (or without
     *         the location permission)
     */
    public Location getLastLocation() {
        LocationManager manager = locationManager;
        if (manager == null)
            return null;
        Location last = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime()))
                    last = location;
            }
        } catch (SecurityException e) {
            return null;
        }
        return last;
    }
}
