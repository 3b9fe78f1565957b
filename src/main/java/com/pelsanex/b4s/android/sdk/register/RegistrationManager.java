package com.pelsanex.b4s.android.sdk.register;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelsanex.b4s.android.sdk.B4SSettings;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

/**
 * Client entry point for finding out which beacon is closest to the device. You must be using
 * Activity context to use this class (rather than Application context). You must use the
 * build() method to obtain it rather than create an instance.
 *
 *
 *      Your activity code must be similar to this one:
 *
 *
 *      public class RegistrationActivity extends Activity {
 *
 *          private RegistrationManager registrationManager;
 *
 *          private RegistrationManager.RegistrationListener listener = new RegistrationManager.RegistrationListener() {
 *              public void onRegistrationEventMainThread(RegistrationEvent event) {
 *                  Toast toast = Toast.makeText(RegistrationActivity.this, event.getMessage(), Toast.LENGTH_LONG);
 *                  toast.show();
 *              }
 *          };
 *
 *          protected void onCreate(Bundle savedInstanceState) {
 *              super.onCreate(savedInstanceState);
 *              this.registrationManager = RegistrationManager.build();
 *              registrationManager.register(this, listener);
 *              registrationManager.startScanning();
 *          }
 *
 *          protected void onStop() {
 *              registrationManager.unregister(this);
 *              registrationManager.stopScanning();
 *              super.onStop();
 *          }
 *      }
 *
 */
public class RegistrationManager {

    /**
     * The old EventBus register(Object, String) API finds methods whose names start with this. The
     * MainThread suffix in RegistrationListener delivers events on the main thread.
     */
    private static final String REGISTRATION_EVENT_METHOD = "onRegistrationEvent";

    /**
     * Held weakly, so unregister reaches EventBus only while the listener is still reachable
     * elsewhere. Otherwise the field is left as it is.
     */
    private WeakReference<RegistrationListener> listener = null;
    private RegistrationService.LocalBinder boundServiceSettings;
    /**
     * Remembers a start request made before the binding completes, so onServiceConnected can
     * replay it.
     */
    private boolean isScanning = false;

    public static RegistrationManager build() {
        // Fails fast if B4SSettings has no app id yet.
        if (B4SSettings.getInstance().getAppId() == null)
            throw new RuntimeException("Please call through EZBeaconSettings.init() before using the SDK!");
        return new RegistrationManager();
    }

    private RegistrationManager() {}

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            // Until the next connection, startScanning and stopScanning only record the flag.
            boundServiceSettings = null;
        }

        public void onServiceConnected(ComponentName name, IBinder binder) {
            boundServiceSettings = (RegistrationService.LocalBinder) binder;
            // Replays a startScanning call that arrived while the binder was still null.
            if (isScanning)
                boundServiceSettings.startScanning();
        }
    };

    public interface RegistrationListener {
        public void onRegistrationEventMainThread(RegistrationEvent event);
    }

    /**
     * Registers to receive registration events (closest beacon is found). You must unregister within
     * your onStop() or whenever you stop using the SDK (or when your activity ends). Keep in mind that events
     * will continue to be posted even when you activity isn't running until you unregister properly.
     * @param activity      activity that binds to the registration service
     * @param listener      registration listener that will receive the results of the binder scan
     */
    public void register(Activity activity, RegistrationListener listener) {
        // bindService is asynchronous. Right after register the binder is still null, so
        // startScanning only sets isScanning.
        activity.bindService(new Intent(activity, RegistrationService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        this.listener = new WeakReference(listener);
        EventBus.getDefault().register(listener, REGISTRATION_EVENT_METHOD);
    }

    /**
     * Unregisters a previously registered listener. Make sure to call this before exiting your activity.
     * @param activity      context of the activity (you used it to add the listener before)
     */
    public void unregister(Activity activity) {
        // unbindService does not trigger onServiceDisconnected, so the old binder stays in
        // boundServiceSettings. A second unregister makes unbindService throw
        // IllegalArgumentException.
        activity.unbindService(serviceConnection);
        if (listener != null && listener.get() != null) {
            EventBus.getDefault().unregister(listener.get());
            listener = null;
        }
    }

    /**
     * Must call this to start scanning for beacons.
     */
    public void startScanning() {
        if (boundServiceSettings != null)
            boundServiceSettings.startScanning();
        // Set even with no binder, so the request survives until the service connects.
        isScanning = true;
    }

    /**
     * Must call this to stop scanning for beacons (must call before finishing onStop()).
     */
    public void stopScanning() {
        if (boundServiceSettings != null)
            boundServiceSettings.stopScanning();
        isScanning = false;
    }
}
