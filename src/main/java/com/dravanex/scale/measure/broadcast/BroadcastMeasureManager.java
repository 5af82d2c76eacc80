/*
 * Drives one measuring session with a broadcast-only scale. It asks BleScanService for a scan
 * under the id BROADCAST_SCAN_ID, gets scan events through a LocalBroadcastManager receiver, and
 * feeds each advertisement from the configured MAC to a decoder chosen by device type. Decoder
 * results come back through the ScaleCallback and MeasureStateCallback methods and reach a
 * FoodScaleSession only while scanning is true. A 5-second timer, restarted by every matching
 * packet, ends the session. stopMeasuring tears everything down and clears the static instance, so
 * after each stop startScan must be called on a fresh getInstance result.
 */
package com.dravanex.scale.measure.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.model.FoodData;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.WeightRecord;

import sdk.core.ble.report.error.ErrorReporter;
import sdk.core.ble.util.LogUtils;
import sdk.core.scale.measure.AdvertiseStatusCallback;
import sdk.core.scale.measure.BroadcastDecoder;
import sdk.core.scale.measure.MeasureStateCallback;
import sdk.core.scale.measure.decoder.ExtendedDecoder;
import sdk.core.scale.measure.decoder.InteractiveDecoder;
import sdk.core.scale.measure.decoder.ScaleCallback;
import sdk.core.scale.measure.decoder.StandardDecoder;
import sdk.core.scale.session.FoodScaleSession;

import java.util.List;

public class BroadcastMeasureManager implements ScaleCallback, MeasureStateCallback {
    private Context context;
    private String deviceMac;
    /**
     * False until the first matching packet calls onStart; it gates state events and measurement
     * forwarding.
     */
    private boolean scanning;
    private FoodScaleSession listener;
    private BroadcastDecoder decoder;
    private Handler handler;

    private ScaleInfo device;
    private final static String TAG = "BroadcastMeasureManager";

    private static BroadcastMeasureManager instance;

    /**
     * Not synchronized; after stopMeasuring has set instance back to null, it builds a new manager
     * with a new receiver registration.
     */
    public static BroadcastMeasureManager getInstance(Context context) {
        if (instance == null) {
            instance = new BroadcastMeasureManager(context);
        }
        return instance;
    }

    private BroadcastMeasureManager(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());

        IntentFilter filter = new IntentFilter();

        filter.addAction("action_start_scan");
        filter.addAction("action_stop_scan");
        filter.addAction("action_scan_fail");
        filter.addAction("action_device_appear");

        // The receiver is live from construction, so events for this scan id are handled even
        // before startScan, while device may still be null.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(scanReceiver, filter);
    }

    private AdvertiseStatusCallback advertiseCallback = new AdvertiseStatusCallback() {
        @Override
        public void onAdvertiseSuccess() {
            LogUtils.logInfo(TAG, "stopAdvertise:onStartSuccess");
        }

        @Override
        public void onAdvertiseFailure() {
            LogUtils.logInfo(TAG, "stopAdvertise:onStartFailure");
        }
    };

    /**
     * Fires when no matching packet has arrived for 5000 ms.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopMeasuring();
        }
    };

    /**
     * First unregisters and cancels the scan so no new packets arrive. Then it reports state 0,
     * handles the decoder, and finally drops the listener and the singleton. The unregister call
     * is wrapped in try, so a failure there does not stop the rest of the teardown.
     */
    private void stopMeasuring() {
        scanning = false;
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(scanReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopBleScan();
        handler.removeCallbacks(timeoutRunnable);

        if (listener != null) {
            listener.notifyState(0);
        }

        if (decoder != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Standard and interactive decoders (types 120, 121 and 124) get a short advertise
                // start and stop through pulseAdvertise; other decoders end without it.
                if (decoder instanceof StandardDecoder || decoder instanceof InteractiveDecoder) {
                    decoder = null;
                    pulseAdvertise();
                } else {
                    LogUtils.logInfo(TAG, "不是需要停止广播的广播秤");
                }
            }
            decoder = null;
        } else {
            LogUtils.logInfo(TAG, "mDecoder为null");
        }

        LogUtils.logInfo(TAG, "广播秤测量服务结束");

        if (listener != null) {
            listener = null;
        }

        instance = null;
    }

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (TextUtils.isEmpty(action)) {
                return;
            }

            switch (action) {
                case "action_start_scan": {
                    String scanId = intent.getStringExtra("extra_scan_id");
                    if (scanId == null) {
                        return;
                    }

                    if (!scanId.equals("BROADCAST_SCAN_ID")) {
                        return;
                    }

                    // Arms the timeout when the scan begins, so a scale that never shows up still
                    // ends the session after 5 seconds.
                    handler.postDelayed(timeoutRunnable, 5000);
                    break;
                }

                case "action_stop_scan": {
                    String scanId = intent.getStringExtra("extra_scan_id");
                    if (scanId == null) {
                        return;
                    }

                    if (!scanId.equals("BROADCAST_SCAN_ID")) {
                        return;
                    }

                    // A stop that arrives before any packet was seen is ignored here, and the
                    // pending timeout ends the session instead.
                    if (!scanning) {
                        return;
                    }

                    onStop();

                    break;
                }

                case "action_scan_fail": {
                    int failType = intent.getIntExtra("extra_scan_fail_type", 0);
                    // 0 is the default when the extra is missing, so only a real failure type ends
                    // the session.
                    if (failType == 0) {
                        return;
                    }

                    onScanFail("扫描广播秤失败", failType);

                    break;
                }

                case "action_device_appear": {
                    ScanResult scanResult = intent.getParcelableExtra("extra_device_appear");
                    if (scanResult == null) {
                        return;
                    }

                    // A packet that arrives before startScan has set a device is reported as error
                    // 1212 and ends the session.
                    if (device == null || TextUtils.isEmpty(device.getMac())) {
                        LogUtils.logInfo(TAG, "广播秤中的当前设备信息异常");
                        ErrorReporter.report(context, 1212);

                        stopMeasuring();

                        return;
                    }

                    // Packets from other devices seen by the shared scanner are dropped without
                    // touching the timer.
                    if (!scanResult.getDeviceMac().equals(device.getMac())) {
                        return;
                    }

                    byte[] scanRecord = scanResult.getScanRecord().getBytes();

                    if (scanRecord == null || scanRecord.length <= 0) {
                        return;
                    }

                    // Each matching packet moves the deadline 5 seconds forward; packets at 0 s
                    // and 3 s push the stop to 8 s.
                    handler.removeCallbacks(timeoutRunnable);
                    handler.postDelayed(timeoutRunnable, 5000);

                    // An unrecognised device type leaves no decoder, yet onStart below still runs.
                    if (decoder != null) {
                        decoder.decode(null, scanRecord);
                    }

                    // 类型为124的秤不在此处回调onStart
                    if (device.getDeviceType() != 124) {
                        onStart();
                    }

                    break;
                }
            }
        }
    };




    /**
     * Event 5 passes whenever a listener exists, because onStart sends it while scanning is still
     * false; every other event also needs an active scan.
     */
    @Override
    public void onStateChanged(int event) {
        if (event == 5) {
            if (listener == null) {
                return;
            }
        } else {
            if (!scanning) {
                return;
            }

            if (listener == null) {
                return;
            }
        }

        listener.notifyState(event);
    }

    @Override
    public void onStart() {
        // On the first packet the listener gets 5 and then 1; later calls only keep scanning true.
        if (!scanning) {
            if (listener != null) {
                onStateChanged(5);
                listener.notifyState(1);
            }
        }

        scanning = true;
    }

    private void stopBleScan() {
        BleScanService.cancelScan(context, "BROADCAST_SCAN_ID");
    }

    @Override
    public void onStop() {
        handler.removeCallbacks(timeoutRunnable);

        stopMeasuring();
    }

    public void onScanFail(String msg, int failCode) {
        if (listener != null) {
            listener.notifyFailure(msg, failCode);
        }

        stopMeasuring();
    }

    public void release() {
        stopMeasuring();
    }

    /**
     * Requests the scan, then creates or retargets the session and decoder. Types 120 and 121 get
     * StandardDecoder, 122 ExtendedDecoder and 124 InteractiveDecoder. An existing decoder is kept
     * and only given new scale and user data, so its class stays fixed until stopMeasuring clears
     * it, even if the device type changes.
     */
    public void startScan(ScaleInfo scaleInfo, FoodData userInfo, boolean isSilent) {
        this.device = scaleInfo;
        deviceMac = scaleInfo.getMac();

        BleScanService.requestScan(context, "BROADCAST_SCAN_ID", isSilent);

        if (listener == null) {
            listener = new FoodScaleSession(deviceMac, context);
        } else {
            listener.updateMac(deviceMac);
        }

        if (decoder == null) {
            if (scaleInfo.getDeviceType() == 121 || scaleInfo.getDeviceType() == 120) {
                decoder = new StandardDecoder(context, scaleInfo, userInfo,
                        this);
            } else if (scaleInfo.getDeviceType() == 122) {
                decoder = new ExtendedDecoder(context, scaleInfo, userInfo,
                        this);
            } else if (scaleInfo.getDeviceType() == 124) {
                decoder = new InteractiveDecoder(context, scaleInfo, userInfo,
                        this, this);
            }
        } else {
            decoder.setScaleInfo(scaleInfo);
            decoder.setUserData(userInfo);
        }
    }

    @Override
    public void onMeasureValues(double weight, double temp) {
        // Values are dropped until onStart has set scanning, and again once stopMeasuring clears
        // it.
        if (listener != null && scanning) {
            listener.notifyMeasureValues(weight, temp);
        }
    }

    @Override
    public void onMeasureData(WeightRecord data) {
        if (listener != null && scanning) {
            listener.notifyMeasureData(data);
        }
    }

    @Override
    public void onMeasureDataList(List<WeightRecord> list) {
        if (listener != null && scanning) {
            listener.notifyMeasureDataList(list);
        }
    }

    /**
     * Starts an advertisement with fixed arguments and stops it right away. stopAdvertise clears
     * lastSimpleData, so a repeated pulse is never skipped as a duplicate. Only the stop result is
     * returned.
     */
    private boolean pulseAdvertise() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean result = AdvertiseManager.getInstance(advertiseCallback).advertise(context, "00:00:00:00:00:00", "0000", 1);
            LogUtils.logInfo(TAG, "发送增强型广播:" + result);

            result = AdvertiseManager.getInstance(advertiseCallback).stopAdvertise(context);
            LogUtils.logInfo(TAG, "stopAdvertise:" + result);

            return result;
        } else {
            return false;
        }
    }
}
