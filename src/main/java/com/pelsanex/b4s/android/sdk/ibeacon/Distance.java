package com.pelsanex.b4s.android.sdk.ibeacon;

import com.pelsanex.b4s.android.sdk.CalibrationConstants;

import java.util.Date;

/**
 * The distance to one beacon, estimated from its smoothed RSSI with the log-distance path loss
 * model: d = 10 ^ ((a - rssi) / (10 n)) metres.
 */
public class Distance {

	// Weight of a new reading in the smoothed RSSI
	private static final double SMOOTHING = 0.3;

	private final CalibrationConstants calibration;
	private double rssi;
	private Date timeUpdated;

	private Distance(CalibrationConstants calibration, int rssi) {
		this.calibration = calibration;
		this.rssi = rssi;
		this.timeUpdated = new Date();
	}

	/**
	 * A distance calibrated with the offline defaults of this device.
	 */
	public static Distance build(int rssi) {
		return build(CalibrationConstants.offlineDefaults(), rssi);
	}

	public static Distance build(CalibrationConstants calibration, int rssi) {
		return new Distance(calibration, rssi);
	}

	/**
	 * Takes a new reading into the smoothed RSSI.
	 */
	public synchronized void smooth(int rssi) {
		this.rssi = this.rssi * (1 - SMOOTHING) + rssi * SMOOTHING;
		this.timeUpdated = new Date();
	}

	/**
	 * @return the estimated distance in metres
	 */
	public synchronized double getDistanceEstimate() {
		return Math.pow(10, (calibration.a - rssi) / (10 * calibration.n));
	}

	public synchronized Date getTimeUpdated() {
		return timeUpdated;
	}
}
