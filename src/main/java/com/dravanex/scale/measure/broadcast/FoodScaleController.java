/*
 * Turns kitchen-scale BLE advertisements into weight events. One shared controller listens for
 * local scan broadcasts, keeps packets from a device advertising as KitchenScale, and passes the
 * raw scan record to a measurer chosen by device type. The measurer calls back through the
 * ScaleListener and ScaleCallback methods, which forward records, states and point values to the
 * current FoodScaleSession and rebroadcast readings as a local intent. Expected order is
 * getInstance, startScan, then stopScan or onStop: startScan creates the session the receiver
 * reports to, and stopScan tears everything down and clears the shared instance so the next
 * getInstance builds a fresh one.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.model.FoodData;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.WeightRecord;

import lib.scale.core.measure.MeasureProcessor;
import lib.scale.core.measure.ScaleListener;
import lib.scale.core.measure.broadcast.FoodMeasurer;
import lib.scale.core.measure.broadcast.ScaleCallback;
import lib.scale.core.measure.broadcast.SimpleMeasurer;
import lib.scale.core.util.ScanUtils;
import sdk.core.scale.session.FoodScaleSession;

import java.util.List;

/**
 * Implements both callback interfaces itself, so it passes itself as listener and callback to each
 * measurer it creates.
 */
public class FoodScaleController implements ScaleListener, ScaleCallback {
    /**
     * The one live controller; getInstance fills it lazily and stopScan sets it back to null.
     */
    private static FoodScaleController instance;
    private Context context;
    /**
     * Main-looper handler for the delayed scan start and the posted stop task; stopScan sets it to
     * null, so this instance cannot schedule work afterwards.
     */
    private Handler handler;
    private MeasureProcessor measurer;
    private String deviceAddress;
    /**
     * The same ScaleInfo and FoodData objects are handed to every measurer built by this
     * controller, so the device fields set on them in the receiver are what each new measurer
     * sees.
     */
    private ScaleInfo scaleInfo = new ScaleInfo();
    private FoodData foodData = new FoodData();
    /**
     * Created by startScan and set to null by stopScan; each callback method checks it for null,
     * so callbacks arriving after teardown are dropped.
     */
    private FoodScaleSession session;
    /**
     * Read only when a FoodMeasurer is constructed, so a new value from startScan affects only
     * measurers built afterwards.
     */
    private boolean useFoodMode = false;

    /**
     * Guards onStart so the start states are reported once per scan; stopScan resets it to false.
     */
    private boolean connected;

    /**
     * Private so instances come only from getInstance; the receiver is registered here, which is
     * why stopScan unregisters it before dropping the instance.
     */
    private FoodScaleController(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_appear");
        intentFilter.addAction("action_start_scan");
        intentFilter.addAction("action_stop_scan");
        LocalBroadcastManager.getInstance(context).registerReceiver(this.scanReceiver, intentFilter);
    }

    /**
     * Returns the existing controller or builds one with the given context; while an instance
     * exists, the context passed to later calls is ignored.
     */
    public static FoodScaleController getInstance(Context context) {
        if (instance == null) {
            instance = new FoodScaleController(context);
        }
        return instance;
    }

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action are ignored.
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "action_device_appear":
                    ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");
                    if (scanResult == null) {
                        return;
                    }
                    // Only an advertisement named KitchenScale with a non-empty MAC claims the
                    // device: it updates the session and ScaleInfo and builds a new measurer,
                    // replacing any earlier one, on every such packet.
                    if ("KitchenScale".equals(scanResult.getLocalName())) {
                        deviceAddress = scanResult.getDeviceMac();
                        if (TextUtils.isEmpty(deviceAddress)) {
                            return;
                        }
                        // Relies on startScan having already created the session.
                        session.updateMac(deviceAddress);
                        scaleInfo.setMac(deviceAddress);
                        scaleInfo.setModelId(ScanUtils.getModelId(scanResult));
                        scaleInfo.setDeviceType(ScanUtils.getDeviceType(scanResult));
                        // Type 125 gets a FoodMeasurer, which also receives useFoodMode and this
                        // controller in two roles; any other type gets a SimpleMeasurer with a
                        // single reference to this controller.
                        if (scaleInfo.getDeviceType() == 125) {
                            measurer = new FoodMeasurer(FoodScaleController.this.context, scaleInfo, foodData, useFoodMode, FoodScaleController.this, FoodScaleController.this);
                        } else {
                            measurer = new SimpleMeasurer(FoodScaleController.this.context, scaleInfo, foodData, FoodScaleController.this);
                        }
                    }
                    // 只处理扫描到的广播是KitchenScale的数据
                    if (TextUtils.isEmpty(deviceAddress)) {
                        return;
                    }
                    // Packets not named KitchenScale get past the name check but stop here unless
                    // their MAC equals the stored address; after onMeasureData clears
                    // deviceAddress to empty, such packets return at the empty check until a
                    // KitchenScale packet sets the address again.
                    if (!scanResult.getDeviceMac().equals(deviceAddress)) {
                        return;
                    }
                    // State 5 is reported to the session for every matching packet, before
                    // parsing.
                    updateState(5);
                    byte[] rawBytes = scanResult.getScanRecord().getBytes();
                    // Empty or missing scan-record bytes skip parsing, but the state update above
                    // has already been sent.
                    if (rawBytes != null && rawBytes.length > 0) {
                        measurer.parseBroadcastData(rawBytes, scanResult);
                    }
                    break;
                case "action_scan_fail":
                    int failType = intent.getIntExtra("extra_scan_fail_type", 0);
                    if (failType == 0) {
                        return;
                    }
                    break;
                case "action_start_scan":
                    String startScanId = intent.getStringExtra("extra_scan_id");
                    // Only scans started with this controller's scan id report state 5, so scans
                    // started elsewhere that send the same broadcasts are ignored.
                    if (startScanId != null && startScanId.equals("FOODFIT_BROADCAST_SCAN_ID")) {
                        updateState(5);
                    }
                    break;
                case "action_stop_scan":
                    String stopScanId = intent.getStringExtra("extra_scan_id");
                    if (stopScanId != null && stopScanId.equals("FOODFIT_BROADCAST_SCAN_ID")) {
                        // Stopping is posted to the main looper rather than run inside onReceive;
                        // onStop removes a pending post before stopping directly.
                        handler.post(stopScanTask);
                    } else {
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    public void onMeasureData(WeightRecord weightRecord) {
        // Clearing the address after each final record makes the next KitchenScale advertisement
        // identify the device again and rebuild the measurer.
        deviceAddress = "";
        if (session != null) {
            session.notifyMeasureData(weightRecord);
        }
    }

    @Override
    public void onMeasureDataList(List<WeightRecord> weightRecords) {
        if (session != null) {
            session.notifyMeasureDataList(weightRecords);
        }
    }

    @Override
    public void updateState(int state) {
        if (session != null) {
            session.notifyState(state);
        }
    }
    @Override
    public void onStart() {
        // On the first onStart after a start or reset, the session hears state 5 and then state 1;
        // later calls only keep connected true.
        if (!connected) {
            if (session != null) {
                updateState(5);
                session.notifyState(1);
            }
        }
        connected = true;
    }
    @Override
    public void onStop() {
        // Drops a stop task queued by the receiver before stopping now, so the queued task does
        // not run stopScan a second time later.
        handler.removeCallbacks(stopScanTask);
        stopScan();
    }

    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            // 回调停止扫描测量
            stopScan();
        }
    };
    /**
     * 通过本地广播发送秤的测量数据
     */
    @Override
    public void sendScaleData(boolean isWeightPeel, boolean isWeightNegative, boolean isWeightOverload, double weight, int scaleVersion, boolean isFinish, ScanResult scanResult) {
        // isFinish is sent under the EXTRA_IS_STEADY key, and the address is whatever
        // deviceAddress holds now, which is empty once onMeasureData has run.
        Intent intent = new Intent("com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA");
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", deviceAddress);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL", isWeightPeel);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE", isWeightNegative);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD", isWeightOverload);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_WEIGHT", weight);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCALE_VERSION", scaleVersion);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_IS_STEADY", isFinish);
        intent.putExtra("com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA", scanResult);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void stopScan() {
        // Order matters: state 0 is reported while the session still exists, then session,
        // measurer and handler are dropped, the receiver is unregistered and the shared instance
        // is cleared so a later getInstance registers a new receiver.
        connected = false;
        BleScanService.stopScan(context);
        if (session != null) {
            updateState(0);
        }
        if (session != null) {
            session = null;
        }
        if (measurer != null) {
            measurer = null;
        }
        if (handler != null) {
            handler = null;
        }
        // Any exception from unregistering is printed and swallowed, so teardown still reaches the
        // instance reset.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        instance = null;
    }

    public void startScan(boolean useFoodMode) {
        this.useFoodMode = useFoodMode;
        // The session starts with the current deviceAddress, which is null before any device has
        // been matched and empty after a completed measurement.
        session = new FoodScaleSession(deviceAddress, context);
        // The BLE scan begins 500 ms later on the main looper, using the same scan id the receiver
        // checks for in the start and stop actions.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BleScanService.startScan(context, "FOODFIT_BROADCAST_SCAN_ID");
            }
        }, 500);
    }
    @Override
    public void onPointData(double weight, double resistance) {
        if (session != null) {
            session.notifyMeasureValues(weight, resistance);
        }
    }
}
