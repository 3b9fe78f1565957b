package com.pelsanex.b4s.android.sdk.position;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.pelsanex.b4s.android.sdk.B4SSettings;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * This class provides you with methods to connect to the background Service that performs the
 * indoor positioning, and also allows you to subscribe to (and unsubscribe from) GreenRobot
 * EventBus events that pass you positioning updates. Be careful to properly <em>unsubscribe</em>
 * to avoid wasting bandwidth and battery life.
 * See the IndoorPositioningService and the classes in the 'position' package for more technical details.
 */
public class IndoorPositioningManager {

    /**
     * You can use this method to handle the actual GreenRobot EventBus events
     * yourself. Make any of your classes implement this method and pass them
     * to <code>register()</code> in order to get events handled by your class.
     */
    public interface PositionListener {
        public void onPositionEventMainThread(final Position position);
    }

    private Map<String, Position> beacons;
    private WeakReference<PositionListener> listener = null;
    private IndoorPositioningService.LocalBinder boundServiceSettings;

    private final static String POSITION_EVENT_METHOD = "onPositionEvent";

    /**
     * Fails fast unless the settings already have an app id. The beacons map is kept as given and
     * handed to the service on connect.
     */
    public static IndoorPositioningManager init(final Context context, final Map<String, Position> beacons) {

        B4SSettings settings = B4SSettings.getInstance();
        if(settings.getAppId() == null) {
            throw new RuntimeException("Please call through EZBeaconSettings.init() before using the SDK!");
        }

        final IndoorPositioningManager manager = new IndoorPositioningManager();
        manager.beacons = beacons;
        return manager;
    }

    private IndoorPositioningManager() {
    }

    /**
     * bindService and unbindService must get this same instance.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // The binder is dropped here; the beacons are handed over again on the next
            // onServiceConnected.
            boundServiceSettings = null;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The beacons are handed to the service as soon as it is connected
            boundServiceSettings = (IndoorPositioningService.LocalBinder) service;
            // Beacons can only be passed once the binder exists, so this is the earliest point to
            // set them.
            boundServiceSettings.setPositioningBeacons(beacons);
        }
    };

    /**
     * Call this method to bind into the background service that handles all the indoor positioning.
     * It will automatically start the scanning process, so please make sure that the user has enabled
     * Bluetooth before you call this method.
     * Also registers the listener to GreenRobot EventBus for messages of type <code>Position</code>
     * in order to receive position data.
     * Any point of failure will cause an exception of type <code>PositoningException</code> to
     * be passed through the EventBus as well. Don't forget to unsubscribe from the EventBus and
     * the background service when you are done - otherwise the service will keep running in the background!
     *
     * @param activity
     * @param listener
     */
    public void register(final Activity activity, final PositionListener listener) {
        activity.bindService(new Intent(activity, IndoorPositioningService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // Only a weak reference is kept, so unregister() can remove the listener from EventBus
        // only while it is still reachable.
        this.listener = new WeakReference<>(listener);
        // EventBus matches subscriber methods by this name prefix. The "MainThread" suffix in
        // PositionListener makes positions arrive on the main thread.
        EventBus.getDefault().register(listener, POSITION_EVENT_METHOD);
    }

    /**
     * Call this method to stop getting any more positioning updates through the EventBus and
     * to stop the background Service from running. It also unregisters from EventBus.
     *
     * @param activity
     */
    public void unregister(final Activity activity) {
        // The service is unbound even when no listener is left to unregister.
        activity.unbindService(serviceConnection);

        if (listener != null && listener.get() != null) {
            EventBus.getDefault().unregister(listener.get());
            listener = null;
        }
    }

}
