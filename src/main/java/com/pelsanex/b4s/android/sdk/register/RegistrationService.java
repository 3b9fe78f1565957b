/*
 * Runs repeated Bluetooth LE scan windows, turns each beacon advertisement into a smoothed
 * per-beacon distance, and from time to time posts a RegistrationEvent on the default EventBus
 * saying whether none, one or several beacons lie within the registration distance.
 * LocalBinder.startScanning sets isScanning and calls performScan, and each scan result starts a
 * ScanParserTask that calls storeObservation. Once the handle interval has passed since the last
 * pass, storeObservation starts a RegistrationParserTask, which posts the event and then calls
 * registrationParsingFinished to reset the timer. stopScan, called from the binder or on unbind,
 * clears isScanning so the running window is the last one, and drops all observations.
 */
package com.pelsanex.b4s.android.sdk.register;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.pelsanex.b4s.android.sdk.B4SLog;
import com.pelsanex.b4s.android.sdk.B4SSettings;
import com.pelsanex.b4s.android.sdk.BluetoothHelper;
import com.pelsanex.b4s.android.sdk.CalibrationConstants;
import com.pelsanex.b4s.android.sdk.ibeacon.Distance;
import com.pelsanex.b4s.android.sdk.ibeacon.IBeaconData;
import com.pelsanex.b4s.android.sdk.ibeacon.IBeaconID;
import com.pelsanex.b4s.android.sdk.server.Api;
import com.pelsanex.b4s.android.sdk.server.AppInfo;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.util.AsyncExecutor;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Service that can tell which beacon is closest to the device.
 */
public class RegistrationService extends Service {

    /**
     * Loaded in the background by onCreate; while it is null, storeObservation passes null device
     * settings to CalibrationConstants.get.
     */
    private AppInfo appInfo;

    /**
     * Binder handed to RegistrationManager to control scanning.
     */
    class LocalBinder extends Binder {

        /**
         * Starts scanning for beacons from the main application.
         */
        void startScanning() {
            B4SLog.d(this, "Schedule starting of scanning");
            // Must be set before performScan, because the delayed runnable only starts the next
            // window while isScanning is true.
            isScanning = true;
            performScan();
        }

        /**
         * Stops scanning for beacons from the main application.
         */
        void stopScanning() {
            B4SLog.d(this, "Schedule stopping of scanning");
            // The LE scan in progress is not stopped here; the pending runnable stops it at the
            // end of its window and does not restart it, because stopScan cleared isScanning.
            stopScan();
        }
    }

    private B4SSettings settings;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the service, so the
     * delayed scan restarts run on that thread.
     */
    private Handler handler = new Handler();
    private boolean isScanning;
    /**
     * One smoothed Distance per beacon. It is reset by replacing the map, not by clearing it,
     * also from the main thread while the parser tasks read it.
     */
    private volatile Map<IBeaconID, Distance> observations = new HashMap<>(3);
    /**
     * Start of the current wait; storeObservation starts no new pass until
     * registrationHandleInterval has passed after this time.
     */
    private long lastRegistrationHandling;
    private final IBinder localBinder = new LocalBinder();
    /**
     * Non-null while a pass is pending or running, which stops storeObservation from starting a
     * second one.
     */
    private RegistrationParserTask registrationParserTask;

    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    public void onCreate() {
        settings = B4SSettings.getInstance();
        // Set true at creation, but scanning only begins when the binder calls startScanning.
        isScanning = true;
        registrationParserTask = null;
        lastRegistrationHandling = System.currentTimeMillis();
        // App info is loaded off the main thread. A failed load is only logged and leaves appInfo
        // null.
        AsyncExecutor.create().execute(new AsyncExecutor.RunnableEx() {
            @Override
            public void run() throws Exception {
                if (appInfo == null) {
                    try {
                        appInfo = Api.getInstance(RegistrationService.this).loadAppInfo(false);
                    } catch (IOException e) {
                        B4SLog.w(this, "App info with calibration data could not be loaded; we will try again later and use defaults for now");
                    }
                }
            }
        });
    }

    public boolean onUnbind(Intent intent) {
        stopScan();
        // Returning false means onRebind is not called on a later bind.
        return false;
    }

    private void performScan() {
        // Bluetooth is checked again at each window, so if it is turned off during scanning the
        // loop ends with an error event at the next restart.
        if (BluetoothHelper.isAvailable(this) && BluetoothHelper.isEnabled()) {
            bluetoothAdapter = BluetoothHelper.getDefaultAdapter();
            bluetoothAdapter.startLeScan(scanCallback);
            // For example, with a scan duration of 5000 ms each window scans for 5 s, stops, and
            // starts again at once while isScanning is true.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.stopLeScan(scanCallback);
                    if (isScanning)
                        performScan();
                }
            }, settings.getRegistrationScanDuration());
        } else {
            B4SLog.w(this, "Bluetooth not available or enabled; service stopped");
            // isScanning stays true here, but no further window is scheduled, so scanning resumes
            // only on a later startScanning call.
            EventBus.getDefault().post(new RegistrationEvent(RegistrationEvent.Type.RegistrationError, "Bluetooth not available or not enabled! Only connect to the RegistrationService if Bluetooth is available and enabled either forcefully or by asking the user."));
        }
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        // Each advertisement gets its own AsyncTask, so parsing and storage happen off the scan
        // callback.
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            (new ScanParserTask(RegistrationService.this, device.getName(), device.getAddress(), rssi, scanRecord)).execute();
        }
    };

    /**
     * Parses a beacon advertisement and stores it as an observation; storing may start registration parsing if the last registration is old enough.
     */
    private static class ScanParserTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held weakly so a queued task does not keep the service alive; if the service has been
         * collected, the parsed data is dropped.
         */
        private final WeakReference<RegistrationService> service;
        private final String device;
        private final String mac;
        private final int rssi;
        private final byte[] scanRecord;

        public ScanParserTask(RegistrationService service, String device, String mac, int rssi, byte[] scanRecord) {
            this.service = new WeakReference<>(service);
            this.device = device;
            this.mac = mac;
            this.rssi = rssi;
            this.scanRecord = scanRecord;
        }

        @Override
        protected Void doInBackground(Void... params) {
            IBeaconData newData = IBeaconData.fromScanData(device, mac, scanRecord, rssi);
            // fromScanData returns null for records it cannot parse, and those are ignored.
            if (newData != null && service.get() != null)
                service.get().storeObservation(newData);
            return null;
        }
    }

    protected void storeObservation(IBeaconData newData) {
        // A known beacon only has its rssi smoothed. Calibration is fixed at first sighting until
        // the map is reset.
        // One read, as stopScan may replace the map on the main thread meanwhile
        Map<IBeaconID, Distance> observations = this.observations;
        if (observations.containsKey(newData.getID())) {
            observations.get(newData.getID()).smooth(newData.getRssi());
        } else {
            observations.put(newData.getID(), Distance.build(
                    CalibrationConstants.get(appInfo == null ? null : appInfo.deviceSettings, newData),
                    newData.getRssi()
            ));
        }

        // For example, if the last pass finished at 10000 ms and the interval is 3000 ms, the
        // cutoff is 13000 ms; the first observation stored after that starts a pass.
        long cutoff = lastRegistrationHandling + settings.getRegistrationHandleInterval();
        if (registrationParserTask == null && System.currentTimeMillis() > cutoff) {
            registrationParserTask = new RegistrationParserTask(this, settings.getRegistrationDistance());
            registrationParserTask.execute();
        }
    }

    protected HashMap<IBeaconID, Distance> getObservationsCopy() {
        // The task works on a shallow copy, so removing far beacons does not touch the live map or
        // the smoothing state kept in it.
        return new HashMap(observations);
    }

    protected void registrationParsingFinished(boolean uniqueBeaconFound) {
        registrationParserTask = null;
        // The interval is counted from the end of the previous pass, not from its start.
        lastRegistrationHandling = System.currentTimeMillis();
        // Observations are reset only after exactly one beacon was found; after none or several,
        // smoothing goes on with the data already gathered.
        if (uniqueBeaconFound)
            observations = new HashMap<>();
    }

    /**
     * Takes a copy of observed beacons and based on them decides if any were close enough to the device.
     */
    private static class RegistrationParserTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<RegistrationService> service;
        private final float maxRegistrationDistance;

        public RegistrationParserTask(RegistrationService service, float maxRegistrationDistance) {
            this.service = new WeakReference<>(service);
            this.maxRegistrationDistance = maxRegistrationDistance;
        }

        @Override
        protected Void doInBackground(Void... params) {
            RegistrationService registrationService = service.get();
            if (registrationService == null)
                return null;
            HashMap<IBeaconID, Distance> obs = registrationService.getObservationsCopy();

            Iterator<Map.Entry<IBeaconID, Distance>> iter = obs.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<IBeaconID, Distance> o = iter.next();
                // For example, with a maximum of 1.0 m and estimates of 0.6 m and 2.3 m, only the
                // first beacon is kept, so a SingleBeaconNearby event is posted.
                if (o.getValue().getDistanceEstimate() > maxRegistrationDistance) {
                    iter.remove();
                }
            }

            if (obs.size() == 0) {
                EventBus.getDefault().post(new RegistrationEvent(RegistrationEvent.Type.NoBeaconsNearby, "No beacons are closer than " + maxRegistrationDistance + "m from the device"));
            } else if (obs.size() > 1) {
                EventBus.getDefault().post(new RegistrationEvent(RegistrationEvent.Type.MultipleBeaconsNearby, "Multiple beacons are closer than " + maxRegistrationDistance + "m from the device"));
            } else {
                IBeaconID nearby = obs.keySet().iterator().next();
                EventBus.getDefault().post(new RegistrationEvent(RegistrationEvent.Type.SingleBeaconNearby, "Only beacon " + nearby + " is closer than " + maxRegistrationDistance + "m from the device", nearby));
            }

            // The weak reference is read again because the service may have been collected while
            // the event was being posted.
            if (service.get() != null)
                service.get().registrationParsingFinished(obs.size() == 1);
            return null;
        }
    }

    private void stopScan() {
        isScanning = false;
        // The map is replaced rather than cleared, so a storeObservation already holding the old
        // map finishes on it and does not write into the new one.
        observations = new HashMap<>();
    }
}
