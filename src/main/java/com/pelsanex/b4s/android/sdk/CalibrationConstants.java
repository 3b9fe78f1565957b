package com.pelsanex.b4s.android.sdk;

import com.pelsanex.b4s.android.sdk.ibeacon.IBeaconData;

import java.util.Map;

/**
 * Calibration of the distance estimate: the RSSI measured at 1 m (a) and the path loss exponent
 * (n). The server sends them per device model in AppInfo.deviceSettings.
 */
public class CalibrationConstants {
	// Measured RSSI at 1 m
	public double a;
	// Path loss exponent
	public double n;

	// Empty object for Jackson JSON parser
	public CalibrationConstants() {}

	public CalibrationConstants(double a, double n) {
		this.a = a;
		this.n = n;
	}

	/**
	 * The constants of this device model when no server calibration is at hand.
	 */
	public static CalibrationConstants offlineDefaults() {
		DeviceConstants device = DeviceConstants.build();
		return new CalibrationConstants(device.a, device.n);
	}

	/**
	 * The server's calibration for this device model, or the offline defaults when it has none.
	 */
	public static CalibrationConstants get(Map<String, CalibrationConstants> deviceSettings, IBeaconData beacon) {
		CalibrationConstants calibration = deviceSettings == null ? null : deviceSettings.get(DeviceConstants.getDeviceModel());
		return calibration != null ? calibration : offlineDefaults();
	}
}
