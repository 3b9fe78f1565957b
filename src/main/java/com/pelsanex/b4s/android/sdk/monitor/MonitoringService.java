package com.pelsanex.b4s.android.sdk.monitor;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.pelsanex.b4s.android.sdk.B4SLog;
import com.pelsanex.b4s.android.sdk.B4SSettings;
import com.pelsanex.b4s.android.sdk.BluetoothHelper;
import com.pelsanex.b4s.android.sdk.ibeacon.Distance;
import com.pelsanex.b4s.android.sdk.ibeacon.IBeaconData;
import com.pelsanex.b4s.android.sdk.ibeacon.IBeaconID;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for monitoring beacons.
 */
public class MonitoringService extends Service {
	
	// Cutoff in ms before an observation is discarded; after this amount of time it is no longer valid
	protected final static long DISCARD_CUTOFF = 5 * 1000;
	// Store default settings for the handler
	private B4SSettings settings;
	// Handler implementations to notify
	private MonitorHandler[] monitorHandlers;
	// Posting handler for scheduling actions
	private Handler handler = new Handler();
	
	/**
	 * Refreshed on every startScan. performScan returns early while it is still null.
	 */
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Set true in startScan and cleared by scanHandle. While true, startScan returns at once and
	 * sub-scans keep restarting.
	 */
	private boolean isScanning;
	/**
	 * Set in onDestroy. While true, startScan returns at once, so no cycle starts again.
	 */
	private boolean isDestroyed;
	
	// Keep map of all observations thrugh time: ID and Distance
	// Older observations will be evicted from this map after a certain timeout
	private ConcurrentHashMap<IBeaconID, Distance> observations;
	
    @Override
    public IBinder onBind(final Intent intent) {
            // Binding is not supported; the service is only started.
            return null;
    }	
    
	/**
	 * Inits all required members of this service.
	 */
	@Override
	public void onCreate() {
		B4SLog.i(this, "B4S service created; force a (first) BLE scan");
		
		// Retrieve default settings & init handler instances
		this.settings = B4SSettings.from(this);
		this.monitorHandlers = new MonitorHandler[] {
				// Handler for interaction monitoring (note: should be FIRST in list as other handlers might depend on last scan state!)
				new InteractionHandler(this),
				// Handler for StuffGuard monitoring
				new StuffGuardHandler(this)
		};
		for(MonitorHandler handler : monitorHandlers)
			handler.connect();
		
		// A concurrent map, because ScanParserTask writes from pool threads while scanHandle
		// evicts on the main thread.
		this.observations = new ConcurrentHashMap<IBeaconID, Distance>(3);
		
		// Start the service by forcing a fast scan, up-front
		// .. from here on the service will continue to schedule appropriately
		this.isScanning = false;
		// isScanning must be false before this call, or startScan returns without scanning.
		this.startScan();
	}
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		B4SLog.v(this, "B4S service start issued");
        // START_STICKY makes the system recreate a killed service. onCreate then starts the first
        // scan again.
        return START_STICKY;
	}
	
    /**
     * Starts a new scan, after enforcing that Bluetooth needs to be enabled
     * first! {@link #performScan() scanning} will continue on a schedule after
     * that (as long as the service is running).
     */
    private void startScan(){
    	// Prevent starting while we are still scanning (or starting to scan)
    	if(this.isScanning || this.isDestroyed)
    		return; // no scan cycles in overlap!
    	
    	// If BluetoothHelper reports no Bluetooth, this stays false and the method logs and tries
    	// again on the background schedule.
    	boolean isBluetoothAvailable = false;
    	try {
    		// Wrapping calls to BT helper in try/catch, since entire interface can fail (eg on simulators!)
	    	if(BluetoothHelper.isAvailable(this)) {
				// Refresh adapter reference
	    		this.bluetoothAdapter = BluetoothHelper.getDefaultAdapter();
	    		
	    		// Should we wait for the user to manually start BT?
	    		if(this.settings.shouldEnforceBluetooth() && !this.bluetoothAdapter.isEnabled()) {
	    			// Note: if BT is not enabled, we will not be able to scan anyays - let's do this form a less intense schedule
	    			B4SLog.d(this, "Forcefully start Bluetooth on the device in " + (this.settings.getMonitorBackgroundInterval() / 2) + "ms");
	    			// Try again in a short time
					this.handler.postDelayed(new Runnable() {
						// Runs half a background interval later; with 60000 ms, that is 30000 ms.
						// startScan re-runs the whole check, so this repeats until Bluetooth
						// reports enabled.
						@Override
						public void run() {
							// Only enable if not enabled yet; otherwise we get stuck in ON/OFF hell
							if (!bluetoothAdapter.isEnabled())
								bluetoothAdapter.enable();
							startScan();
						}
					}, this.settings.getMonitorBackgroundInterval() / 2);		
					// isScanning is still false here and no scanHandle is posted, so no cycle is
					// running while waiting.
					return;
	    		}
	    		
	    		// We are available if the adapter says so!
	    		isBluetoothAvailable = this.bluetoothAdapter.isEnabled();
	    	}
    	}
    	catch(RuntimeException any) {
    		// Failure of all B4S scanning; can happen if BT is not available
    		Log.e(MonitoringService.class.getSimpleName(), "Error starting the Bluetooth LE service (probably because it is not supported): " + any.toString());
    		// No retry is scheduled after this failure.
    		return;
    	}
    	
    	// Start only if BT is enabled
    	if (isBluetoothAvailable) {
    		// Block until next call to scanHandler
    		this.isScanning = true; 
    		
    		// After an interval, the BT scan will be checked
			this.performScan();
			
    		// ... where we schedule "scanHandler" to run after the handle interval
			// This will do the actual handle of data from all beacons we observed (if any..)
			// .. and check if the internal state is still consistent(or necessary)
			this.handler.removeCallbacks(this.scanHandle);
			// Removing first leaves at most one pending scanHandle. The handle interval is the
			// length of a whole cycle, made of sub-scans of the scan duration. For example, 10000
			// ms with 2000 ms sub-scans gives about five back-to-back scans.
			this.handler.postDelayed(this.scanHandle, this.settings.getMonitorHandleInterval());
    	}
    	else {
    		B4SLog.w(this, "Cannot start because Bluetooth is not enabled by the user");
    		// The user may switch it on later
    		this.scheduleNextScan(MonitorFrequency.Background);
    	}
    }
    
    /**
     * Handler for ending one scan cycle
     */
    private Runnable scanHandle = new Runnable() {
		@Override
		public void run() {
			// Clearing isScanning below also stops the sub-scan loop in performScan. It drops late
			// scan results and lets the next startScan pass.
			B4SLog.v(MonitoringService.this, "Scanned for " + settings.getMonitorHandleInterval() + "ms (in " + settings.getMonitorScanDuration() + "ms intervals): now handling observations");

			// Scanning cycle has ended: we can restart after the processing
			isScanning = false;
			
			// Evict observations with a timestamp before the cutoff
			// .. which means this IBeacon is no longer observed
			// Synchronize: illegal write while processing
			synchronized (observations) { 
				// With a 5000 ms cutoff, an entry last updated 6 s ago is removed and one updated
				// 4 s ago is kept.
				Date cutoff = new Date(new Date().getTime() - DISCARD_CUTOFF);
				// Removing through a ConcurrentHashMap iterator does not throw
				// ConcurrentModificationException, even with parser tasks writing at the same
				// time.
				Iterator<Map.Entry<IBeaconID, Distance>> obs = observations.entrySet().iterator();
				while(obs.hasNext()) {
					Map.Entry<IBeaconID, Distance> observation = obs.next(); 
					if(observation.getValue().getTimeUpdated().before(cutoff))
						obs.remove(); // not seen recently: scething dropped out of range
				}
			}
			
			// SCAN HAS ENDED here -- create background task for handling
			new ObservationsHandlerTask(MonitoringService.this, observations).execute();
		}
    };
		
	/**
	 * Start a new BLE scan.
	 */
	private void performScan() {
		// Safety catch in case this is called when service is running but BT is detached later
		if(this.bluetoothAdapter == null)
			return;
		// Each sub-scan lasts the scan duration. It restarts itself only while isScanning is true.
		this.bluetoothAdapter.startLeScan(this.scanCallback);
		
		// After this time, the scan is stopped and we wait for the results of this scan
		//    If we were already running, we can schedule a new scan: post a new job to open the BT scan after the desired time
		this.handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Stop the ongoing scan
								bluetoothAdapter.stopLeScan(scanCallback);
								// Only restart if we should be still running!
								if (isScanning)
									performScan();
							}
						}, this.settings.getMonitorScanDuration());
	}
	
	/**
	 * The required Bluetooth scan result callback.
	 */
	private final BluetoothAdapter.LeScanCallback scanCallback =
	new BluetoothAdapter.LeScanCallback() {

		// Results that arrive after scanHandle has ended the cycle are dropped here.
		@Override
		public void onLeScan(
			final BluetoothDevice bluetoothDevice,
			final int rssi,
			final byte[] scanRecord
		) {
			// Only parse the scan record if we are still running!
			// Note: the task is still run on a thread pool to keep the BT LE callback 
			//       as tight and focused as possible; it allows us to wrap this 
			//       in a thread-pool of our own if needbe!
			if(isScanning)
				new ScanParserTask(
						MonitoringService.this,
						bluetoothDevice.getName(),
						bluetoothDevice.getAddress(),
						rssi,
						scanRecord
					).execute();

		}

	};

	/**
	 * Parser task that can be executed on a threadpool.
	 */
	private static class ScanParserTask extends android.os.AsyncTask<Void,Void,Void> 
	{	
		/**
		 * A weak reference, so a queued task does not keep a destroyed service alive. get() may
		 * return null.
		 */
		private final WeakReference<MonitoringService> service;
		private final String device;
		private final String mac;
		private final int rssi;
		private final byte[] scanRecord;
		
		public ScanParserTask(MonitoringService service, final String device, final String mac, final int rssi, final byte[] scanRecord) {
			this.service = new WeakReference<MonitoringService>(service);
			this.device = device;
			this.rssi = rssi;
			this.mac = mac;
			this.scanRecord = scanRecord;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Try to parse the record; if it is non-null, this is an IBeacon
			IBeaconData newData = IBeaconData.fromScanData(device, mac, scanRecord, rssi);
			if (newData != null && this.service.get() != null)
				this.service.get().storeObservation(newData);
			
			return null;
		}
	}
	
	/**
	 * Internally store the observation (for later use after scanning).
	 * @param newData
	 */
	protected void storeObservation(IBeaconData newData) {
		// The first sighting in the map creates a Distance. Later sightings smooth their RSSI into
		// the existing entry.
		// One read, as scanHandle may evict the entry on the main thread meanwhile
		Distance observed = observations.get(newData.getID());
		if (observed != null) 
		     observed.smooth(newData.getRssi());
		else  
		    observations.put(newData.getID(), Distance.build(newData.getRssi()));	
	}
	
	/**
	 * Utility for running the desired handler code on a threadpool.
	 */
	private static class ObservationsHandlerTask extends android.os.AsyncTask<Void,Void,MonitorFrequency> 
	{
		// Weak reference is not strictly required here
		private final WeakReference<MonitoringService> service;
		// No weak ref for this one: IBeacons is passed on as-is, as we prevent adding to it in the service immediately!
		private final Map<IBeaconID, Distance> observations;

		public ObservationsHandlerTask(MonitoringService service, Map<IBeaconID, Distance> observations) {
			this.service = new WeakReference<MonitoringService>(service);
			this.observations = observations;
		}

		@Override
		protected MonitorFrequency doInBackground(Void... params) {
			if(this.service == null || this.service.get() == null)
				return null;
			
			// Notify each handler on the stored beacons
			MonitorFrequency maxLevel = MonitorFrequency.Background;
			// The result is the highest frequency any handler requests, starting from Background.
			// Each handler gets its own HashMap copy of the live map.
			for(MonitorHandler monitorHandler : this.service.get().getMonitorHandlers()) {
				maxLevel = MonitorFrequency.max(
					maxLevel,
					// Make a COPY of the beacons; more memory, but prevents a crash....
					monitorHandler.handle(new HashMap<IBeaconID, Distance>(this.observations))
				);
			}			
			return maxLevel;
		}
		
		@Override
		protected void onPostExecute(MonitorFrequency result) {
			if(this.service == null || this.service.get() == null)
				return;
			// AsyncTask runs this on the main thread, so the next cycle is scheduled on the same
			// thread as scanHandle.
			this.service.get().scheduleNextScan(result);
		}
	}	
	
	/**
	 * Get the registered monitor handlers.
	 */
	protected MonitorHandler[] getMonitorHandlers()
	{
		return this.monitorHandlers;
	}
	
	/**
	 * Schedule the next scanning cycle by starting a (single-shot) timer.
	 * This might be instantaneous (eg 0ms) if the last scan had a high
	 * enough frequency requested.
	 * @param desiredLevel Null has the same effect as {@link MonitorFrequency#Ranging}
	 */
	protected void scheduleNextScan(MonitorFrequency desiredLevel)
	{
		// Fall back on default monitoring level
		if(desiredLevel == null)
			desiredLevel = MonitorFrequency.Ranging;
		// No delay: isScanning was already cleared by scanHandle, so startScan runs a new cycle at
		// once.
		if(desiredLevel == MonitorFrequency.Continuous) {
			// Don't wait: new scan now
			B4SLog.v(this, "Next scan in 0ms");
			startScan();
		} else {
			// How fast would we need to get scanning?
			// .. note: startScan also performs Bluetooth initialization, so needs some time to spin up!
			int desiredMillis = (desiredLevel == MonitorFrequency.Background ? settings.getMonitorBackgroundInterval() : settings.getMonitorRangingInterval());
			// The cycle has already spent the handle interval scanning, so that time is
			// subtracted. For example, ranging 15000 ms minus handle 10000 ms gives 5000 ms. The
			// result is clamped at 0 when the handle interval is longer.
			int delayMillis = Math.max(0, desiredMillis - this.settings.getMonitorHandleInterval());
			
			 // use the interval for the desired mode of scanning
			B4SLog.v(this, "Next scan in " + delayMillis + "ms");
			this.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startScan();
				}
			}, delayMillis);		
		}
		 
	}
	
	/**
	 * Disconnecting lets StuffGuardHandler unregister from the static listener list in
	 * StuffGuardStore.
	 */
	@Override
	public void onDestroy() {
		// Cleanly tear down all handlers first
		for(MonitorHandler handler : monitorHandlers)
			handler.disconnect();
		
		// End the ongoing scan and drop every pending sub-scan, cycle end and restart
		this.isDestroyed = true;
		this.handler.removeCallbacksAndMessages(null);
		if(this.bluetoothAdapter != null)
			this.bluetoothAdapter.stopLeScan(this.scanCallback);
		
		// Leave a trace while shutting down
		B4SLog.d(this, "B4S service destroyed");
	}
}
