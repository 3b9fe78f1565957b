package com.pelsanex.b4s.android.sdk.server;

import com.pelsanex.b4s.android.sdk.CalibrationConstants;

import java.util.Map;

/**
 * The app's settings on the B4S server.
 */
public class AppInfo {
    // Radius in metres beyond which a move of the user counts as a displacement
    public double geofencingRadius;
    // The proximity UUID of the app's beacons
    public String beaconsUdid;
    // Distance calibration per device model (as DeviceConstants.getDeviceModel() names it)
    public Map<String, CalibrationConstants> deviceSettings;
}
