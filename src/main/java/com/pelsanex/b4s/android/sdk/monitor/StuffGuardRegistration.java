package com.pelsanex.b4s.android.sdk.monitor;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsanex.b4s.android.sdk.ibeacon.IBeaconID;

/**
 * Single beacon registration for {@link StuffGuardStore}, describing
 * the details of how the beacon should be handled by a {@link StuffGuardHandler}.
 */
public class StuffGuardRegistration implements Parcelable {
	
	/**
	 * Unique ID of the stuffguard
	 */
	public int stuffguardId;
	
	/**
	 * The monitored beacon identifier
	 */
	public IBeaconID beacon;
	
	/**
	 * The range (leniency) within which beacons are reported.
	 * These can facilitate two forms: 
	 *     - predefined category (defined in {@link Api#B4SRANGE_PERIPHERY}, {@link Api#B4SRANGE_VICINITY}, {@link Api#B4SRANGE_PROXIMITY} )
	 *     - custom value in the range {@link Api#B4SRANGE_DISTANCES} 
	 */
	public int range;
	
	/**
	 * If yes (true), this will notify when the device enters the range specified in {@link #range}.
	 * If no (false), this will notify when the device leaves the range specified in {@link #range}.
	 */
	public boolean notifyInside;
	
	/**
	 * If yes (true), the notification will be "ongoing" (sticky) and remain in the system tray as long as the guarding
	 * device is withing range.
	 */
	public boolean isSticky;
	
	// Texts
	public String title;
	public String message;
	
	// URL to go to when notification is opened / clicked
	public String url;
	
	@Override
	public String toString() {
		// beacon must be non-null here; the Jackson constructor leaves it unset.
		return this.beacon.toString() + " ("+this.title+")";
	}
	
	// Empty object for Jackson JSON parser
	StuffGuardRegistration() {}

	// ### PARCELABLE METHODS ###
	
	protected StuffGuardRegistration(Parcel in) {
		// Fields must be read in exactly the order writeToParcel writes them. Reordering either
		// side misreads every field after the change.
		this.stuffguardId = in.readInt();
		// IBeaconID's class loader is passed so readValue can recreate that type.
		this.beacon = (IBeaconID) in.readValue(IBeaconID.class.getClassLoader());
		this.range = in.readInt();
		// Each boolean is one byte: 1 for true, 0 for false.
		this.notifyInside = in.readByte() != 0;
		this.isSticky = in.readByte() != 0;
		this.title = in.readString();
		this.message = in.readString();
		this.url = in.readString();
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.stuffguardId);
		dest.writeValue(this.beacon);
		dest.writeInt(this.range);
		dest.writeByte((byte) (this.notifyInside ? 1 : 0));
		dest.writeByte((byte) (this.isSticky ? 1 : 0));		
		dest.writeString(this.title);
		dest.writeString(this.message);
		dest.writeString(this.url);
	}

	/**
	 * The Parcelable contract requires a static CREATOR field.
	 */
	public static final Parcelable.Creator<StuffGuardRegistration> CREATOR = new Parcelable.Creator<StuffGuardRegistration>() {
		public StuffGuardRegistration createFromParcel(Parcel in) {
			return new StuffGuardRegistration(in);
		}

		public StuffGuardRegistration[] newArray(int size) {
			return new StuffGuardRegistration[size];
		}
	};
}
