/*
 * Drives BroadcastMeasureManager with simulated scale advertisements and checks the local
 * broadcasts it sends back. Each test starts a scan through the startScan helper and feeds packets
 * with advertise. It then reads the recorded intents through states, values and receivedOf, which
 * come from BleTestBase along with MAC, app, adapter and the shared received list. The manager is
 * a per-application singleton, so several tests check that ending a measurement makes getInstance
 * hand out a new object. Endings that depend on time are checked by advancing the main looper
 * clock with Robolectric.
 */
package com.dravanex.scale.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.scale.measure.broadcast.BroadcastMeasureManager;
import com.dravanex.scale.model.FoodData;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.WeightRecord;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class BroadcastMeasureManagerTest extends BleTestBase {
    /**
     * Bits of the flags byte passed to advertise. LIVE is zero, so it only means that no other bit
     * is set, and CONFIRMED | LIVE equals CONFIRMED.
     */
    private static final int LIVE = 0x00, STEADY = 0x01, STORED = 0x10, CONFIRMED = 0x20, SCALE_OFF = 0x40;

    private BroadcastMeasureManager startScan(int deviceType) {
        return startScan(deviceType, "user-1");
    }

    private BroadcastMeasureManager startScan(int deviceType, String userId) {
        ScaleInfo scale = new ScaleInfo();
        scale.setMac(MAC);
        scale.setDeviceType(deviceType);
        FoodData user = new FoodData();
        user.setUserId(userId);
        BroadcastMeasureManager manager = BroadcastMeasureManager.getInstance(app);
        manager.startScan(scale, user, false);
        // Runs pending looper work so that broadcasts caused by starting the scan, such as a scan
        // failure, are recorded before the caller asserts.
        idle();
        return manager;
    }

    private void advertise(int deviceType, int flags, int weight, int resistance) {
        advertise(MAC, null, deviceType, flags, weight, resistance);
    }

    private List<Double> values(String extra) {
        Double[] values = receivedOf("BROADCAST_MEASURE_VALUES").stream()
                .map(intent -> intent.getDoubleExtra(PREFIX + extra, -1)).toArray(Double[]::new);
        return Arrays.asList(values);
    }

    private WeightRecord record(Intent intent) {
        return (WeightRecord) intent.getSerializableExtra(PREFIX + "EXTRA_WEIGHT_RECORD");
    }

    @Test
    public void standardScaleMeasuresAndEndsWithAShortAdvertisement() {
        startScan(121);
        advertise(121, LIVE, 6010, 500);
        advertise(121, LIVE, 6020, 500);
        advertise(121, STEADY, 6030, 500);
        advertise(121, STEADY, 6030, 500);
        advertise(121, STEADY, 6030, 500);
        // Across all five packets the state list holds only 5 and 1.
        assertEquals(Arrays.asList(5, 1), states());
        // Only 60.2 is reported: the first live packet (6010) sends no values broadcast, and
        // neither do the steady ones. Weights arrive in hundredths, so 6020 becomes 60.2.
        assertEquals(Arrays.asList(60.2), values("EXTRA_WEIGHT"));
        // Type 121 reports resistance as 0.0 even though every packet carried 500.
        assertEquals(Arrays.asList(0.0), values("EXTRA_RESISTANCE"));
        List<Intent> records = receivedOf("BROADCAST_MEASURE_DATA");
        // Three identical steady packets yield exactly one record, weighing 60.3 from 6030 and
        // tagged with the user id given to startScan.
        assertEquals(1, records.size());
        assertEquals(MAC, records.get(0).getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS"));
        assertEquals(60.3, record(records.get(0)).getWeight(), 0);
        assertEquals("user-1", record(records.get(0)).getUserId());

        // At 4.9 s after the last packet the measurement is still open, and by 5.1 s state 0 has
        // been sent, so the timeout lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(Arrays.asList(5, 1), states());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList(5, 1, 0), states());
        // Type 121 sends this UUID when the measurement ends, unlike type 122 below.
        assertEquals("00000000-0000-0000-0100-000000000000", sentUuid());
    }

    @Test
    public void extendedScaleReportsResistanceAndEndsWithoutAdvertisement() {
        startScan(122);
        advertise(122, LIVE, 6010, 500);
        advertise(122, LIVE, 6020, 510);
        advertise(122, STEADY, 6030, 520);
        advertise(122, STEADY, 6030, 520);
        advertise(122, LIVE, 6040, 530);
        advertise(122, STEADY, 6050, 540);
        // Type 122 reports resistance: 510 from the second live packet and 530 from the live
        // packet after the steady pair. The first packet's 500 is not reported.
        assertEquals(Arrays.asList(510.0, 530.0), values("EXTRA_RESISTANCE"));
        List<Intent> records = receivedOf("BROADCAST_MEASURE_DATA");
        // The live packet after the steady ones starts a second measurement. The repeated steady
        // 6030/520 gives one record, and 6050 gives a second one of 60.5.
        assertEquals(2, records.size());
        assertEquals(520, record(records.get(0)).getResistance(), 0);
        assertEquals(60.5, record(records.get(1)).getWeight(), 0);

        // Six seconds is past the 5 s ending checked above, and this type still sends no UUID.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(Arrays.asList(5, 1, 0), states());
        assertNull(sentUuid());
    }

    @Test
    public void interactiveScaleWaitsForConfirmationAndHandsOnStoredRecords() {
        startScan(124);
        advertise(124, LIVE, 6010, 500);
        advertise(124, LIVE, 6010, 500);
        // Until a packet carries CONFIRMED, type 124 sends no values, and the state list is 5, 5.
        assertEquals(Arrays.asList(5, 5), states());
        assertTrue(receivedOf("BROADCAST_MEASURE_VALUES").isEmpty());

        advertise(124, CONFIRMED | LIVE, 6020, 500);
        advertise(124, LIVE, 6030, 500);
        // After confirmation the live packets are reported as 60.2 and 60.3, and the STORED packet
        // arrives as a one-element list, with 5990 becoming 59.9.
        advertise(124, STORED, 5990, 480);
        assertEquals(Arrays.asList(5, 5, 5, 1), states());
        assertEquals(Arrays.asList(60.2, 60.3), values("EXTRA_WEIGHT"));
        List<Intent> lists = receivedOf("BROADCAST_MEASURE_DATA_LIST");
        assertEquals(1, lists.size());
        List<?> stored = (List<?>) lists.get(0).getSerializableExtra(PREFIX + "EXTRA_WEIGHT_RECORDS");
        assertEquals(59.9, ((WeightRecord) stored.get(0)).getWeight(), 0);
    }

    @Test
    public void packetsFromAnotherScaleChangeNothing() {
        startScan(121);
        advertise(OTHER_MAC, null, 121, LIVE, 6010, 0);
        advertise(OTHER_MAC, null, 121, STEADY, 6010, 0);
        // A different address gives no broadcast of any kind, not even a state change.
        assertTrue(received.isEmpty());
    }

    @Test
    public void startScanAgainKeepsTheMeasurementForTheNewUser() {
        startScan(121);
        advertise(121, LIVE, 6010, 0);
        // Restarting for another user during a measurement adds no state broadcast and keeps the
        // open measurement, so the steady packet produces a record under user-2.
        startScan(121, "user-2");
        advertise(121, STEADY, 6030, 0);
        assertEquals(Arrays.asList(5, 1), states());
        assertEquals("user-2", record(receivedOf("BROADCAST_MEASURE_DATA").get(0)).getUserId());
    }

    @Test
    public void releaseScanStopAndScaleOffEachEndTheMeasurement() {
        // Three endings are checked in turn: releasing the manager, stopping the scan service, and
        // a SCALE_OFF packet. Each sends state 0 after a live packet.
        startScan(121);
        advertise(121, LIVE, 6010, 0);
        BroadcastMeasureManager.getInstance(app).release();
        idle();
        assertEquals(Arrays.asList(5, 1, 0), states());

        // Clearing the recorded intents lets each phase check its own state list from the start.
        received.clear();
        startScan(121);
        advertise(121, LIVE, 6010, 0);
        BleScanService.stopScan(app);
        idle();
        assertEquals(Arrays.asList(5, 1, 0), states());

        received.clear();
        BroadcastMeasureManager manager = startScan(121);
        advertise(121, LIVE, 6010, 0);
        advertise(121, SCALE_OFF, 0, 0);
        assertEquals(Arrays.asList(5, 1, 0), states());
        // After the scale turns off, getInstance creates a new manager.
        assertNotSame(manager, BroadcastMeasureManager.getInstance(app));
    }

    @Test
    public void scanFailureReachesTheAppAsFailure() {
        // With Bluetooth off, starting the scan fails at once. The test expects one failure
        // broadcast carrying SCAN_FAIL_BLUETOOTH_OFF and state 0 with no 5 before it.
        shadowOf(adapter).setEnabled(false);
        startScan(121);
        List<Intent> failures = receivedOf("BROADCAST_MEASURE_FAILURE");
        assertEquals(1, failures.size());
        assertEquals(BleScanService.SCAN_FAIL_BLUETOOTH_OFF, failures.get(0).getIntExtra(PREFIX + "EXTRA_CODE", 0));
        assertEquals(Arrays.asList(0), states());
    }

    @Test
    public void advertisementBeforeStartScanReportsErrorAndEndsTheManager() {
        // The scan service runs under a different id, and the manager is only obtained, never
        // started.
        BleScanService.startScan(app, "OTHER_SCAN_ID");
        BroadcastMeasureManager manager = BroadcastMeasureManager.getInstance(app);
        idle();
        advertise(121, LIVE, 6010, 0);
        // The packet makes the manager log this exact message under the ErrorReporter tag and drop
        // itself, so getInstance returns a new object.
        assertEquals("error 1212", ShadowLog.getLogsForTag("ErrorReporter").get(0).msg);
        assertNotSame(manager, BroadcastMeasureManager.getInstance(app));
    }
}
