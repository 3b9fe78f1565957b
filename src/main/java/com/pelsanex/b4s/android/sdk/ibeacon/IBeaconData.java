package com.pelsanex.b4s.android.sdk.ibeacon;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One iBeacon advertisement: the beacon's id and the RSSI at which it was received.
 */
public class IBeaconData {

	// A B4S beacon advertises its name as B4S:major:minor (4 hex digits each)
	private static final Pattern B4S_NAME = Pattern.compile("B4S:[0-9A-F]{4}:[0-9A-F]{4}", Pattern.CASE_INSENSITIVE);

	private final IBeaconID id;
	private final int rssi;

	private IBeaconData(IBeaconID id, int rssi) {
		this.id = id;
		this.rssi = rssi;
	}

	/**
	 * Parses a Bluetooth LE scan record.
	 *
	 * @return the iBeacon data, or null when the record holds no iBeacon advertisement
	 */
	public static IBeaconData fromScanData(String name, String mac, byte[] scanRecord, int rssi) {
		if (scanRecord == null)
			return null;
		// The record is a list of [length][type][data] structures; an iBeacon sends the
		// manufacturer specific data (0xFF) of Apple (0x4C 0x00) of type 0x02 0x15 (21 bytes:
		// UUID, major, minor, measured power)
		int i = 0;
		while (i + 1 < scanRecord.length && scanRecord[i] != 0) {
			int length = scanRecord[i] & 0xFF;
			if (length >= 26 && i + length < scanRecord.length
					&& (scanRecord[i + 1] & 0xFF) == 0xFF
					&& (scanRecord[i + 2] & 0xFF) == 0x4C && scanRecord[i + 3] == 0x00
					&& scanRecord[i + 4] == 0x02 && scanRecord[i + 5] == 0x15) {
				StringBuilder uuid = new StringBuilder();
				for (int b = 0; b < 16; b++) {
					if (b == 4 || b == 6 || b == 8 || b == 10)
						uuid.append('-');
					uuid.append(String.format("%02x", scanRecord[i + 6 + b] & 0xFF));
				}
				int major = ((scanRecord[i + 22] & 0xFF) << 8) | (scanRecord[i + 23] & 0xFF);
				int minor = ((scanRecord[i + 24] & 0xFF) << 8) | (scanRecord[i + 25] & 0xFF);
				return new IBeaconData(new IBeaconID(uuid.toString(), major, minor), rssi);
			}
			i += length + 1;
		}
		return null;
	}

	/**
	 * @return the B4S name (B4S:XXXX:XXXX) of the beacon with this Bluetooth device name, or null
	 *         for a device that is no B4S beacon
	 */
	public static String getB4SName(String deviceName) {
		if (deviceName == null)
			return null;
		Matcher matcher = B4S_NAME.matcher(deviceName.trim());
		return matcher.matches() ? matcher.group().toUpperCase(Locale.US) : null;
	}

	public IBeaconID getID() {
		return id;
	}

	public int getRssi() {
		return rssi;
	}
}
