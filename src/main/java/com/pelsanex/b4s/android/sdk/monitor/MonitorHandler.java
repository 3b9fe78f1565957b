package com.pelsanex.b4s.android.sdk.monitor;

import com.pelsanex.b4s.android.sdk.ibeacon.Distance;
import com.pelsanex.b4s.android.sdk.ibeacon.IBeaconID;

import java.util.Map;

/**
 * A class that is able to handle the latest monitoring observations
 */
public interface MonitorHandler {
	/**
	 * Perform an initial connect, so that any necessary state can be 
	 * initialized and/or loaded. Done when the (sdk) monitoring service
	 * goes online.
	 */
	public void connect();
	
	/**
	 * Perform a disconnect, so that any necessary state can be
	 * saved and terminated. Done when the (sdk) monitoring service
	 * goes down.
	 */
	public void disconnect();
	
	/**
	 * Handle a set of new observations.
	 * 
	 * @param observations
	 * 		Observed beacons data within the last monitoring cycle
	 * @return
	 * 		A frequency translating how often this handler wants to be
	 * 		monitored.
	 */
	public MonitorFrequency handle(Map<IBeaconID, Distance> observations);
}
