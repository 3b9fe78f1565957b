/*
 * Checks under Robolectric how the single B4SSettings instance behaves before and after init. The
 * managers refuse to build without an app id, and settings written through the setters come back
 * from preferences once the in-memory app id is cleared. Both tests clear the private appId field
 * by reflection, as a fresh process would have it.
 */
package com.pelsanex.b4s.android.sdk;

import com.pelsanex.b4s.android.sdk.position.IndoorPositioningManager;
import com.pelsanex.b4s.android.sdk.position.Position;
import com.pelsanex.b4s.android.sdk.register.RegistrationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @Test
    public void managersRefuseToStartBeforeInit() throws Exception {
        // A process that has not been through init: the one instance has no app id
        Field appId = B4SSettings.class.getDeclaredField("appId");
        appId.setAccessible(true);
        // All tests share the one static instance, so the app id is cleared here instead of
        // relying on it being empty.
        appId.set(B4SSettings.getInstance(), null);
        Map<String, Position> beacons = Collections.singletonMap("B4S:0001:0001", new Position(0, 0));
        try {
            RegistrationManager.build();
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            IndoorPositioningManager.init(RuntimeEnvironment.getApplication(), beacons);
            fail();
        } catch (RuntimeException expected) {
        }

        B4SSettings.init(RuntimeEnvironment.getApplication(), "b4s-demo");
        assertNotNull(RegistrationManager.build());
        assertNotNull(IndoorPositioningManager.init(RuntimeEnvironment.getApplication(), beacons));
        // Once init has set the app id, from returns the same instance and reads nothing back.
        assertSame(B4SSettings.getInstance(), B4SSettings.from(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void settingsComeBackFromPreferencesAfterARestart() throws Exception {
        B4SSettings.init(RuntimeEnvironment.getApplication(), "b4s-demo").setServerUrl("http://127.0.0.1:8080");
        B4SSettings.getInstance().setEnforceBluetooth(true);
        Field appId = B4SSettings.class.getDeclaredField("appId");
        appId.setAccessible(true);
        // Only appId is cleared; from sees it null and reloads every field from the preferences
        // that the setters saved.
        appId.set(B4SSettings.getInstance(), null); // as in a new process
        B4SSettings settings = B4SSettings.from(RuntimeEnvironment.getApplication());
        assertEquals("b4s-demo", settings.getAppId());
        assertEquals("http://127.0.0.1:8080", settings.getServerUrl());
        assertTrue(settings.shouldEnforceBluetooth());
    }
}
