/*
 * Turns each measurement event into a local broadcast whose action and extras are named under the
 * shared constant prefix. send stamps every intent with the current MAC before it goes out.
 * Receivers match on the action and read the extras under these exact names.
 */
package sdk.core.scale.session;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.scale.model.WeightRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands one scale's measurement to the app: each call sends one local broadcast that carries the
 * scale's MAC in "com.dravanex.ble.EXTRA_DEVICE_ADDRESS".
 */
public class FoodScaleSession {
    private static final String PREFIX = "com.dravanex.scale.constant.";
    private final Context context;
    /**
     * Read at every send, so updateMac affects only broadcasts sent after it.
     */
    private String mac;

    public FoodScaleSession(String mac, Context context) {
        this.mac = mac;
        this.context = context;
    }

    public void updateMac(String mac) {
        this.mac = mac;
    }

    public void notifyState(int state) {
        Intent intent = new Intent(PREFIX + "BROADCAST_MEASURE_STATE");
        intent.putExtra(PREFIX + "EXTRA_STATE", state);
        send(intent);
    }

    public void notifyFailure(String msg, int code) {
        Intent intent = new Intent(PREFIX + "BROADCAST_MEASURE_FAILURE");
        intent.putExtra(PREFIX + "EXTRA_MESSAGE", msg);
        intent.putExtra(PREFIX + "EXTRA_CODE", code);
        send(intent);
    }

    public void notifyMeasureValues(double weight, double resistance) {
        Intent intent = new Intent(PREFIX + "BROADCAST_MEASURE_VALUES");
        intent.putExtra(PREFIX + "EXTRA_WEIGHT", weight);
        intent.putExtra(PREFIX + "EXTRA_RESISTANCE", resistance);
        send(intent);
    }

    public void notifyMeasureData(WeightRecord record) {
        Intent intent = new Intent(PREFIX + "BROADCAST_MEASURE_DATA");
        // WeightRecord is Serializable, so this picks the Serializable overload of putExtra.
        intent.putExtra(PREFIX + "EXTRA_WEIGHT_RECORD", record);
        send(intent);
    }

    public void notifyMeasureDataList(List<WeightRecord> records) {
        Intent intent = new Intent(PREFIX + "BROADCAST_MEASURE_DATA_LIST");
        // Copied into an ArrayList, which is Serializable, so any List the caller passes can go
        // out, and later changes to the caller's list do not reach the intent.
        intent.putExtra(PREFIX + "EXTRA_WEIGHT_RECORDS", new ArrayList<>(records));
        send(intent);
    }

    private void send(Intent intent) {
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mac);
        // LocalBroadcastManager keeps the broadcast inside this process and delivers it later on
        // the main thread.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
