/*
 * Keeps at most one platform LE scan alive for the process. requestScan first stops whatever is
 * running, then starts a new scan with a fresh callback and records its id and callback in two
 * static fields. stopScanner reads and clears those fields, and stopScan, cancelScan and
 * requestScan all go through it, so the id and callback are set and cleared together. Each scan
 * result is wrapped in the package's Parcelable ScanResult before it is broadcast.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import sdk.core.ble.util.BleUtils;
import sdk.core.ble.util.LogUtils;

/**
 * Runs one BLE scan at a time, named by a scan id; starting one stops the one running. It tells
 * the app through local broadcasts: "action_start_scan" and "action_stop_scan" with
 * "extra_scan_id", "action_scan_fail" with "extra_scan_fail_type", and "action_device_appear"
 * with "extra_device_appear" for every scan result.
 */
public class BleScanService {
    private static final String TAG = "BleScanService";
    /**
     * The fail type sent when Bluetooth is off or has no LE scanner; otherwise the fail type is
     * the ScanCallback error code.
     */
    public static final int SCAN_FAIL_BLUETOOTH_OFF = -1;

    /**
     * Id of the scan now running, or null when none runs. cancelScan compares against it, and
     * stopScanner takes null to mean nothing needs stopping.
     */
    private static String runningScanId;
    /**
     * The exact callback object passed to startScan. The platform scanner stops a scan by that
     * same instance, so it is kept until stopScanner hands it to stopScan.
     */
    private static ScanCallback runningCallback;

    public static void startScan(Context context, String scanId) {
        requestScan(context, scanId, false);
    }

    /**
     * A silent scan uses low power, any other low latency.
     */
    public static void requestScan(Context context, String scanId, boolean isSilent) {
        // The callback below outlives this call, so it keeps the application context rather than
        // the caller's.
        final Context appContext = context.getApplicationContext();
        // A new request under the running id replaces that scan without a stop broadcast.
        String stoppedId = stopScanner(appContext);
        // Example: with "a" running, requestScan for "b" broadcasts a stop for "a" and then a
        // start for "b", while requestScan for "a" sends only the new start.
        if (stoppedId != null && !stoppedId.equals(scanId)) {
            sendScanId(appContext, "action_stop_scan", stoppedId);
        }

        BluetoothLeScanner scanner = getScanner(appContext);
        // The old scan is already stopped at this point, so a failure here leaves no scan running
        // and both fields null.
        if (scanner == null) {
            LogUtils.logInfo(TAG, "requestScan: Bluetooth is off");
            sendScanFail(appContext, SCAN_FAIL_BLUETOOTH_OFF);
            return;
        }

        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(isSilent ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // Both fields are set before startScan, so onScanFailed, whenever it comes, finds this
        // callback in runningCallback and can clear them.
        runningScanId = scanId;
        runningCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                Intent intent = new Intent("action_device_appear");
                intent.putExtra("extra_device_appear", new ScanResult(result));
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }

            @Override
            public void onScanFailed(int errorCode) {
                LogUtils.logInfo(TAG, "onScanFailed: " + errorCode);
                // Only the callback still registered clears the fields. A failure from a scan that
                // requestScan has already replaced leaves the newer scan's id and callback alone.
                if (runningCallback == this) {
                    runningScanId = null;
                    runningCallback = null;
                }
                sendScanFail(appContext, errorCode);
            }
        };
        // A null filter list asks for every advertisement, so every device seen becomes an
        // action_device_appear broadcast.
        scanner.startScan(null, settings, runningCallback);
        // The start broadcast goes out as soon as startScan returns. A later onScanFailed follows
        // it with a fail broadcast but sends no stop.
        sendScanId(appContext, "action_start_scan", scanId);
    }

    /**
     * Stops the running scan only when it has this id.
     */
    public static void cancelScan(Context context, String scanId) {
        // scanId must not be null. When nothing runs, runningScanId is null and the call does
        // nothing.
        if (scanId.equals(runningScanId)) {
            stopScan(context);
        }
    }

    public static void stopScan(Context context) {
        // A stop broadcast goes out only when a scan was actually running.
        String scanId = stopScanner(context);
        if (scanId != null) {
            sendScanId(context, "action_stop_scan", scanId);
        }
    }

    /**
     * Stops the running scan, if any, and returns its id.
     */
    private static String stopScanner(Context context) {
        String scanId = runningScanId;
        if (scanId != null) {
            BluetoothLeScanner scanner = getScanner(context);
            // With Bluetooth off there is no scanner to call, yet the fields are still cleared and
            // the id returned, so callers still broadcast the stop.
            if (scanner != null) {
                scanner.stopScan(runningCallback);
            }
            runningScanId = null;
            runningCallback = null;
        }
        return scanId;
    }

    private static BluetoothLeScanner getScanner(Context context) {
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        // A missing adapter counts as disabled, so adapter is only dereferenced when it exists,
        // and the result is null whenever Bluetooth is off.
        return BleUtils.isBluetoothEnabled(context) ? adapter.getBluetoothLeScanner() : null;
    }

    private static void sendScanId(Context context, String action, String scanId) {
        Intent intent = new Intent(action);
        intent.putExtra("extra_scan_id", scanId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static void sendScanFail(Context context, int failType) {
        Intent intent = new Intent("action_scan_fail");
        intent.putExtra("extra_scan_fail_type", failType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
