package com.pelsanex.b4s.android.sdk.ibeacon;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.io.Serializable;

/**
 * Identifies an iBeacon by its proximity UUID, major and minor.
 */
public class IBeaconID implements Serializable {

	private static final long serialVersionUID = 1L;

	public String uuid;
	public int major;
	public int minor;

	// Empty object for Jackson JSON parser
	IBeaconID() {}

	public IBeaconID(String uuid, int major, int minor) {
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * @return the beacon's name on the B4S server: B4S:major:minor, each as 4 hex digits
	 */
	@JsonIgnore
	public String getInnerName() {
		return String.format("B4S:%04X:%04X", major, minor);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IBeaconID))
			return false;
		IBeaconID other = (IBeaconID) o;
		return uuid.equalsIgnoreCase(other.uuid) && major == other.major && minor == other.minor;
	}

	@Override
	public int hashCode() {
		return (uuid.toLowerCase().hashCode() * 31 + major) * 31 + minor;
	}

	@Override
	public String toString() {
		return uuid + " " + getInnerName();
	}
}
