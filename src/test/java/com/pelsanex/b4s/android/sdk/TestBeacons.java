/*
 * Feeds beacons to the SDK the way Robolectric's Bluetooth shadow would. record builds a 30-byte
 * iBeacon scan record, advertise hands it to every recorded LE scan callback, at makes a Distance
 * for a chosen range, and notificationBroadcasts collects the SDK's notification intents.
 */
package com.pelsanex.b4s.android.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.pelsanex.b4s.android.sdk.ibeacon.Distance;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/** Builds iBeacon advertisements and delivers them as Robolectric's Bluetooth adapter would. */
public class TestBeacons {
    public static final String APP_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    public static byte[] record(String uuid, int major, int minor) {
        UUID u = UUID.fromString(uuid);
        byte[] r = new byte[30];
        // A flags structure of length 2, then a 26-byte manufacturer structure: type 0xFF, id 0x4C
        // 0x00, iBeacon type 0x02 0x15. IBeaconData.fromScanData skips the first and matches the
        // second.
        byte[] head = { 0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15 };
        System.arraycopy(head, 0, r, 0, head.length);
        for (int i = 0; i < 8; i++) {
            // The UUID's 16 bytes follow from index 9, most significant byte first.
            r[9 + i] = (byte) (u.getMostSignificantBits() >>> (56 - 8 * i));
            r[17 + i] = (byte) (u.getLeastSignificantBits() >>> (56 - 8 * i));
        }
        r[25] = (byte) (major >> 8); r[26] = (byte) major;
        r[27] = (byte) (minor >> 8); r[28] = (byte) minor;
        // Measured power; the parser reads no byte past index 28.
        r[29] = (byte) -59;
        return r;
    }

    /** Hands the advertisement to every scan callback the adapter has recorded. */
    public static void advertise(String name, String uuid, int major, int minor, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(String.format("00:11:22:33:%02X:%02X", major & 0xFF, minor & 0xFF));
        shadowOf(device).setName(name);
        for (BluetoothAdapter.LeScanCallback cb : shadowOf(adapter).getLeScanCallbacks())
            cb.onLeScan(device, rssi, record(uuid, major, minor));
    }

    /** A distance estimated at the given metres (calibrated at -60 dBm at 1 m, n 2). */
    public static Distance at(double metres) {
        // Inverts the model: 3 m gives round(-60 - 20 × 0.477) = -70 dBm, which estimates back to
        // about 3.16 m because of the rounding.
        return Distance.build(new CalibrationConstants(-60, 2), (int) Math.round(-60 - 20 * Math.log10(metres)));
    }

    /** The SDK's notification broadcasts sent so far. */
    public static List<Intent> notificationBroadcasts() {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.pelsanex.b4s.android.sdk.monitor.B4S_NOTIFICATION".equals(intent.getAction()))
                found.add(intent);
        return found;
    }
}
