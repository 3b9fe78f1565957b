/*
 * Exercises MonitoringService's scan cycle under Robolectric's Bluetooth shadow: the service
 * scans, gives each handler its own map of smoothed observations, and schedules the next scan at
 * the most frequent rate any handler returns. Recorder takes the place of the real handlers to
 * capture what they receive and to choose the frequency. Scanning is detected through the
 * adapter's registered LE scan callbacks, and time moves forward by idling the paused main looper.
 * Settings start with no server URL and with Bluetooth enforcement off unless a test turns it on.
 */
package com.pelsanex.b4s.android.sdk.monitor;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.pelsanex.b4s.android.sdk.B4SSettings;
import com.pelsanex.b4s.android.sdk.TestBeacons;
import com.pelsanex.b4s.android.sdk.ibeacon.Distance;
import com.pelsanex.b4s.android.sdk.ibeacon.IBeaconID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitoringServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private MonitoringService service;

    /** Stands in for a handler: keeps what it was handed and asks for a set frequency. */
    static class Recorder implements MonitorHandler {
        Map<IBeaconID, Distance> observations;
        MonitorFrequency frequency;

        public void connect() {}
        public void disconnect() {}
        /**
         * Keeps the map it was given and returns whatever frequency the test set, null until one
         * is set.
         */
        public MonitorFrequency handle(Map<IBeaconID, Distance> observations) {
            this.observations = observations;
            return frequency;
        }
    }

    @Before
    public void setUp() {
        // AsyncTask work runs inline so that background steps finish during looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        B4SSettings.init(app, "b4s-demo").setServerUrl(null);
        B4SSettings.getInstance().setEnforceBluetooth(false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void tearDown() {
        // Every test assigns service before it ends.
        service.onDestroy();
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    private boolean scanning() {
        // The service counts as scanning while at least one LE scan callback is registered with
        // the adapter.
        return !shadowOf(adapter).getLeScanCallbacks().isEmpty();
    }

    private void idle(double seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    @Test
    public void cyclesHandObservationsToEveryHandlerAndScheduleTheNextScan() throws Exception {
        shadowOf(adapter).setEnabled(true);
        service = Robolectric.buildService(MonitoringService.class).create().get();
        MonitorHandler[] handlers = service.getMonitorHandlers();
        // The real handlers are disconnected before their slots in the service's own array are
        // overwritten with recorders.
        for (MonitorHandler handler : handlers)
            handler.disconnect();
        Recorder first = new Recorder(), second = new Recorder();
        handlers[0] = first;
        handlers[1] = second;
        assertTrue(scanning());

        first.frequency = MonitorFrequency.Background;
        second.frequency = MonitorFrequency.Ranging;
        IBeaconID x = new IBeaconID(TestBeacons.APP_UUID, 1, 1);
        TestBeacons.advertise("x", x.getUuid(), 1, 1, -65);
        idle(3); // a later sub-scan
        TestBeacons.advertise("x", x.getUuid(), 1, 1, -75);
        idle(8);
        // Both handlers see the same beacons, but each one gets its own map.
        assertEquals(first.observations.keySet(), second.observations.keySet());
        assertNotSame(first.observations, second.observations);
        double smoothed = first.observations.get(x).getDistanceEstimate();
        // Readings of -65 and then -75 smooth to a distance between the estimates for either
        // reading alone.
        assertTrue(smoothed > Distance.build(-65).getDistanceEstimate() && smoothed < Distance.build(-75).getDistanceEstimate());
        // Eleven seconds in, the cycle's scan has stopped, and the next one is timed from the 15 s
        // ranging rate, the faster of Background and Ranging.
        assertFalse(scanning());
        idle(3.9);
        assertFalse(scanning());
        idle(0.2); // ranging: 15 s after the start of the last cycle
        assertTrue(scanning());

        // After this pause x has dropped out of the observations, so the next cycle reports only
        // y.
        Thread.sleep(5100); // x is not seen for 5 s
        IBeaconID y = new IBeaconID(TestBeacons.APP_UUID, 1, 2);
        TestBeacons.advertise("y", y.getUuid(), 1, 2, -65);
        second.frequency = MonitorFrequency.Continuous;
        idle(10.1);
        assertEquals(java.util.Collections.singleton(y), second.observations.keySet());
        // Continuous makes the next scan start as soon as the cycle ends.
        assertTrue(scanning()); // continuous: at once

        second.frequency = MonitorFrequency.Background;
        idle(10.1);
        assertFalse(scanning());
        // 10.1 + 49.5 s is still short of 60 s from the cycle's start, so no scan yet; the next
        // 0.5 s crosses it.
        idle(49.5);
        assertFalse(scanning());
        idle(0.5); // background: 60 s after the start of the last cycle
        assertTrue(scanning());
    }

    @Test
    public void bluetoothIsSwitchedOnOnlyWhenEnforced() {
        // With enforcement off and Bluetooth disabled, a full minute passes with the adapter still
        // off and no scan.
        service = Robolectric.buildService(MonitoringService.class).create().get();
        idle(60);
        assertFalse(adapter.isEnabled());
        assertFalse(scanning());
        service.onDestroy();

        B4SSettings.getInstance().setEnforceBluetooth(true);
        // With enforcement on, the service switches Bluetooth on itself within 30 s and then
        // scans.
        service = Robolectric.buildService(MonitoringService.class).create().get();
        assertFalse(scanning());
        idle(30);
        assertTrue(adapter.isEnabled());
        assertTrue(scanning());
    }

    @Test
    public void scanningResumesOnceTheUserSwitchesBluetoothOnAndEndsWithTheService() {
        service = Robolectric.buildService(MonitoringService.class).create().get();
        assertFalse(scanning());
        shadowOf(adapter).setEnabled(true); // by the user, not the SDK
        idle(50); // the background schedule
        assertTrue(scanning());

        service.onDestroy();
        // onDestroy stops the running scan and the schedule, so none starts even 120 s later.
        assertFalse(scanning());
        idle(120);
        assertFalse(scanning());
    }
}
