/*
 * Drives InteractionHandler against a local server loaded from a JSON data file: start points
 * B4SSettings at it, and connect creates and connects a handler and then drains the main looper.
 * Tests feed observations through handle or matchBeacon and read the results back in three places:
 * the notification broadcasts collected by TestBeacons, notifications posted to
 * NotificationManager, and the JSON requests the server received, grouped by kind ("hit",
 * "session", "sessionstatus"). tearDown cancels the handler's session timers through reflection
 * and stops the server, so nothing from one test keeps running into the next.
 */
package com.pelsanex.b4s.android.sdk.monitor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.pelsanex.b4s.android.sdk.B4SSettings;
import com.pelsanex.b4s.android.sdk.TestBeacons;
import com.pelsanex.b4s.android.sdk.ibeacon.IBeaconID;
import com.pelsanex.b4s.android.sdk.server.Beacon;
import com.pelsanex.b4s.android.sdk.server.Interaction;
import com.pelsanex.b4s.android.sdk.server.Spot;
import com.pelsanex.b4s.standin.B4SServerStandIn;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

import de.greenrobot.event.EventBus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InteractionHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private B4SServerStandIn server;
    private InteractionHandler handler;

    private void start(String data, String appId) throws Exception {
        // Running AsyncTask work inline on the calling thread makes server requests finish before
        // the next line runs, so assertions don't have to wait for them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new B4SServerStandIn(0, new File(data));
        B4SSettings settings = B4SSettings.init(app, appId);
        settings.setServerUrl(server.getUrl());
        // These names fill the push-text placeholders, and they show up in the welcome message
        // checked in the first test.
        settings.setPushTextFirstName("Ann");
        settings.setPushTextLastName("Smith");
    }

    private void connect(String data, String appId) throws Exception {
        start(data, appId);
        handler = new InteractionHandler(app);
        handler.connect();
        // Draining the looper runs whatever connect posted to the main thread, so the server data
        // is in place before any handle call.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        if (handler != null) {
            handler.disconnect();
            // Both timers are private fields; cancelling them stops a pending session timeout from
            // firing after the test has ended.
            for (String name : new String[] { "globalSessionTimeout", "beaconSessionTimeout" }) {
                Field field = InteractionHandler.class.getDeclaredField(name);
                field.setAccessible(true);
                if (field.get(handler) != null)
                    ((Timer) field.get(handler)).cancel();
            }
        }
        // Clearing the override gives later tests the normal AsyncTask executor again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Every test calls start, directly or through connect, so server is set here.
        server.stop();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Sends one beacon at the given distance and then drains the looper so posted notifications
     * can be seen.
     */
    private void handle(IBeaconID id, double metres) {
        handler.handle(Collections.singletonMap(id, TestBeacons.at(metres)));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void monitoringMatchesAnInteractionOfTheAppsBeaconInRange() throws Exception {
        start("stubs/server/b4s-data.json", "b4s-demo");
        // Bluetooth LE is declared and the adapter enabled so that the real service scans and
        // hands its observations to the handler.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MonitoringService service = Robolectric.buildService(MonitoringService.class).create().get();
        handler = (InteractionHandler) service.getMonitorHandlers()[0];

        TestBeacons.advertise("other", "11111111-2222-3333-4444-555555555555", 7, 7, -65);
        TestBeacons.advertise("B4S:0001:0002", TestBeacons.APP_UUID, 1, 2, -95); // about 20 m: out of range
        TestBeacons.advertise("B4S:0001:0001", TestBeacons.APP_UUID, 1, 1, -65); // about 1 m
        // Eleven seconds lets a scan cycle finish; only the near beacon with the app's UUID
        // matches, which gives one broadcast and one hit.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));

        List<Intent> sent = TestBeacons.notificationBroadcasts();
        assertEquals(1, sent.size());
        assertEquals("Welcome", sent.get(0).getStringExtra("b4s_intent_title"));
        assertEquals("Welcome Ann Smith to Corner Shop (City Stores) at the Entrance", sent.get(0).getStringExtra("b4s_intent_message"));
        assertEquals("{\"action\":\"welcome\"}", sent.get(0).getStringExtra("b4s_intent_data"));
        assertEquals("welcome", sent.get(0).getStringExtra("b4s_intent_actionid"));
        // This match has no web action, so it goes out only as a broadcast and posts no
        // notification.
        assertTrue(notifications().isEmpty());
        List<JsonNode> hits = server.received("hit");
        assertEquals(1, hits.size());
        assertEquals("welcome", hits.get(0).get("interactionId").asText());
        assertEquals("B4S:0001:0001", hits.get(0).get("beaconId").asText());
        service.onDestroy();
    }

    @Test
    public void webActionsBecomeNotificationsThatOpenThePage() throws Exception {
        connect("stubs/server/b4s-data.json", "b4s-demo");
        handle(new IBeaconID(TestBeacons.APP_UUID, 1, 2), 1);
        handle(new IBeaconID(TestBeacons.APP_UUID, 1, 1), 5);

        assertTrue(TestBeacons.notificationBroadcasts().isEmpty());
        List<Notification> shown = notifications();
        assertEquals(2, shown.size());
        Intent web = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        Intent ext = shadowOf(shown.get(1).contentIntent).getSavedIntent();
        // The two notifications can arrive in either order, so the one whose intent names a
        // component is moved into web.
        if (ext.getComponent() != null) { Intent swap = web; web = ext; ext = swap; }
        assertEquals(WebViewInteractionActivity.class.getName(), web.getComponent().getClassName());
        // One web action opens inside WebViewInteractionActivity with the URL in its extras; the
        // other is an ACTION_VIEW intent whose data is the URL.
        assertTrue(web.getExtras().toString().contains("http://127.0.0.1:8080/offer.html"));
        assertEquals(Intent.ACTION_VIEW, ext.getAction());
        assertEquals("http://127.0.0.1:8080/shop.html", ext.getDataString());
    }

    /**
     * EventBus calls the public onEvent with each InteractionMatchedEvent, and the last event
     * received is kept for the assertions.
     */
    public static class AlertSubscriber {
        public InteractionHandler.InteractionMatchedEvent event;

        public void onEvent(InteractionHandler.InteractionMatchedEvent event) {
            this.event = event;
        }
    }

    /**
     * Builds an interaction that matches beacon A from 0 to 1000 cm, on every day, from hour 0 to
     * 23; the "none" lists leave category and group unfiltered, as the tests that replace them
     * show.
     */
    private Interaction interaction(String id) {
        Interaction i = new Interaction();
        i.sInteractionId = id;
        i.sName = id;
        i.nRangeMax = 1000;
        i.bMondayEnabled = i.bTuesdayEnabled = i.bWednesdayEnabled = i.bThursdayEnabled = true;
        i.bFridayEnabled = i.bSaturdayEnabled = i.bSundayEnabled = true;
        i.nHoursTo = 23;
        i.aCategoryIds = Arrays.asList("none");
        i.aGroupIds = Arrays.asList("none");
        // <BEACON> is replaced by the beacon's name, so a match on beacon A reads "Hi A".
        i.sPushText = "Hi <BEACON>";
        return i;
    }

    /**
     * Wraps one beacon, A, whose inner name corresponds to IBeaconID(APP_UUID, 1, 1), along with
     * the shop, group and category ids that the rule tests filter on.
     */
    private Spot spot(Interaction i) {
        Beacon a = new Beacon();
        a.sInnerName = "B4S:0001:0001";
        a.sName = "A";
        a.sShopId = "shop-1";
        a.sGroupId = "group-1";
        a.sCategoryId = "cat-a";
        Spot spot = new Spot();
        spot.beacons = Arrays.asList(a);
        spot.interactions = Arrays.asList(i);
        return spot;
    }

    /** @return whether matching beacon A at the distance sent a broadcast */
    private boolean matches(Interaction i, double metres) {
        // Comparing the count before and after isolates the broadcast made by this one call.
        int before = TestBeacons.notificationBroadcasts().size();
        handler.matchBeacon(spot(i), new IBeaconID(TestBeacons.APP_UUID, 1, 1), TestBeacons.at(metres));
        return TestBeacons.notificationBroadcasts().size() > before;
    }

    @Test
    public void alertsGoToSubscribersOrElseBecomeNotifications() throws Exception {
        connect("src/test/resources/b4s-test-data.json", "b4s-test");
        Interaction alert = interaction("alert");
        // The alert flag sends the match to EventBus subscribers, and actionbutton becomes the
        // event's button label.
        alert.sPushData = "{\"webaction\":\"http://127.0.0.1/a\",\"alert\":1,\"actionbutton\":\"Go\"}";

        AlertSubscriber subscriber = new AlertSubscriber();
        EventBus.getDefault().register(subscriber);
        try {
            matches(alert, 1);
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
        assertEquals("Hi A", subscriber.event.getMessage());
        assertEquals("Go", subscriber.event.getActionButton());
        assertTrue(notifications().isEmpty());

        // With no subscriber registered any more, the same alert becomes a notification titled
        // with the interaction name.
        matches(alert, 1);
        assertEquals(1, notifications().size());
        assertEquals("alert", shadowOf(notifications().get(0)).getContentTitle());
    }

    @Test
    public void interactionRulesDecideTheMatch() throws Exception {
        connect("src/test/resources/b4s-test-data.json", "b4s-test");
        Interaction range = interaction("range");
        range.nRangeMin = 100;
        // 1.0 m is 100 cm, exactly the minimum.
        assertTrue(matches(range, 1.0)); // 100 cm: min is inclusive
        range.nRangeMin = 0;
        range.nRangeMax = 100;
        assertFalse(matches(range, 1.0)); // max is exclusive

        // The day and hour checks use the device's current time, so each case enables only the
        // present weekday or hour.
        Calendar now = Calendar.getInstance();
        Interaction day = interaction("day");
        day.bMondayEnabled = day.bTuesdayEnabled = day.bWednesdayEnabled = day.bThursdayEnabled = false;
        day.bFridayEnabled = day.bSaturdayEnabled = day.bSundayEnabled = false;
        assertFalse(matches(day, 1));
        int weekday = now.get(Calendar.DAY_OF_WEEK);
        day.bMondayEnabled = weekday == Calendar.MONDAY;
        day.bTuesdayEnabled = weekday == Calendar.TUESDAY;
        day.bWednesdayEnabled = weekday == Calendar.WEDNESDAY;
        day.bThursdayEnabled = weekday == Calendar.THURSDAY;
        day.bFridayEnabled = weekday == Calendar.FRIDAY;
        day.bSaturdayEnabled = weekday == Calendar.SATURDAY;
        day.bSundayEnabled = weekday == Calendar.SUNDAY;
        assertTrue(matches(day, 1));

        Interaction hour = interaction("hour");
        // Setting from and to both to the next hour leaves the present hour outside the window; (h
        // + 1) % 24 wraps 23 to 0.
        hour.nHoursFrom = hour.nHoursTo = (now.get(Calendar.HOUR_OF_DAY) + 1) % 24;
        assertFalse(matches(hour, 1));
        hour.nHoursFrom = hour.nHoursTo = now.get(Calendar.HOUR_OF_DAY);
        // A window where from equals to still includes that hour, so both bounds are inclusive.
        assertTrue(matches(hour, 1));

        Interaction category = interaction("category");
        category.aCategoryIds = Arrays.asList("cat-x");
        assertFalse(matches(category, 1));
        // A list matches if it contains the beacon's category anywhere in it.
        category.aCategoryIds = Arrays.asList("cat-x", "cat-a");
        assertTrue(matches(category, 1));

        Interaction group = interaction("group");
        group.aGroupIds = Arrays.asList("group-2");
        assertFalse(matches(group, 1));
        group.aGroupIds = Arrays.asList("group-1");
        assertTrue(matches(group, 1));
    }

    @Test
    public void repeatTimeoutAndMaxCountLimitTheMatches() throws Exception {
        connect("src/test/resources/b4s-test-data.json", "b4s-test");
        Interaction timeout = interaction("timeout");
        // A timeout of 1 blocks a repeat within the next second; the 1.1 s real sleep gets past
        // it, so it is measured in seconds of wall time.
        timeout.nAfterScanTimeout = 1;
        assertTrue(matches(timeout, 1));
        assertFalse(matches(timeout, 1));
        Thread.sleep(1100);
        assertTrue(matches(timeout, 1));

        Interaction max = interaction("max");
        // A maximum of 2 allows exactly two broadcasts for this interaction.
        max.nNotificationsMaxCount = 2;
        assertTrue(matches(max, 1));
        assertTrue(matches(max, 1));
        assertFalse(matches(max, 1));
    }

    @Test
    public void serverFailuresLeaveTheHandlerInactive() throws Exception {
        // No data is loaded for an unknown app id, so handle returns null and nothing matches.
        connect("src/test/resources/b4s-test-data.json", "unknown-app");
        assertNull(handler.handle(Collections.singletonMap(new IBeaconID(TestBeacons.APP_UUID, 1, 1), TestBeacons.at(1))));
        handler.disconnect();

        // With the server stopped, connect fails, and the new handler gives the same null result
        // with no broadcast.
        server.stop();
        handler = new InteractionHandler(app);
        handler.connect();
        shadowOf(getMainLooper()).idle();
        assertNull(handler.handle(Collections.singletonMap(new IBeaconID(TestBeacons.APP_UUID, 1, 1), TestBeacons.at(1))));
        assertTrue(TestBeacons.notificationBroadcasts().isEmpty());
    }

    /**
     * Polls every 100 ms for up to 250 × 100 ms = 25 s until count session reports have arrived,
     * because reports can come in off the test thread; then it asserts the exact count and returns
     * the newest.
     */
    private JsonNode awaitSession(int count) throws InterruptedException {
        for (int i = 0; i < 250 && server.received("session").size() < count; i++)
            Thread.sleep(100);
        assertEquals(count, server.received("session").size());
        return server.received("session").get(count - 1);
    }

    @Test
    public void sessionsReachTheServerWhenReplacedOrIdle() throws Exception {
        connect("src/test/resources/b4s-test-data.json", "b4s-test");
        IBeaconID a = new IBeaconID(TestBeacons.APP_UUID, 1, 1);
        IBeaconID c = new IBeaconID(TestBeacons.APP_UUID, 2, 1);
        handle(a, 1);
        // Sleeping 2.1 s makes the beacon session last 2 s, as the duration check below shows.
        Thread.sleep(2100);
        // A beacon of another shop ends both sessions
        handle(c, 1);
        awaitSession(2);
        JsonNode global = null, beacon = null;
        for (JsonNode s : server.received("session"))
            if (s.get("sessionType").asInt() == 0) global = s; else beacon = s;
        assertEquals("shop-1", global.get("shopId").asText());
        // endCause 1 means the session ended because it was replaced, while 0 below means it ended
        // by idle timeout.
        assertEquals(1, global.get("endCause").asInt());
        assertEquals("B4S:0001:0001", beacon.get("beaconId").asText());
        assertEquals("any", beacon.get("interactionId").asText());
        // The beacon session points to its global session by id.
        assertEquals(global.get("sessionId").asText(), beacon.get("globalSessionId").asText());
        assertEquals(2, beacon.get("duration").asInt());

        // Sessions shorter than the minimum are not sent
        handle(a, 1);
        Thread.sleep(500);
        assertEquals(2, server.received("session").size());

        // The beacon session ends when idle (after 20 s)
        JsonNode idle = awaitSession(3);
        assertEquals(0, idle.get("endCause").asInt());
        assertEquals(2, idle.get("sessionType").asInt());
        assertEquals("B4S:0001:0001", idle.get("beaconId").asText());
    }

    @Test
    public void sessionStatusIsStoredLockedAndReported() throws Exception {
        start("src/test/resources/b4s-test-data.json", "b4s-test");
        // Statuses "O" and "A" set the blockafteropening lock for their interaction and "S" does
        // not; the stored beacon status is always the latest one.
        new RegisterSessionStatus("s-1", "B4S:0001:0001", "any", "O").execute(app);
        new RegisterSessionStatus("s-1", "B4S:0001:0001", "other", "S").execute(app);
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("S", prefs.getString("b4s_session_beacon_sessionstatus", null));
        assertTrue(prefs.getBoolean("b4s_locked_blockafteropening_any", false));
        assertFalse(prefs.getBoolean("b4s_locked_blockafteropening_other", false));
        // Each call also reports to the server, and the reports arrive in call order.
        assertEquals(2, server.received("sessionstatus").size());
        assertEquals("O", server.received("sessionstatus").get(0).get("status").asText());

        server.stop(); // a failing server leaves the local status in place
        new RegisterSessionStatus("s-2", "B4S:0001:0001", "third", "A").execute(app);
        // The local status and lock are written even though the request fails.
        assertEquals("A", prefs.getString("b4s_session_beacon_sessionstatus", null));
        assertTrue(prefs.getBoolean("b4s_locked_blockafteropening_third", false));
    }
}
