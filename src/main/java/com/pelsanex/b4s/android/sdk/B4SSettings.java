package com.pelsanex.b4s.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * Settings of the SDK: one instance, set up by the app through {@link #init(Context, String)}.
 * What the app sets is kept in its default SharedPreferences, so a service that the system
 * restarts without the app gets it back through {@link #from(Context)}.
 */
public class B4SSettings {

	private static final B4SSettings instance = new B4SSettings();
	private static final String PREFIX = "b4s_settings_";

	private SharedPreferences prefs;
	private String appId;
	private String appVersion;
	private String serverUrl;
	private boolean enforceBluetooth;
	private boolean logVerbose;
	private String pushTextFirstName;
	private String pushTextLastName;

	private B4SSettings() {}

	/**
	 * Sets up the SDK for the app with the given id; call it before using any part of the SDK.
	 */
	public static B4SSettings init(Context context, String appId) {
		instance.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		instance.appVersion = readAppVersion(context);
		instance.appId = appId;
		instance.save();
		return instance;
	}

	/**
	 * @return the settings; the app id is null until {@link #init(Context, String)}
	 */
	public static B4SSettings getInstance() {
		return instance;
	}

	/**
	 * @return the settings, restored from what the app saved when this process has not been
	 *         through {@link #init(Context, String)}
	 */
	public static B4SSettings from(Context context) {
		if (instance.appId == null) {
			instance.prefs = PreferenceManager.getDefaultSharedPreferences(context);
			instance.appVersion = readAppVersion(context);
			instance.appId = instance.prefs.getString(PREFIX + "appId", null);
			instance.serverUrl = instance.prefs.getString(PREFIX + "serverUrl", null);
			instance.enforceBluetooth = instance.prefs.getBoolean(PREFIX + "enforceBluetooth", false);
			instance.logVerbose = instance.prefs.getBoolean(PREFIX + "logVerbose", false);
			instance.pushTextFirstName = instance.prefs.getString(PREFIX + "pushTextFirstName", null);
			instance.pushTextLastName = instance.prefs.getString(PREFIX + "pushTextLastName", null);
		}
		return instance;
	}

	private static String readAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private void save() {
		if (prefs == null)
			return; // kept in memory until init
		prefs.edit()
				.putString(PREFIX + "appId", appId)
				.putString(PREFIX + "serverUrl", serverUrl)
				.putBoolean(PREFIX + "enforceBluetooth", enforceBluetooth)
				.putBoolean(PREFIX + "logVerbose", logVerbose)
				.putString(PREFIX + "pushTextFirstName", pushTextFirstName)
				.putString(PREFIX + "pushTextLastName", pushTextLastName)
				.apply();
	}

	public String getAppId() {
		return appId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * @return the address of the B4S server, e.g. "http://host:port"
	 */
	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
		save();
	}

	public boolean shouldEnforceBluetooth() {
		return enforceBluetooth;
	}

	/**
	 * When set, the monitoring service switches Bluetooth on by itself.
	 */
	public void setEnforceBluetooth(boolean enforceBluetooth) {
		this.enforceBluetooth = enforceBluetooth;
		save();
	}

	public boolean shouldLogVerbose() {
		return logVerbose;
	}

	public void setLogVerbose(boolean logVerbose) {
		this.logVerbose = logVerbose;
		save();
	}

	/**
	 * @return the user's first name, put in place of &lt;FIRSTNAME&gt; in push texts
	 */
	public String getPushTextFirstName() {
		return pushTextFirstName;
	}

	public void setPushTextFirstName(String pushTextFirstName) {
		this.pushTextFirstName = pushTextFirstName;
		save();
	}

	/**
	 * @return the user's last name, put in place of &lt;NAME&gt; in push texts
	 */
	public String getPushTextLastName() {
		return pushTextLastName;
	}

	public void setPushTextLastName(String pushTextLastName) {
		this.pushTextLastName = pushTextLastName;
		save();
	}

	// Monitoring: sub-scans of 2 s, observations handled every 10 s, and the next cycle 15 s
	// (ranging) or 60 s (background) after the start of the last one
	public int getMonitorScanDuration() {
		return 2000;
	}

	public int getMonitorHandleInterval() {
		return 10000;
	}

	public int getMonitorRangingInterval() {
		return 15000;
	}

	public int getMonitorBackgroundInterval() {
		return 60000;
	}

	// Indoor positioning: scan windows of 3 s, a position every 10 s
	public int getPositionScanDuration() {
		return 3000;
	}

	public int getPositionHandleDuration() {
		return 10000;
	}

	// Closest-beacon registration: scan windows of 2 s, a result at most every 5 s
	public int getRegistrationScanDuration() {
		return 2000;
	}

	public int getRegistrationHandleInterval() {
		return 5000;
	}

	/**
	 * @return the distance in metres within which a beacon counts as the one to register
	 */
	public float getRegistrationDistance() {
		return 1.0f;
	}
}
