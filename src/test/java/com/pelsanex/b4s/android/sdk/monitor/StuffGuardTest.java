/*
 * Tests StuffGuard: StuffGuardStore keeps beacon registrations numbered with contiguous indices
 * and tells static listeners about each change, and StuffGuardHandler compares every observation
 * with its beacon's registered range. The handler sends a show broadcast when a guard's condition
 * is met, sends a remove broadcast carrying the same id when a sticky one's beacon leaves, and
 * returns a monitoring frequency based on what it sees. registered() checks the index rule every
 * time it reads the registrations.
 */
package com.pelsanex.b4s.android.sdk.monitor;

import android.app.Application;
import android.content.Intent;

import com.pelsanex.b4s.android.sdk.TestBeacons;
import com.pelsanex.b4s.android.sdk.ibeacon.Distance;
import com.pelsanex.b4s.android.sdk.ibeacon.IBeaconID;
import com.pelsanex.b4s.android.sdk.server.Api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StuffGuardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StuffGuardStore store = new StuffGuardStore(app);
    private final IBeaconID a = new IBeaconID(TestBeacons.APP_UUID, 1, 1);
    private final IBeaconID b = new IBeaconID(TestBeacons.APP_UUID, 1, 2);
    private final IBeaconID c = new IBeaconID(TestBeacons.APP_UUID, 1, 3);

    private List<String> registered() {
        List<String> names = new ArrayList<>();
        for (StuffGuardRegistration reg : store.getAllBeaconRegistrations()) {
            // Each stuffguardId must equal its position in the list, so ids run 0..n-1 with no
            // gaps, and the per-beacon lookup has to agree.
            assertEquals(names.size(), reg.stuffguardId);
            assertEquals(reg.stuffguardId, store.getBeaconRegistration(reg.beacon).stuffguardId);
            names.add(reg.title);
        }
        return names;
    }

    @Test
    public void registryKeepsIndicesContiguousAndTellsListeners() {
        final int[] changes = { 0 };
        // A one-element array lets the lambda increment a counter that the test can read.
        StuffGuardStore.RegistrationDataChangedListener listener = () -> changes[0]++;
        StuffGuardStore.addDataChangedListener(listener);
        try {
            store.registerBeacon(a, Api.B4SRANGE_PROXIMITY, true, false, "A", "a");
            store.registerBeacon(b, Api.B4SRANGE_VICINITY, true, false, "B", "b");
            store.registerBeacon(c, Api.B4SRANGE_PERIPHERY, true, false, "C", "c");
            assertEquals("B", store.getBeaconRegistration(b).title);
            assertEquals(List.of("A", "B", "C"), registered());

            // Re-registering a beacon moves it to the end under its new title instead of updating
            // it in place.
            store.registerBeacon(a, Api.B4SRANGE_VICINITY, false, true, "A2", "a"); // re-register
            assertEquals(List.of("B", "C", "A2"), registered());
            store.removeBeacon(store.getBeaconRegistration(b));
            // Removing an entry shifts the later ones down, and the id check in registered()
            // confirms the renumbering.
            assertEquals(List.of("C", "A2"), registered());
            store.removeBeacon(store.getBeaconRegistration(a));
            assertEquals(List.of("C"), registered());
            assertNull(store.getBeaconRegistration(a));
            // The six store calls above produce seven change callbacks in total.
            assertEquals(7, changes[0]);
        } finally {
            StuffGuardStore.removeDataChangedListener(listener);
        }
    }

    private Map<IBeaconID, Distance> at(IBeaconID id, double metres) {
        return Collections.singletonMap(id, TestBeacons.at(metres));
    }

    @Test
    public void guardsNotifyOnEnteringAndRemoveStickiesOnLeaving() {
        StuffGuardHandler handler = new StuffGuardHandler(app);
        handler.connect();
        try {
            store.registerBeacon(a, Api.B4SRANGE_PROXIMITY, true, true, "Keys", "Your keys are near");
            store.registerBeacon(b, Api.B4SRANGE_VICINITY, false, false, "Bag", "You left your bag");

            // Inside its proximity range, a registered beacon makes the handler ask for Continuous
            // and send one show broadcast flagged as sticky.
            assertEquals(MonitorFrequency.Continuous, handler.handle(at(a, 0.5)));
            assertEquals(1, TestBeacons.notificationBroadcasts().size());
            Intent show = TestBeacons.notificationBroadcasts().get(0);
            assertEquals("Keys", show.getStringExtra("b4s_intent_title"));
            assertTrue(show.getBooleanExtra("b4s_intent_issticky", false));
            assertEquals(MonitorFrequency.Continuous, handler.handle(at(a, 0.5)));
            assertEquals(1, TestBeacons.notificationBroadcasts().size()); // not again while inside

            assertEquals(MonitorFrequency.Ranging, handler.handle(at(a, 2)));
            // The remove broadcast carries the same id as the show, so the screen can dismiss that
            // exact notification.
            assertEquals(show.getIntExtra("b4s_notification_show", -1), TestBeacons.notificationBroadcasts().get(1).getIntExtra("b4s_notification_remove", -2));

            // Bag, registered with both flags false, stays silent at 2 m inside its vicinity range
            // and is announced at 5 m, once it is outside.
            assertEquals(MonitorFrequency.Ranging, handler.handle(at(b, 2)));
            assertEquals(2, TestBeacons.notificationBroadcasts().size());
            assertEquals(MonitorFrequency.Ranging, handler.handle(at(b, 5)));
            assertEquals("Bag", TestBeacons.notificationBroadcasts().get(2).getStringExtra("b4s_intent_title"));

            // c has no registration in this test, so the handler asks only for Background.
            assertEquals(MonitorFrequency.Background, handler.handle(at(c, 0.5)));
        } finally {
            handler.disconnect();
        }
    }

    /**
     * Every listed beacon is placed at 0.5 m, inside the proximity range.
     */
    private Map<IBeaconID, Distance> near(IBeaconID... ids) {
        Map<IBeaconID, Distance> observations = new HashMap<>();
        for (IBeaconID id : ids)
            observations.put(id, TestBeacons.at(0.5));
        return observations;
    }

    @Test
    public void aBadRangeSkipsOnlyItsOwnGuardAndEachStickyKeepsItsOwnId() {
        IBeaconID d = new IBeaconID(TestBeacons.APP_UUID, 1, 4);
        StuffGuardHandler handler = new StuffGuardHandler(app);
        handler.connect();
        try {
            // 9 is not one of the Api ranges; this guard is skipped, the others still run, and d
            // never appears in the broadcasts.
            store.registerBeacon(d, 9, true, true, "D", "no such range");
            for (IBeaconID id : List.of(a, b, c))
                store.registerBeacon(id, Api.B4SRANGE_PROXIMITY, true, true, id.getInnerName(), "near");
            handler.handle(near(d, a, b));
            handler.handle(near(d, b)); // a leaves
            handler.handle(near(d, b, c)); // c comes while b still shows
            handler.handle(near(d, c)); // b leaves

            List<String> shown = new ArrayList<>();
            Map<String, Integer> ids = new HashMap<>();
            List<Integer> removed = new ArrayList<>();
            for (Intent intent : TestBeacons.notificationBroadcasts()) {
                if (intent.hasExtra("b4s_notification_remove"))
                    removed.add(intent.getIntExtra("b4s_notification_remove", -1));
                else {
                    shown.add(intent.getStringExtra("b4s_intent_title"));
                    ids.put(intent.getStringExtra("b4s_intent_title"), intent.getIntExtra("b4s_notification_show", -1));
                }
            }
            // Each title is shown once, in the order the beacons arrived.
            assertEquals(List.of(a.getInnerName(), b.getInnerName(), c.getInnerName()), shown);
            // b and c are on screen at the same time, so they need different ids.
            assertNotEquals(ids.get(b.getInnerName()), ids.get(c.getInnerName()));
            // Removals come in the order the beacons left, each with the id of its own show.
            assertEquals(List.of(ids.get(a.getInnerName()), ids.get(b.getInnerName())), removed);
        } finally {
            handler.disconnect();
        }
    }
}
