/*
 * Runs one measurement from start to end with a type-121 scale and prints every broadcast an app
 * would receive. A receiver is registered for the five measure actions, and the manager is started
 * with a scale and a user. Hand-built manufacturer advertisements are then pushed straight into
 * the scan callback the manager registered. The main looper is idled after each packet so the
 * broadcasts print in order. Finally the clock is moved past the measurement timeout so the
 * closing state is printed too.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.measure.broadcast.BroadcastMeasureManager;
import com.dravanex.scale.model.FoodData;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.WeightRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Measures with a type-121 body scale as an app would, with Robolectric standing in for the
 * phone's Bluetooth: run it with mvn -B test -Dtest=MeasureExample.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureExample {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Actions and extras share this prefix, and the receiver strips it from the action before
     * printing.
     */
    private static final String PREFIX = "com.dravanex.scale.constant.";

    @Test
    public void measure() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // The shadow adapter must be enabled, or startScan ends in a failure broadcast instead of
        // scanning.
        shadowOf(manager.getAdapter()).setEnabled(true);

        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE", "VALUES", "DATA", "DATA_LIST", "FAILURE"}) {
            filter.addAction(PREFIX + "BROADCAST_MEASURE_" + name);
        }
        // The receiver is registered before startScan so that no broadcast from the start onward
        // is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring(PREFIX.length());
                // Branches by extra: state intents, value intents with weight and resistance, and
                // single records. Data lists and failures fall through to the last branch, which
                // prints all extras.
                if (intent.hasExtra(PREFIX + "EXTRA_STATE")) {
                    System.out.println(action + " state=" + intent.getIntExtra(PREFIX + "EXTRA_STATE", -1));
                } else if (intent.hasExtra(PREFIX + "EXTRA_WEIGHT")) {
                    System.out.println(action + " weight=" + intent.getDoubleExtra(PREFIX + "EXTRA_WEIGHT", 0)
                            + " resistance=" + intent.getDoubleExtra(PREFIX + "EXTRA_RESISTANCE", 0));
                } else if (intent.hasExtra(PREFIX + "EXTRA_WEIGHT_RECORD")) {
                    WeightRecord record = (WeightRecord) intent.getSerializableExtra(PREFIX + "EXTRA_WEIGHT_RECORD");
                    System.out.println(action + " record weight=" + record.getWeight() + " user=" + record.getUserId());
                } else {
                    System.out.println(action + " " + intent.getExtras());
                }
            }
        }, filter);

        ScaleInfo scale = new ScaleInfo();
        scale.setMac(MAC);
        scale.setDeviceType(121);
        FoodData user = new FoodData();
        user.setUserId("user-1");
        BroadcastMeasureManager.getInstance(app).startScan(scale, user, false);
        // The looper is idled before any packet, as the tests do, so that everything startScan
        // queued has run.
        shadowOf(Looper.getMainLooper()).idle();

        // Live readings, then a steady one that the scale repeats.
        int[][] packets = {{0x00, 6012}, {0x00, 6020}, {0x00, 6025}, {0x01, 6030}, {0x01, 6030}};
        for (int[] packet : packets) {
            // One advertising structure: the length 12 counts the 0xFF manufacturer-data type byte
            // and the eleven bytes after it. 0x34, 0x12 is the company id in little-endian order
            // and 121 is the device type. Then come the flags byte and the weight, low byte first,
            // so 6030 (0x178E) is sent as 0x8E, 0x17, and two zero bytes close the structure.
            byte[] bytes = {12, (byte) 0xFF, 0x34, 0x12, 121, 0x01, 0x02, 1, (byte) packet[0],
                    (byte) packet[1], (byte) (packet[1] >> 8), 0, 0};
            // Pairs the packet with the device for MAC so its address matches the scale; -60 is
            // the signal strength and the timestamp is the current nanosecond clock.
            ScanResult result = new ScanResult(manager.getAdapter().getRemoteDevice(MAC),
                    ScanRecord.parseFromBytes(bytes), -60, System.nanoTime());
            // Takes the callback the manager's scan registered with the shadow scanner, so each
            // packet travels the same path a real scan result would.
            ScanCallback callback = shadowOf(manager.getAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            // Idling after each packet makes its broadcasts print before the next packet is sent.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The measurement ends 5 s after the last packet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    }
}
