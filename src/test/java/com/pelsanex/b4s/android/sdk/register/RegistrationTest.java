/*
 * Drives the registration flow end to end under Robolectric: a RegistrationService bound through
 * the application shadow, a RegistrationManager that scans, and a Listener recording each
 * RegistrationEvent. Beacons are advertised through TestBeacons at RSSI values chosen for known
 * distances. The test checks which event type arrives as beacons come within, or stay beyond, the
 * registration distance. It also checks that scanning survives a stop and restart, that disabling
 * Bluetooth yields an error, and that an unregistered listener hears nothing more.
 */
package com.pelsanex.b4s.android.sdk.register;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.pelsanex.b4s.android.sdk.B4SSettings;
import com.pelsanex.b4s.android.sdk.TestBeacons;
import com.pelsanex.b4s.android.sdk.ibeacon.IBeaconID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Records every event in arrival order; last() reads the newest one.
     */
    public static class Listener implements RegistrationManager.RegistrationListener {
        public final List<RegistrationEvent> events = new ArrayList<>();

        public void onRegistrationEventMainThread(RegistrationEvent event) {
            events.add(event);
        }
    }

    @After
    public void tearDown() {
        // Puts AsyncTask back on its default executor, because the test makes tasks run inline.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    private RegistrationEvent.Type last(Listener listener) {
        // Throws IndexOutOfBoundsException when no event has arrived yet, so it is only called
        // after an advertisement that should produce one.
        return listener.events.get(listener.events.size() - 1).getType();
    }

    private void waitHandleInterval() throws InterruptedException {
        // A real sleep of just over five seconds, not a looper advance; the test uses it to let
        // the registration handling interval pass between advertisements.
        Thread.sleep(5100);
    }

    @Test
    public void listenerHearsHowManyBeaconsAreWithinTheRegistrationDistance() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // AsyncTasks run inline on the calling thread, so their results are in before the next
        // assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        B4SSettings.init(app, "b4s-demo").setServerUrl(null);
        // The device is made to report Bluetooth LE support, and the adapter is enabled just
        // below.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        RegistrationService service = Robolectric.buildService(RegistrationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RegistrationService.class), service.onBind(null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        RegistrationManager manager = RegistrationManager.build();
        Listener listener = new Listener();
        manager.register(activity, listener);
        manager.startScanning();
        shadowOf(getMainLooper()).idle();

        waitHandleInterval();
        TestBeacons.advertise("a", TestBeacons.APP_UUID, 1, 1, -58); // 0.5 m
        assertEquals(RegistrationEvent.Type.SingleBeaconNearby, last(listener));
        // The first event names the beacon that was heard, built from the app UUID, major 1 and
        // minor 1.
        assertEquals(new IBeaconID(TestBeacons.APP_UUID, 1, 1), listener.events.get(0).getBeaconId());

        TestBeacons.advertise("a", TestBeacons.APP_UUID, 1, 1, -58);
        TestBeacons.advertise("b", TestBeacons.APP_UUID, 1, 2, -60);
        waitHandleInterval();
        // Beacon b is advertised again after the wait, and by then the newest event must report
        // several beacons nearby.
        TestBeacons.advertise("b", TestBeacons.APP_UUID, 1, 2, -60);
        assertEquals(RegistrationEvent.Type.MultipleBeaconsNearby, last(listener));

        // Stopping and starting again keeps scanning, past the end of a scan window
        manager.stopScanning();
        manager.startScanning();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A scan callback is still registered with the adapter after five seconds of looper time,
        // past the restart.
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        TestBeacons.advertise("c", TestBeacons.APP_UUID, 1, 3, -90); // 12 m
        waitHandleInterval();
        TestBeacons.advertise("c", TestBeacons.APP_UUID, 1, 3, -90);
        assertEquals(RegistrationEvent.Type.NoBeaconsNearby, last(listener));
        // The three events are Single, Multiple and No beacons; stopping and restarting added no
        // event of its own.
        assertEquals(3, listener.events.size());

        shadowOf(adapter).setEnabled(false);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Disabling Bluetooth yields a RegistrationError within two seconds of looper time.
        assertEquals(RegistrationEvent.Type.RegistrationError, last(listener));

        manager.unregister(activity);
        int heard = listener.events.size();
        manager.startScanning();
        // After unregistering, starting a scan adds nothing to the listener.
        assertEquals(heard, listener.events.size());
    }
}
