/*
 * Drives AdvertiseManager through the recording advertiser of BleTestBase. It checks the service
 * UUID each call sends against the layout AdvertiseUuidUtils builds, and counts how often the
 * status callback reports success or failure. The tests also pin when an unchanged UUID is started
 * again: not on a plain repeat, but when forced or after a refused start.
 */
package com.dravanex.scale.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.AdvertiseCallback;

import com.dravanex.scale.measure.broadcast.AdvertiseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sdk.core.scale.measure.AdvertiseStatusCallback;

public class AdvertiseManagerTest extends BleTestBase {
    /**
     * Count the success and failure calls the manager reports in this test.
     */
    private int successes;
    private int failures;
    private AdvertiseManager manager;

    @Before
    public void setUpManager() {
        // The phone's MAC becomes the app MAC in bytes 10-15 of the QS1 and Foodiet UUIDs.
        shadowOf(adapter).setAddress("11:22:33:44:55:66");
        manager = AdvertiseManager.getInstance(new AdvertiseStatusCallback() {
            @Override
            public void onAdvertiseSuccess() {
                successes++;
            }

            @Override
            public void onAdvertiseFailure() {
                failures++;
            }
        });
    }

    @After
    public void stopAdvertising() {
        // Stops whatever the test started, so no advertisement remains on the adapter for the next
        // test.
        manager.stopAdvertise(app);
    }

    @Test
    public void advertiseSendsScaleMacUserAndGender() {
        assertTrue(manager.advertise(app, MAC, "0102", 1));
        // Scale MAC aabbccddee01, userId 0102 and gender 01, then zeros.
        assertEquals("aabbccdd-ee01-0102-0100-000000000000", sentUuid());
        assertEquals(1, successes);
    }

    @Test
    public void advertiseQs1SendsModelFlagsModeAndAppMac() {
        assertTrue(manager.advertiseQS1(app, MAC, "0A0B", 1, true, true, 2));
        // Byte 8 is 1 | 0x10 | 0x20 = 0x31 and byte 9 is the mode 2, followed by the app MAC.
        assertEquals("aabbccdd-ee01-0a0b-3102-112233445566", sentUuid());
        assertEquals(1, successes);
    }

    @Test
    public void advertiseFoodietSendsUserGenderAndAppMac() {
        assertTrue(manager.advertiseFoodiet(app, MAC, "0102", 0));
        assertEquals("aabbccdd-ee01-0102-0000-112233445566", sentUuid());
        assertEquals(1, successes);
    }

    @Test
    public void sameUuidIsNotRestartedUnlessForced() {
        assertTrue(manager.advertise(app, MAC, "0102", 1));
        // The repeat still returns true but starts nothing new, so successes stays at 1.
        assertTrue(manager.advertise(app, MAC, "0102", 1));
        idle();
        assertEquals(1, successes);

        manager.setForceRestart(true);
        assertTrue(manager.advertise(app, MAC, "0102", 1));
        idle();
        assertEquals(2, successes);

        // A different userId yields a new UUID and a third success.
        assertTrue(manager.advertise(app, MAC, "0103", 1));
        assertEquals("aabbccdd-ee01-0103-0100-000000000000", sentUuid());
        assertEquals(3, successes);
    }

    @Test
    public void aRefusedStartIsStartedAgainOnRetry() {
        RecordingAdvertiser.refusal = AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS;
        assertTrue(manager.advertise(app, MAC, "0102", 1));
        // The refusal arrives on the main looper, which sentUuid idles, so the failure is counted
        // by the next line and no data was recorded.
        assertNull(sentUuid());
        assertEquals(1, failures);

        RecordingAdvertiser.refusal = 0;
        // The same UUID as the refused start goes out this time, unlike the plain repeat in
        // sameUuidIsNotRestartedUnlessForced.
        assertTrue(manager.advertise(app, MAC, "0102", 1));
        assertEquals("aabbccdd-ee01-0102-0100-000000000000", sentUuid());
        assertEquals(1, successes);
    }

    @Test
    public void qs1IgnoresTheLastFourBytesOfTheAppMac() {
        assertTrue(manager.advertiseQS1(app, MAC, "0A0B", 1, false, false, 0));
        // Only bytes 2-5 of the phone's MAC change here. The second call starts nothing new, and
        // the UUID keeps the first MAC.
        shadowOf(adapter).setAddress("11:22:99:88:77:00");
        assertTrue(manager.advertiseQS1(app, MAC, "0A0B", 1, false, false, 0));
        assertEquals("aabbccdd-ee01-0a0b-0100-112233445566", sentUuid());
        assertEquals(1, successes);
    }

    @Test
    public void stopAdvertiseStopsAndTheNextStartGoesOut() {
        assertTrue(manager.advertiseFoodiet(app, MAC, "0102", 0));
        assertTrue(manager.stopAdvertise(app));
        // After the stop, the shadow advertiser holds no advertisement request.
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

        assertTrue(manager.advertiseFoodiet(app, MAC, "0102", 0));
        idle();
        // Both starts count, so after a stop the same UUID is not treated as a repeat.
        assertEquals(2, successes);
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    @Test
    public void badInputOrNoBluetoothSendsNothing() {
        // A five-part MAC, a two-digit id and a non-hex id each fail validation.
        assertFalse(manager.advertise(app, "AA:BB:CC:DD:EE", "0102", 1));
        assertFalse(manager.advertise(app, MAC, "12", 1));
        assertFalse(manager.advertiseQS1(app, MAC, "0A0G", 1, false, false, 0));
        // Without a phone MAC, the QS1 and Foodiet layouts cannot be built.
        shadowOf(adapter).setAddress(null);
        assertFalse(manager.advertiseQS1(app, MAC, "0A0B", 1, false, false, 0));
        assertFalse(manager.advertiseFoodiet(app, MAC, "0102", 0));
        assertNull(sentUuid());

        // With Bluetooth off, even a valid request returns false and reports nothing.
        shadowOf(adapter).setEnabled(false);
        assertFalse(manager.advertise(app, MAC, "0102", 1));
        assertEquals(0, successes);
    }
}
