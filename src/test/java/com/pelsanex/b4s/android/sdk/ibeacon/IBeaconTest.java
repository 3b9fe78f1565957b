/*
 * Checks the ibeacon layer on its own: parsing raw advertisement bytes into IBeaconData, turning
 * an RSSI into a distance from CalibrationConstants, and picking the calibration either from a
 * server map keyed by device model or from DeviceConstants. ShadowBuild lets each test set the
 * device manufacturer and model that DeviceConstants reads.
 */
package com.pelsanex.b4s.android.sdk.ibeacon;

import com.pelsanex.b4s.android.sdk.CalibrationConstants;
import com.pelsanex.b4s.android.sdk.DeviceConstants;
import com.pelsanex.b4s.android.sdk.TestBeacons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Collections;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class IBeaconTest {

    @Test
    public void parsesIBeaconAdvertisementsOnly() {
        // The expected ID uses the upper-cased UUID, so parsing normalises the UUID's case, while
        // the inner name keeps the name string exactly as it was passed in.
        IBeaconData data = IBeaconData.fromScanData("B4S:0001:00A2", "00:11", TestBeacons.record(TestBeacons.APP_UUID, 1, 0xA2), -70);
        assertEquals(new IBeaconID(TestBeacons.APP_UUID.toUpperCase(), 1, 0xA2), data.getID());
        assertEquals("B4S:0001:00A2", data.getID().getInnerName());
        assertEquals(-70, data.getRssi());

        byte[] other = TestBeacons.record(TestBeacons.APP_UUID, 1, 2);
        other[5] = 0x4D; // another maker's data
        // Changing that one byte makes fromScanData return null rather than a record with a wrong
        // ID.
        assertNull(IBeaconData.fromScanData("x", "00:11", other, -70));
        // A record cut off right after its manufacturer header is also rejected with null rather
        // than an exception.
        assertNull(IBeaconData.fromScanData("x", "00:11", new byte[] { 0x02, 0x01, 0x06, 0x03, (byte) 0xFF, 0x4C, 0x00 }, -70));

        // getB4SName upper-cases a name of the B4S form and returns null for any other name.
        assertEquals("B4S:0001:00A2", IBeaconData.getB4SName("b4s:0001:00a2"));
        assertNull(IBeaconData.getB4SName("Headphones"));
    }

    @Test
    public void estimatesDistanceByPathLoss() {
        CalibrationConstants c = new CalibrationConstants(-60, 2);
        // With a = -60 and n = 2, an RSSI equal to a gives 1 m, and one 20 dB weaker gives 10^(20
        // / 20) = 10 m; both points fit 10^((a - rssi) / (10 n)).
        assertEquals(1.0, Distance.build(c, -60).getDistanceEstimate(), 1e-9);
        assertEquals(10.0, Distance.build(c, -80).getDistanceEstimate(), 1e-9);

        Distance d = Distance.build(c, -60);
        d.smooth(-80); // one far reading moves the estimate only part of the way
        assertTrue(d.getDistanceEstimate() > 1.0 && d.getDistanceEstimate() < 10.0);
    }

    @Test
    public void calibrationComesFromServerForThisModelElseDefaults() {
        CalibrationConstants mine = new CalibrationConstants(-50, 3);
        // assertSame shows that the server's object for this exact model is returned unchanged,
        // not copied.
        assertSame(mine, CalibrationConstants.get(Collections.singletonMap(DeviceConstants.getDeviceModel(), mine), null));
        // A map with no entry for this model falls back to the DeviceConstants defaults, and a
        // null map does the same.
        CalibrationConstants other = CalibrationConstants.get(Collections.singletonMap("Other phone", mine), null);
        assertEquals(DeviceConstants.build().a, other.a, 0);
        assertEquals(DeviceConstants.build().n, CalibrationConstants.get(null, null).n, 0);
    }

    @Test
    public void deviceModelPicksTheDistanceCalibration() {
        // Each setModel is checked right after it is made, because build() reads whatever the
        // shadow holds at that moment.
        ShadowBuild.setManufacturer("LGE");
        ShadowBuild.setModel("Nexus 4");
        assertEquals(DeviceConstants.NEXUS_4, DeviceConstants.build());
        // Distance.build without constants uses the current model's calibration, so the RSSI that
        // gives exactly 1 m differs between this model and the OTHER fallback.
        assertEquals(1.0, Distance.build(-54).getDistanceEstimate(), 1e-9);
        ShadowBuild.setModel("LGE Nexus 5"); // the manufacturer already leads the model
        assertEquals(DeviceConstants.NEXUS_5, DeviceConstants.build());
        ShadowBuild.setModel("Pixel 9");
        assertEquals(DeviceConstants.OTHER, DeviceConstants.build());
        assertEquals(1.0, Distance.build(-65).getDistanceEstimate(), 1e-9);
    }
}
