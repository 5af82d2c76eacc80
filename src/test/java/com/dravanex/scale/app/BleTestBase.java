/*
 * Base for Robolectric tests of the scale flow. A shadow records every advertisement started, a
 * receiver collects the measurement broadcasts, and helpers feed crafted advertisements to the
 * scans and read back UUIDs, broadcasts and states. Each test starts with Bluetooth on, no
 * recorded data and no refusal, and ends by releasing the process-wide managers.
 */
package com.dravanex.scale.app;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.measure.broadcast.BroadcastMeasureManager;
import com.dravanex.scale.measure.broadcast.FoodScaleController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Switches Bluetooth on, hands advertisements to the scanner's callbacks as the Bluetooth stack
 * would, and records the broadcasts that reach the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleTestBase.RecordingAdvertiser.class)
public abstract class BleTestBase {
    /**
     * Robolectric's advertiser runs the start but keeps no data of it: this one keeps it. While
     * refusal is set, it refuses the start with that code, as a busy Bluetooth stack does.
     */
    @Implements(BluetoothLeAdvertiser.class)
    public static class RecordingAdvertiser extends ShadowBluetoothLeAdvertiser {
        /**
         * Static, so it outlives a single test; setUpBluetooth clears it and the refusal.
         */
        static AdvertiseData lastData;
        static int refusal;
        @RealObject
        private BluetoothLeAdvertiser realAdvertiser;

        @Implementation
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseData scanResponse, AdvertiseCallback callback) {
            if (refusal != 0) {
                int code = refusal;
                // The failure is posted to the main looper rather than called at once, so a test
                // must idle before counting it.
                new Handler(Looper.getMainLooper()).post(() -> callback.onStartFailure(code));
                return;
            }
            // Data is kept only for starts that are not refused, so sentUuid stays null after a
            // refusal.
            lastData = data;
            // The accepted start is passed on to the advertiser's own startAdvertising, which
            // reports the outcome to callback.
            reflector(Starter.class, realAdvertiser).startAdvertising(settings, data, scanResponse, callback);
        }

        @ForType(BluetoothLeAdvertiser.class)
        interface Starter {
            @Direct
            void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseData scanResponse, AdvertiseCallback callback);
        }
    }

    /**
     * Same prefix as FoodScaleSession, so the receiver below matches its broadcast actions.
     */
    static final String PREFIX = "com.dravanex.scale.constant.";
    static final String MAC = "AA:BB:CC:DD:EE:01";
    static final String OTHER_MAC = "AA:BB:CC:DD:EE:02";

    Application app;
    BluetoothAdapter adapter;
    /**
     * Every intent the recorder receives, in order; receivedOf and states filter it.
     */
    final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUpBluetooth() {
        RecordingAdvertiser.lastData = null;
        RecordingAdvertiser.refusal = 0;
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth starts on in every test, and tests that switch it off rely on endMeasuring to
        // switch it back.
        shadowOf(adapter).setEnabled(true);
        IntentFilter filter = new IntentFilter();
        // One action for each FoodScaleSession broadcast: state, failure, values, data and list.
        for (String name : new String[]{"STATE", "FAILURE", "VALUES", "DATA", "DATA_LIST"}) {
            filter.addAction(PREFIX + "BROADCAST_MEASURE_" + name);
        }
        filter.addAction(PREFIX + "BROADCAST_GET_FOOD_SCALE_DATA");
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /**
     * The managers are process-wide singletons: end them so that the next test starts afresh.
     */
    @After
    public void endMeasuring() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // A test may leave Bluetooth off, and BleScanService only stops a scanner's callback while
        // Bluetooth is on, so it goes back on before the stop calls.
        shadowOf(adapter).setEnabled(true);
        BroadcastMeasureManager.getInstance(app).release();
        FoodScaleController.getInstance(app).stopScan();
        // Runs work still posted, such as pending local broadcasts, before the next test begins.
        idle();
    }

    static void idle() {
        // LocalBroadcastManager and the refusal both post to the main looper, so nothing they send
        // is seen until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands one advertisement in the scale layout to every running scan.
     */
    void advertise(String mac, String name, int deviceType, int flags, int weight, int resistance) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        if (name != null) {
            // A complete-local-name structure, whose length byte counts the type byte plus the
            // name.
            record.write(name.length() + 1);
            record.write(0x09);
            record.writeBytes(name.getBytes());
        }
        // Manufacturer data of length 12: the type, a 2-byte company id and the 9 data bytes
        // ScanUtils reads, with model id bytes 0x01 and 0x2A and scale version 3. Example: weight
        // 5230 is written as 0x6E 0x14 and read back as 52.3.
        record.writeBytes(new byte[]{12, (byte) 0xFF, 0x34, 0x12, (byte) deviceType, 0x01, 0x2A, 3,
                (byte) flags, (byte) weight, (byte) (weight >> 8), (byte) resistance, (byte) (resistance >> 8)});
        // RSSI -60 and timestamp 0 are fixed for every advertisement.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac),
                ScanRecord.parseFromBytes(record.toByteArray()), -60, 0);
        // Every callback the shadow scanner has registered gets the result, as every running scan
        // would.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Delivers the local broadcasts the callbacks posted.
        idle();
    }

    /**
     * The service UUID of the last advertisement started, or null when none was.
     */
    static String sentUuid() {
        idle();
        AdvertiseData data = RecordingAdvertiser.lastData;
        // Only the first service UUID of the recorded data is read.
        return data == null ? null : data.getServiceUuids().get(0).toString();
    }

    List<Intent> receivedOf(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : received) {
            // Compares against the prefix plus the given name, so callers pass names such as
            // "BROADCAST_MEASURE_STATE".
            if (intent.getAction().equals(PREFIX + action)) {
                intents.add(intent);
            }
        }
        return intents;
    }

    List<Integer> states() {
        List<Integer> states = new ArrayList<>();
        for (Intent intent : receivedOf("BROADCAST_MEASURE_STATE")) {
            // -1 marks a state broadcast without the state extra.
            states.add(intent.getIntExtra(PREFIX + "EXTRA_STATE", -1));
        }
        return states;
    }
}
