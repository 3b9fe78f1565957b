/*
 * Runs back-to-back Bluetooth LE scan windows, feeds each advertisement's name and RSSI into a
 * Positioning instance, and posts the resulting Position on EventBus. onCreate starts a round.
 * performScan reschedules itself through the Handler until the window count runs out, then
 * handleScans asks for a position and starts the next round. The binder hands the beacon map to
 * Positioning, and onUnbind sets the flag that ends scanning.
 */
package com.pelsanex.b4s.android.sdk.position;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.pelsanex.b4s.android.sdk.B4SLog;
import com.pelsanex.b4s.android.sdk.B4SSettings;
import com.pelsanex.b4s.android.sdk.BluetoothHelper;
import com.pelsanex.b4s.android.sdk.ibeacon.IBeaconData;

import de.greenrobot.event.EventBus;

import java.util.Map;

public class IndoorPositioningService extends Service {

    class LocalBinder extends Binder {

        /**
         * Called from the client's onServiceConnected; until beacons are set, Positioning.feed
         * drops every observation.
         */
        void setPositioningBeacons(final Map<String, Position> beacons) {
            if (positioning == null) {
                EventBus.getDefault().post(
                        new PositioningException(
                                "Can't store the available beacons and their "
                                        + "positions before the background service is bound and "
                                        + "connected! Call this from the ServiceConnection "
                                        + "onServiceConnected event listener instead."));
            }

            positioning.setBeacons(beacons);
        }
    }

    private final IBinder localBinder = new LocalBinder();
    private Handler handler = new Handler();
    private BluetoothAdapter bluetoothAdapter;
    private B4SSettings settings;
    private Positioning positioning = new Positioning();
    private long scansToPerform;
    /**
     * Set by onUnbind and checked only when a window is about to start, so a window already
     * running still finishes and stops its scan.
     */
    private boolean forceStopScan = false;

    @Override
    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    public void onCreate() {
        settings = B4SSettings.getInstance();

        startScan();
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        forceStopScan = true;
        // Returning false means onRebind is not called for later clients.
        return false;
    }

    private void startScan() {
        if (!BluetoothHelper.isEnabled()) {
            B4SLog.w(this, "Bluetooth not available or enabled; service stopped");
            EventBus.getDefault()
                    .post(new PositioningException(
                            "Bluetooth not available or not enabled! "
                                    + "Only connect to the IndoorPositioningService if "
                                    + "Bluetooth is available and enabled either "
                                    + "forcefully or by asking the user."));
            // Nothing is scheduled on this path, so scanning stays stopped until startScan runs
            // again.
            return;
        }

        bluetoothAdapter = BluetoothHelper.getDefaultAdapter();

        // Number of scan windows per round; for example, 10000 / 2000 gives 5 windows before
        // handleScans runs.
        scansToPerform = settings.getPositionHandleDuration() / settings.getPositionScanDuration();

        performScan();
    }

    private void performScan() {
        if (forceStopScan) {
            return;
        }

        // The count drops before scanning, so a count of 5 runs five windows, and a count of 0
        // still runs one window, ending at -1.
        scansToPerform--;
        bluetoothAdapter.startLeScan(scanCallback);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothAdapter.stopLeScan(scanCallback);

                // Keep running scans until the total duration is reached
                if (scansToPerform > 0) {
                    performScan();
                } else {
                    handleScans();
                }
            }
        }, settings.getPositionScanDuration());
    }

    private void handleScans() {
        // update returns the last known position when too few beacons were heard, so the same
        // position may be posted again.
        Position position = positioning.update();
        if (position != null) {
            EventBus.getDefault().post(position);
        }

        // Run another full scanning duration
        startScan();
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Names missing from the beacon map are ignored by feed.
            positioning.feed(IBeaconData.getB4SName(device.getName()), rssi);
        }
    };

}
