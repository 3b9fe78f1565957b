/*
 * Exercises indoor positioning under Robolectric at three levels: the bound
 * IndoorPositioningService with its IndoorPositioningManager, the Trilateration and Positioning
 * classes on their own, and MapView drawing. Four beacons sit on the corners of a 4 m square. A
 * user at (1, 1.5) is simulated by advertising each beacon with the RSSI that rssi() predicts for
 * that spot. The service test moves time forward on the paused main looper and reads what a
 * Listener collected. The other two tests call the classes directly and check their results or the
 * Canvas shadow's draw history.
 */
package com.pelsanex.b4s.android.sdk.position;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.pelsanex.b4s.android.sdk.B4SSettings;
import com.pelsanex.b4s.android.sdk.TestBeacons;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PositioningTest {
    /**
     * Robolectric's application context; the service test also routes bindService through its
     * shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects every position, update and exception delivered to it, in arrival order, so that
     * events() can count and inspect them by type.
     */
    public static class Listener implements IndoorPositioningManager.PositionListener {
        public final List<Object> events = new ArrayList<>();

        public void onPositionEventMainThread(Position position) {
            events.add(position);
        }

        public void onPositionEventMainThread(PositioningUpdate update) {
            events.add(update);
        }

        public void onPositionEventMainThread(PositioningException exception) {
            events.add(exception);
        }
    }

    /**
     * Maps beacon inner names to floor positions in metres. The LinkedHashMap keeps minors 1 to 4
     * in insertion order, which the trilateration test relies on when it turns the values into an
     * array matched by index with distances.
     */
    private static Map<String, Position> beacons() {
        Map<String, Position> beacons = new LinkedHashMap<>();
        beacons.put("B4S:0001:0001", new Position(0, 0));
        beacons.put("B4S:0001:0002", new Position(4, 0));
        beacons.put("B4S:0001:0003", new Position(0, 4));
        beacons.put("B4S:0001:0004", new Position(4, 4));
        return beacons;
    }

    /** The RSSI, by the offline calibration (-65 dBm at 1 m, n 2.3), of a beacon 2.5 m above. */
    private static int rssi(Position beacon, Position user) {
        // Slant distance from a beacon 2.5 m up: the horizontal distance squared plus 2.5 squared.
        // For the user at (1, 1.5) and the beacon at (0, 0) this is sqrt(3.25 + 6.25) = 3.08 m.
        double d = Math.sqrt(Math.pow(beacon.distanceTo(user), 2) + 2.5 * 2.5);
        // Log-distance model: -65 - 23 log10(3.08) = -76.2, rounded to -76 dBm. Inverted, -90 dBm
        // means about 12.2 m and -50 dBm about 0.22 m.
        return (int) Math.round(-65 - 23 * Math.log10(d));
    }

    /**
     * Advertises the beacon with the given minor under the app UUID and major 1, at the RSSI the
     * user would see. The name carries the minor as four hex digits, so minor 1 gives
     * B4S:0001:0001; only minors 1 to 4 name a beacon in the map.
     */
    private void advertise(int minor, Position user) {
        TestBeacons.advertise(String.format("B4S:0001:%04X", minor), TestBeacons.APP_UUID, 1, minor,
                rssi(beacons().get(String.format("B4S:0001:%04X", minor)), user));
    }

    /**
     * Picks out the listener's events of one type, keeping the order in which they arrived.
     */
    private <T> List<T> events(Listener listener, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object event : listener.events)
            if (type.isInstance(event))
                found.add(type.cast(event));
        return found;
    }

    @Test
    public void serviceTrilateratesTheUserFromTheBeaconsHeard() {
        B4SSettings.init(app, "b4s-demo");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on so the service can scan; switching it off further down is what
        // produces the exception.
        shadowOf(adapter).setEnabled(true);
        IndoorPositioningService service = Robolectric.buildService(IndoorPositioningService.class).create().get();
        // Hands the built service's binder to any bindService for this component, so the manager's
        // binding reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IndoorPositioningService.class), service.onBind(null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IndoorPositioningManager manager = IndoorPositioningManager.init(activity, beacons());
        Listener listener = new Listener();
        manager.register(activity, listener);
        // Runs the queued main-thread work, so binding and registration are done before any beacon
        // is advertised.
        shadowOf(getMainLooper()).idle();

        Position user = new Position(1, 1.5);
        advertise(1, user);
        advertise(2, user);
        // idleFor advances the paused looper's clock and runs whatever falls due, so nine seconds
        // pass at once.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(listener.events.isEmpty()); // two beacons: no position

        advertise(3, user);
        advertise(4, user);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        // With all four beacons heard, exactly one position arrives, within 0.5 m of the true spot
        // despite the rounded RSSI values.
        assertEquals(1, events(listener, Position.class).size());
        assertTrue(events(listener, Position.class).get(0).distanceTo(user) < 0.5);
        // The first update carries all four beacons it was computed from.
        assertEquals(4, events(listener, PositioningUpdate.class).get(0).beacons.length);

        shadowOf(adapter).setEnabled(false);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        // Turning Bluetooth off yields exactly one PositioningException within the next nine
        // seconds of looper time.
        assertEquals(1, events(listener, PositioningException.class).size());

        manager.unregister(activity);
        int positions = events(listener, Position.class).size();
        // Once the listener is unregistered, a Position posted directly on the default EventBus
        // must leave its count unchanged.
        EventBus.getDefault().post(new Position(0, 0));
        assertEquals(positions, events(listener, Position.class).size());
    }

    /**
     * Same naming as advertise(): the minor as four hex digits, so minor 10 gives B4S:0001:000A.
     */
    private static String name(int minor) {
        return String.format("B4S:0001:%04X", minor);
    }

    @Test
    public void trilaterationConvergesOrGivesUpAndPositioningKeepsTheLastPosition() {
        Map<String, Position> beacons = beacons();
        Position user = new Position(1, 1.5);
        // The array follows the map's insertion order, so index i is minor i + 1 and lines up with
        // exact[i].
        Position[] positions = beacons.values().toArray(new Position[0]);
        double[] exact = new double[4];
        for (int i = 0; i < 4; i++)
            exact[i] = Math.sqrt(Math.pow(positions[i].distanceTo(user), 2) + 2.5 * 2.5);
        assertTrue(Trilateration.trilaterate3(positions, exact).distanceTo(user) < 0.05);
        // three far, one near: no point fits, within the iterations
        double[] impossible = { 12.2, 12.2, 12.2, 0.22 };
        // These are the calibration's distances for -90 and -50 dBm, the same readings the
        // Positioning is fed below.
        assertNull(Trilateration.trilaterate3(positions, impossible));

        // Fed raw RSSI readings per beacon name, and asked for a position with update().
        Positioning positioning = new Positioning();
        positioning.setBeacons(beacons);
        for (int minor = 1; minor <= 4; minor++)
            positioning.feed(name(minor), rssi(beacons.get(name(minor)), user));
        Position first = positioning.update();
        assertTrue(first.distanceTo(user) < 0.5);
        // RSSI values that convert to the unsolvable distances above.
        int[] far = { -90, -90, -90, -50 };
        for (int k = 0; k < 40; k++)
            for (int minor = 1; minor <= 4; minor++)
                positioning.feed(name(minor), far[minor - 1]);
        // assertSame: the very object from the first update comes back, not a new estimate.
        assertSame(first, positioning.update());
    }

    @Test
    public void mapDrawsBeaconsUserAndDebugCircles() {
        // With verbose logging on, the debug ranges are drawn as circles; the second half of the
        // test checks that they are absent with it off.
        B4SSettings.init(app, "b4s-demo").setLogVerbose(true);
        MapView map = new MapView(app);
        map.layout(0, 0, 400, 500);
        map.updateBeaconPositions(beacons());
        map.updateUserPosition(new Position(1, 1.5));
        map.updateDebugPosition(new PositioningUpdate(new Position[] { new Position(0, 0), new Position(4, 4) }, new double[] { 1, 3 }));
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888));
        map.draw(canvas);

        ShadowCanvas drawn = shadowOf(canvas);
        // 100 px a metre; y grows upwards from the bottom left beacon at (0, 400)
        assertEquals(4 + 1 + 2, drawn.getCirclePaintHistoryCount());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++)
            texts.add(drawn.getDrawnTextEvent(i).text);
        assertTrue(texts.containsAll(beacons().keySet()));
        assertTrue(texts.contains("X"));
        // Index 4 is the user: x = 1 m × 100 = 100, and y = 400 - 1.5 × 100 = 250.
        ShadowCanvas.CirclePaintHistoryEvent user = drawn.getDrawnCircle(4);
        assertEquals(100, user.centerX, 0.01);
        assertEquals(250, user.centerY, 0.01);
        // Index 6 is the second debug circle, beacon (4, 4) with range 3: centre (400, 400 - 400 =
        // 0) and radius 300 px.
        ShadowCanvas.CirclePaintHistoryEvent debug = drawn.getDrawnCircle(6);
        assertEquals(400, debug.centerX, 0.01);
        assertEquals(0, debug.centerY, 0.01);
        assertEquals(300, debug.radius, 0.01);

        // With verbose off, the plain map has no user position and its debug update draws nothing,
        // which leaves only the four beacon circles.
        B4SSettings.getInstance().setLogVerbose(false);
        MapView plain = new MapView(app);
        plain.layout(0, 0, 400, 500);
        plain.updateBeaconPositions(beacons());
        plain.updateDebugPosition(new PositioningUpdate(new Position[] { new Position(0, 0) }, new double[] { 1 }));
        Canvas plainCanvas = new Canvas(Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888));
        plain.draw(plainCanvas);
        assertEquals(4, shadowOf(plainCanvas).getCirclePaintHistoryCount());
    }
}
