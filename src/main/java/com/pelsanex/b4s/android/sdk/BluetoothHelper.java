package com.pelsanex.b4s.android.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Access to the device's Bluetooth LE adapter.
 */
public class BluetoothHelper {

	/**
	 * @return true when the device has Bluetooth LE and an adapter for it
	 */
	public static boolean isAvailable(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
				&& getDefaultAdapter() != null;
	}

	public static BluetoothAdapter getDefaultAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * @return true when there is an adapter and it is switched on
	 */
	public static boolean isEnabled() {
		BluetoothAdapter adapter = getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}
}
