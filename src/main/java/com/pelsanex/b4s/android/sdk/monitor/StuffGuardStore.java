package com.pelsanex.b4s.android.sdk.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelsanex.b4s.android.sdk.B4SLog;
import com.pelsanex.b4s.android.sdk.ibeacon.IBeaconID;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Each registration is stored twice. One copy sits under guard_reg_<index>, with indices kept
 * contiguous from 0; the other sits under guard_id_<innerName> for lookup by beacon.
 */
public class StuffGuardStore 
{
	/**
	 * Callback for when the regstry of all beacons has changed.
	 */
	public interface RegistrationDataChangedListener
	{
		public void onRegistrationDataChanged();
	}
	// Keep list of all data changed listeners
	private static List<RegistrationDataChangedListener> listeners = new ArrayList<RegistrationDataChangedListener>();
	
	// We use a shared pref store to store any beacon that should be notified, as JSON strings
	 private SharedPreferences prefs;
	 private ObjectMapper jackson;
		
	 // We store each beacon on the map by its key (the index in this set)
	 private static final String BEACON_PREF_PREFIX = "guard_reg_";
	 // We also store a direct reference to the key by its beacon unique reference (proximity/major/minor)
	 private static final String BEACONKEY_PREF_PREFIX = "guard_id_";	 
	 
	/**
	 * Initialize the store with shared preferences.
	 * @param context
	 */
	public StuffGuardStore(Context context) {
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.jackson = new ObjectMapper();
		// Ignore unknown fields when parsing stored registrations
        this.jackson.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
	
	/**
	 * Register a listener that should be notified when the data in the registration
	 * changes (eg. when new beacons are added).
	 * @param listener
	 */
	public static void addDataChangedListener(RegistrationDataChangedListener listener) {
		// The list is static, so a listener added through any store instance hears changes made by
		// every instance.
		listeners.add(listener);
	}
	
	/**
	 * No longer listen for data changes.
	 */
	public static void removeDataChangedListener(RegistrationDataChangedListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Helper for preferences manipulation: retrieve the maximum registration ID.
	 * @return The highest ID, or -1 if nothing is registered yet.
	 */
	private int getMaxRegistration() {
		// Find the highest ID
		int i = 0;
		// The scan stops at the first missing index. Keys 0, 1 and 2 give 2; no keys give -1.
		for (i = 0; prefs.contains(BEACON_PREF_PREFIX + i); i++);
		return i-1;
	}
	
	/**
	 * Lookup the beacon registration itself (by its {@link IBeaconID}).
	 * @return Full beacon details if found, NULL if not found or obj. does not parse.
	 */
	public StuffGuardRegistration getBeaconRegistration(IBeaconID beacon) 
	{
		// Find the registration stored under the beacon's key (if any)
		String reg = prefs.getString(BEACONKEY_PREF_PREFIX + beacon.getInnerName(), null);
		if (reg == null)
			return null;
		
		// Found the registration: parse it
		try {
			// Parse failures are reported as not found rather than thrown.
			return jackson.readValue(reg, StuffGuardRegistration.class);
		}
		catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Get all beacons data currently registered.
	 * @return Beacon data that was registered
	 */
	List<StuffGuardRegistration> getAllBeaconRegistrations()
	{
		List<StuffGuardRegistration> regs = new ArrayList<StuffGuardRegistration>();
		// Find all guard registrations, one by one
		for(int i=0; prefs.contains(BEACON_PREF_PREFIX + i); i++) {
			try {
				// An entry that fails to parse is logged and skipped; later indices are still
				// read.
				regs.add(jackson.readValue(prefs.getString(BEACON_PREF_PREFIX + i, null), StuffGuardRegistration.class));
			}
			catch(Exception e) 
			{
				B4SLog.e(StuffGuardStore.this, "Error parsing stored registration: " + e);
			}
		}
		return regs;
	}
	
	/**
	 * Register the beacon.
	 * @param beacon
	 * @param message
	 * @return The stored registration, or NULL if it could not be stored
	 */
	public StuffGuardRegistration registerBeacon(
			IBeaconID beacon, 
			int range, 
			boolean notifyInside, 
			boolean isSticky,
			String title,
			String message
		){
		
		// Re-register the beacon (remove any existing for this uniqueID)
		StuffGuardRegistration existing = getBeaconRegistration(beacon);
		// Removing first keeps the beacon from sitting under two indices. Because removal compacts
		// the indices, the new id must be computed after it.
		if(existing != null)
			removeBeacon(existing);
		
		// Start from the highest value: if i = 2, then 3 is the smallest available (list only has 0:1:2)
		int newId = getMaxRegistration() + 1;		
		
		// Store in JSON format
		StuffGuardRegistration registration = new StuffGuardRegistration();
		registration.beacon = beacon;
		registration.range = range;
		registration.notifyInside = notifyInside;
		registration.isSticky = isSticky;
		registration.title = title;
		registration.message = message;
		// With indices 0..2 in use, getMaxRegistration gives 2, so this registration becomes 3.
		registration.stuffguardId = newId;
		
		try {
			// Stringify the beacon object (JSON)
			String flatten = jackson.writeValueAsString(registration);

			// Atomic save in shared prefs
			SharedPreferences.Editor edit = prefs.edit();
			// Both keys go through one editor, so apply writes them together.
			edit.putString(BEACON_PREF_PREFIX + newId, flatten); // 1) Add to end of last key 
			edit.putString(BEACONKEY_PREF_PREFIX + beacon.getInnerName(), flatten); // 2) Register by ID to lookup key
			// apply writes to disk in the background, but the in-memory prefs change at once, so
			// listeners that reload see the new entry.
			edit.apply(); // async on 2.3+

			// Next, trigger events on some data listeners
			for (RegistrationDataChangedListener listener : listeners)
				listener.onRegistrationDataChanged();
			
			// Report stored registration
			return registration;
		}
		catch (Exception e) {
			// On a serialization failure nothing is stored and no listener is called.
			return null;
		}
	}
	
	/**
	 * Given the output of {@link #getBeaconRegistration(IBeaconID)}, delete the given
	 * registration.
	 */
	public void removeBeacon(StuffGuardRegistration registration)
	{
		SharedPreferences.Editor edit = prefs.edit();
		
		// Re-order all registrations: (i>=startingKey) is replaced by (i+1)
		int i;
		// Shifts each later entry down one index. With 0..3 stored, removing 1 copies 2 to 1 and 3
		// to 2, and index 3 is then deleted.
		for (i = registration.stuffguardId; prefs.contains(StuffGuardStore.BEACON_PREF_PREFIX + (i + 1)); i++) {
			// Shift to a lower key in the map: key+1 becomes key (and overwrites it)
			edit.putString(BEACON_PREF_PREFIX + i, prefs.getString(StuffGuardStore.BEACON_PREF_PREFIX + (i + 1), null));
			// The moved registration takes its new index as its id, in both of its copies
			try {
				StuffGuardRegistration moved = jackson.readValue(prefs.getString(BEACON_PREF_PREFIX + (i + 1), null), StuffGuardRegistration.class);
				moved.stuffguardId = i;
				String flatten = jackson.writeValueAsString(moved);
				edit.putString(BEACON_PREF_PREFIX + i, flatten);
				edit.putString(BEACONKEY_PREF_PREFIX + moved.beacon.getInnerName(), flatten);
			}
			catch (Exception e) {
				B4SLog.e(StuffGuardStore.this, "Error parsing stored registration: " + e);
			}
		}
		
		// Last remaining entry is either the registration or garbage: Delete it
		edit.remove(BEACON_PREF_PREFIX + i);
		// Also remove the registration that we found (using its unique ID)
		edit.remove(BEACONKEY_PREF_PREFIX + registration.beacon.getInnerName());
		// Apply the changes
		edit.apply();
		
		// Next, trigger events on some data listeners
		for(RegistrationDataChangedListener listener : listeners)
			listener.onRegistrationDataChanged();
	}
}
