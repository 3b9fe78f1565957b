package com.pelsanex.b4s.android.sdk.monitor;

import android.content.Context;
import android.content.Intent;

import com.pelsanex.b4s.android.sdk.B4SLog;
import com.pelsanex.b4s.android.sdk.ibeacon.Distance;
import com.pelsanex.b4s.android.sdk.ibeacon.IBeaconID;
import com.pelsanex.b4s.android.sdk.server.Api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Angel for a {@link MonitoringService}, responsible for watching the "stuff" 
 * that should be guarded with a beacon and alerting when necessary.
 */
class StuffGuardHandler implements MonitorHandler, StuffGuardStore.RegistrationDataChangedListener
{
	// Store of all registrations
	private StuffGuardStore store;
	// List of all guards that were taken from the store
	private List<StuffGuardRegistration> beaconRegistrations;
	// Guards that were in range at the last handling cycle
	private HashSet<IBeaconID> lastInRange;
	// Last notification ID for each sticky guard that is active
	private HashMap<IBeaconID, Integer> stickyNotifications;
	// Next ID for notifications of non-sticky (publish-only) guards
	private int nonStickyId = 1337;
	
	// Used to open the store and to broadcast notifications
	private Context context;
	
	/**
	 * connect() must run before handle(), because the registration list and both state collections
	 * are created there.
	 */
	public StuffGuardHandler(Context context) 
	{
		this.context = context;
		this.store = new StuffGuardStore(context);
	}
	
	@Override
	public void connect() 
	{
		// Listen for changes to the registration
		StuffGuardStore.addDataChangedListener(this);
		
		// Initialize
		this.beaconRegistrations = this.store.getAllBeaconRegistrations();
		this.lastInRange = new HashSet<IBeaconID>();
		this.stickyNotifications = new HashMap<IBeaconID, Integer>();
	}

	@Override
	public MonitorFrequency handle(Map<IBeaconID, Distance> observations) 
	{
		// Beacons whose condition holds in this cycle. Comparing them with lastInRange makes
		// notifications fire only on the first cycle of a match.
		HashSet<IBeaconID> nowInRange = new HashSet<IBeaconID>();
		boolean nearbyBeaconsOfInterest = false;
		boolean showingSticky = false; 
		
		for(StuffGuardRegistration reg : this.beaconRegistrations) {
			// A registered beacon missing from the observations counts as not triggered, so it
			// leaves lastInRange at the end of this cycle.
			Distance match = observations.get(reg.beacon);
			if (match == null)
				continue; // not in the observation scan -- not in range
			
			// Sanity check
			if(reg.range < 0 || reg.range >= Api.B4SRANGE_DISTANCES.length) {
				B4SLog.w(StuffGuardHandler.this, "Invalid range (distance category) specified in registered beacon; use Api.B4SRANGE_xxx only.");
				continue;
			}

			// Inside or outside the beacon's range?
			nearbyBeaconsOfInterest = true;
			
			B4SLog.i(StuffGuardHandler.this, "Guarding beacon " + reg.beacon.getInnerName() + " is at " + String.format("%1$.2f", match.getDistanceEstimate()) + "m");
			// With notifyInside, an estimate below the threshold triggers; otherwise, an estimate
			// above it. An estimate exactly equal to the threshold never triggers.
			if ((reg.notifyInside && match.getDistanceEstimate() < Api.B4SRANGE_DISTANCES[reg.range])
				||
				(!reg.notifyInside && match.getDistanceEstimate() > Api.B4SRANGE_DISTANCES[reg.range])
			) {
				// Check if this is an ongoing notification that should be sticky
				if (!lastInRange.contains(reg.beacon)) {
					// Publish the notification, and store the ID.. just in case it is sticky
					int notificationId = publishNotification(reg);
					// Only sticky ids are kept, so that they can be removed once the beacon stops
					// matching.
					if(reg.isSticky) {
						stickyNotifications.put(reg.beacon, notificationId);
					}
				}
				
				// Remember that we notified already on this issue !
				nowInRange.add(reg.beacon);
				showingSticky |= reg.isSticky;
			}
		}
		
		// Find all beacons that left the area and hence need their notification removed
		lastInRange.removeAll(nowInRange);
		// After removeAll, lastInRange holds the beacons that matched last cycle but not this one.
		for(IBeaconID last : lastInRange) {
			// Only sticky notifications require cleanup!
			if(this.stickyNotifications.containsKey(last)) {
				// Remove the notification, as the beacon is no longer active
				this.removeNotification(this.stickyNotifications.get(last));
				// Forget this notification, since it is no longer active
				this.stickyNotifications.remove(last);
			}
		}
		
		// Most specialized level of monitoring depends on if in range
		// - showing a sticky notification: continuous monitoring
		// - within range (but no stickies): ranging monitoring
		// - out of range: background monitoring
		
		// Update state for next handling cycle
		this.lastInRange = nowInRange;
		
		// Background only when no registered beacon was observed at all.
		return (nearbyBeaconsOfInterest ? (showingSticky ? MonitorFrequency.Continuous : MonitorFrequency.Ranging) : MonitorFrequency.Background);
	}
	
	/**
	 * Sending a notification for the given registration.
	 * @param reg Registration to notify for
	 * @return ID of the notification rendered ID
	 */
	private int publishNotification(StuffGuardRegistration reg) {
		// Post a notification indicating whether a beacon has been found.
		int id = this.nonStickyId++; // passive
		// Non-sticky ids count up from 1337. A sticky id is the lowest one that no sticky currently
		// holds, so the first gets 0 and the second gets 1.
		if(reg.isSticky)
			for(id = 0; stickyNotifications.containsValue(id); id++); // active!

		// Signal SDK to trigger a notification
		this.context.sendBroadcast(
				new Intent("com.pelsanex.b4s.android.sdk.monitor.B4S_NOTIFICATION")
					.putExtra("b4s_notification_show", id)
					.putExtra("b4s_intent_title", reg.title)
					.putExtra("b4s_intent_message", reg.message)
					.putExtra("b4s_intent_url", reg.url)
					.putExtra("b4s_intent_issticky", reg.isSticky)
		);
		return id;
	}
	
	/**
	 * Uses the same broadcast action as publishNotification, but with the remove extra instead of
	 * the show extra.
	 */
	private void removeNotification(Integer id) {
		this.context.sendBroadcast(
			new Intent("com.pelsanex.b4s.android.sdk.monitor.B4S_NOTIFICATION")
				.putExtra("b4s_notification_remove", id)
		);
	}

	
	@Override
	public void disconnect() 
	{
		//Stop listening for changes
		StuffGuardStore.removeDataChangedListener(this);	
	}

	/**
	 * Called by StuffGuardStore right after each register or remove, on the caller's thread.
	 */
	@Override
	public void onRegistrationDataChanged() 
	{
		// Reload registrations
		this.beaconRegistrations = this.store.getAllBeaconRegistrations();
	}
}
