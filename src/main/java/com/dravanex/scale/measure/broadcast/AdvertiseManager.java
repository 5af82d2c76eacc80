/*
 * Runs one Bluetooth LE advertisement at a time for three payload kinds, each carrying a single
 * service UUID built by AdvertiseUuidUtils from a scale MAC and user fields. Each advertise method
 * first checks the adapter, the enabled state and the advertiser, then builds the UUID data. It
 * skips the restart when that data matches the last data of its kind, stops any running
 * advertisement and starts the new one. The advertising flag, forceRestart and the three last-data
 * fields are shared by all three modes, and stopAdvertise resets all of them. Start results arrive
 * later through one AdvertiseCallback that forwards them to the static status callback.
 */
package com.dravanex.scale.measure.broadcast;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import sdk.core.ble.util.BleUtils;
import sdk.core.ble.util.LogUtils;
import sdk.core.scale.advertise.AdvertiseUuidUtils;
import sdk.core.scale.advertise.AppMacUtils;
import sdk.core.scale.measure.AdvertiseStatusCallback;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AdvertiseManager {

    /**
     * One-shot override: when set, the next advertise call of any kind skips its duplicate check
     * and clears the flag; stopAdvertise also clears it.
     */
    private boolean forceRestart = false;
    private boolean advertising;//当前是否在发送广播包
    /**
     * Static and replaced on every getInstance call, so start results go to whichever status
     * callback was passed most recently, whoever made the advertise call.
     */
    private static AdvertiseStatusCallback callback;
    /**
     * Last data started in each mode, used to skip a restart when the same UUID is asked for
     * again. stopAdvertise and a failed start clear all three.
     */
    private AdvertiseData lastSimpleData;
    private AdvertiseData lastQs1Data;
    private AdvertiseData lastFoodietData;

    /**
     * Holder idiom: the JVM creates the single instance when getInstance first touches this class,
     * without explicit locking.
     */
    private static class SingletonHolder {
        private static AdvertiseManager instance = new AdvertiseManager();
    }

    private AdvertiseManager() {

    }

    /**
     * Stores the callback before returning the shared instance; it must be non-null by the time a
     * start result arrives, because advertiseCallback calls it without a check.
     */
    public static AdvertiseManager getInstance(AdvertiseStatusCallback c) {
        callback = c;
        return SingletonHolder.instance;
    }

    /**
     * 开启广播
     */
    public boolean advertise(Context context, String mac, String userId, int gender) {
        // Returns true when an advertisement was requested or an identical one is already running.
        // Returns false on a missing Bluetooth piece, a UUID build failure or any thrown
        // exception; true only means the request reached the stack, and the real outcome comes
        // later through advertiseCallback.
        try {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            if (adapter == null) {
                LogUtils.logInfo("QNAdvertiseManager", "advertise 发送广播时，蓝牙adapter为null");
                return false;
            }

            boolean enabled = BleUtils.isBluetoothEnabled(context);
            if (!enabled) {
                return false;
            }

            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                return false;
            }

            AdvertiseSettings settings = buildSettings();
            AdvertiseData advertiseData = buildEmptyData();
            AdvertiseData scanResponse = buildScanData(mac, userId, gender);

            if (scanResponse == null) {
                LogUtils.logInfo("QNAdvertiseManager", "advertise 发送广播时，构建扫描数据失败");
                return false;
            }

            // forceRestart beats the duplicate check once and is then cleared, so a second
            // identical call goes back to being skipped.
            if (forceRestart) {
                LogUtils.logInfo("QNAdvertiseManager", "advertise 发送广播时，强制重新启动广播");
                forceRestart = false;
            } else {
                // This mode compares the full UUID text of the previous and new data, unlike
                // advertiseQS1, which ignores the final 8 characters.
                if (lastSimpleData != null) {
                    ParcelUuid lastParcelUuid = lastSimpleData.getServiceUuids().get(0);
                    String lastUuidStr = lastParcelUuid.toString();

                    ParcelUuid newUuid = scanResponse.getServiceUuids().get(0);
                    String newUuidStr = newUuid.toString();

                    if (lastUuidStr.equals(newUuidStr)) {
                        LogUtils.logDebug("QNAdvertiseManager", "advertise 发送广播时，发送的重复广播数据，无需重新启动");
                        return true;
                    }
                }
            }

            // Stopping first keeps a single advertisement on the shared callback; stopAdvertise
            // also clears every last-data field, which is why lastSimpleData is assigned only
            // after this step.
            if (advertising) {
                stopAdvertise(context);
            }

            // Android takes settings, advertise data, scan response, callback in that order, so
            // the UUID-bearing data goes out in the advertising packet itself and the empty data
            // becomes the scan response.
            advertiser.startAdvertising(settings, scanResponse, advertiseData, advertiseCallback);
            lastSimpleData = scanResponse;//记录最后一次广播的uuid数据
            advertising = true;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 发送一对一广播
     */
    public boolean advertiseQS1(Context context, String mac, String modelId, int sex, boolean userIndex, boolean isTwoWay, int numBranchId) {
        // Same flow as advertise for the one-to-one payload; the app's own Bluetooth MAC is mixed
        // into the UUID, and userIndex, isTwoWay and numBranchId reach buildScanDataQS1 as numId,
        // showFat and mode.
        try {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            if (adapter == null) {
                LogUtils.logInfo("QNAdvertiseManager", "advertiseQS1 发送广播时，蓝牙adapter为null");
                return false;
            }

            boolean enabled = BleUtils.isBluetoothEnabled(context);
            if (!enabled) {
                LogUtils.logInfo("QNAdvertiseManager", "advertiseQS1 发送广播时，蓝牙已关闭");
                return false;
            }

            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                LogUtils.logInfo("QNAdvertiseManager", "advertiseQS1 advertiser为null");
                return false;
            }

            AdvertiseSettings settings = buildSettings();
            AdvertiseData advertiseData = buildEmptyData();
            AdvertiseData scanResponse = buildScanDataQS1(mac, modelId, sex, userIndex, isTwoWay, numBranchId);
            if (scanResponse == null) {
                LogUtils.logInfo("QNAdvertiseManager", "advertiseQS1 发送广播时，构建扫描数据失败");
                return false;
            }


            if (forceRestart) {
                LogUtils.logInfo("QNAdvertiseManager", "advertiseQS1 发送广播时，强制重新启动广播");
                forceRestart = false;
            } else {
                // Prefix comparison: a new UUID that differs from the last one only in its final 8
                // characters counts as a repeat, and the running advertisement is left unchanged.
                if (isSameUuid(lastQs1Data, scanResponse)) {
                    LogUtils.logDebug("QNAdvertiseManager", "advertiseQS1 发送广播时，发送的重复广播数据，无需重新启动");
                    return true;
                }
            }

            if (advertising) {
                stopAdvertise(context);
            }

            advertiser.startAdvertising(settings, scanResponse, advertiseData, advertiseCallback);
            LogUtils.logInfo("QNAdvertiseManager", "advertiseQS1 开启一对一广播发送");
            lastQs1Data = scanResponse;//记录最后一次广播的uuid数据
            advertising = true;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo("QNAdvertiseManager", "advertiseQS1 发送广播时失败，错误为：" + e.getMessage());
            return false;
        }
    }

    /**
     * Foodiet payload: same flow as advertise, with the app MAC folded into the UUID and a
     * full-string duplicate check against lastFoodietData.
     */
    public boolean advertiseFoodiet(Context context, String mac, String userIndex, int sex) {
        try {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            if (adapter == null) {
                LogUtils.logInfo("QNAdvertiseManager", "advertiseFoodiet 发送广播时，蓝牙adapter为null");
                return false;
            }

            boolean enabled = BleUtils.isBluetoothEnabled(context);
            if (!enabled) {
                LogUtils.logInfo("QNAdvertiseManager", "advertiseFoodiet 发送广播时，蓝牙已关闭");
                return false;
            }

            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                LogUtils.logInfo("QNAdvertiseManager", "advertiseFoodiet advertiser为null");
                return false;
            }

            AdvertiseSettings settings = buildSettings();
            AdvertiseData advertiseData = buildEmptyData();
            AdvertiseData scanResponse = buildScanDataFoodiet(mac, userIndex, sex);
            if (scanResponse == null) {
                LogUtils.logInfo("QNAdvertiseManager", "advertiseFoodiet 发送广播时，构建扫描数据失败");
                return false;
            }


            if (forceRestart) {
                LogUtils.logInfo("QNAdvertiseManager", "advertiseFoodiet 发送广播时，强制重新启动广播");
                forceRestart = false;
            } else {
                if (lastFoodietData != null) {
                    ParcelUuid lastParcelUuid = lastFoodietData.getServiceUuids().get(0);
                    String lastUuidStr = lastParcelUuid.toString();

                    ParcelUuid newUuid = scanResponse.getServiceUuids().get(0);
                    String newUuidStr = newUuid.toString();

                    if (lastUuidStr.equals(newUuidStr)) {
                        LogUtils.logDebug("QNAdvertiseManager", "advertiseFoodiet 发送广播时，发送的重复广播数据，无需重新启动");
                        return true;
                    }
                }
            }

            if (advertising) {
                stopAdvertise(context);
            }

            advertiser.startAdvertising(settings, scanResponse, advertiseData, advertiseCallback);
            LogUtils.logInfo("QNAdvertiseManager", "advertiseFoodiet 开启一对一广播发送");
            lastFoodietData = scanResponse;//记录最后一次广播的uuid数据
            advertising = true;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo("QNAdvertiseManager", "advertiseFoodiet 发送广播时失败，错误为：" + e.getMessage());
            return false;
        }
    }

    /**
     * Compares all but the last 8 characters of the first service UUID in each data. A UUID string
     * has 36 characters, so the first 28 are compared: 12345678-aaaa-bbbb-cccc-dddd11112222 and
     * 12345678-aaaa-bbbb-cccc-dddd99998888 count as the same. Returns false when either data or
     * its UUID list is null, as ad1 is before any QS1 start or after a stop.
     */
    private boolean isSameUuid(AdvertiseData ad1, AdvertiseData ad2) {
        if (ad1 != null && ad2 != null) {
            if (ad1.getServiceUuids() != null && ad2.getServiceUuids() != null) {
                ParcelUuid lastParcelUuid = ad1.getServiceUuids().get(0);
                String lastUuidStr = lastParcelUuid.toString();

                ParcelUuid newUuid = ad2.getServiceUuids().get(0);
                String newUuidStr = newUuid.toString();
                if (lastUuidStr.length() > 8 && newUuidStr.length() > 8) {
                    if (lastUuidStr.substring(0, lastUuidStr.length() - 8).equals(newUuidStr.substring(0, newUuidStr.length() - 8))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Set before an advertise call to make it restart even with unchanged data.
     */
    public void setForceRestart(boolean forceRestart) {
        this.forceRestart = forceRestart;
    }

    /**
     * 停止发送广播
     */
    public boolean stopAdvertise(Context context) {
        // Stops whichever advertisement uses the shared callback, then resets advertising,
        // forceRestart and every last-data field. When Bluetooth is missing or off it returns
        // false and leaves that state as it was.
        try {
            BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
            if (adapter == null) {
                LogUtils.logInfo("QNAdvertiseManager", "停止广播时，蓝牙adapter为null");
                return false;
            }

            boolean enabled = BleUtils.isBluetoothEnabled(context);
            if (!enabled) {
                LogUtils.logInfo("QNAdvertiseManager", "停止广播时，蓝牙未打开");
                return false;
            }
            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
            if (advertiser == null) {
                LogUtils.logInfo("QNAdvertiseManager", "停止广播时，advertiser为null");
                return false;
            }


            advertiser.stopAdvertising(advertiseCallback);
            LogUtils.logInfo("QNAdvertiseManager", "停止广播发送");

            advertising = false;
            forceRestart = false;
            lastQs1Data = null;
            lastFoodietData = null;
            lastSimpleData = null;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logInfo("QNAdvertiseManager", "停止广播时失败，错误为：" + e.getMessage());
            return false;
        }
    }

    /**
     * Shared by all three start paths and by stopAdvertise, since Android identifies an
     * advertisement by its callback object.
     */
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            // Clearing the last data lets the next request with the same UUID try again instead of
            // being skipped as a duplicate.
            lastSimpleData = null;
            lastQs1Data = null;
            lastFoodietData = null;
            callback.onAdvertiseFailure();
            LogUtils.logInfo("QNAdvertiseManager", "AdvertiseStatusCallback--onStartFailure:" + errorCode);
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            callback.onAdvertiseSuccess();
            LogUtils.logInfo("QNAdvertiseManager", "AdvertiseStatusCallback--onStartSuccess");
        }
    };

    /**
     * Used by all modes: non-connectable, so scanners can read the payload but not connect, and a
     * timeout of 0, so the advertisement runs until stopAdvertise is called.
     */
    private AdvertiseSettings buildSettings() {
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();

        // set advertise mode to low latency
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        // 3 = ADVERTISE_TX_POWER_HIGH
        settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        settingsBuilder.setConnectable(false);

        settingsBuilder.setTimeout(0);

        return settingsBuilder.build();
    }

    /**
     * Carries no name, power level or UUID; it is passed as the scan response.
     */
    private AdvertiseData buildEmptyData() {
        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        // 设备名称广播包
        dataBuilder.setIncludeDeviceName(false);
        dataBuilder.setIncludeTxPowerLevel(false);

        return dataBuilder.build();
    }

    /**
     * 构建扫描数据
     */
    private AdvertiseData buildScanData(String mac, String userId, int gender) {
        // A null UUID from AdvertiseUuidUtils makes this return null, and the caller then returns
        // false before touching the advertiser.
        UUID uuid = AdvertiseUuidUtils.buildUuid(mac, userId, gender);
        if (uuid == null) {
            LogUtils.logInfo("QNAdvertiseManager", "buildScanData失败，mac:" + mac + ";modelId:" + userId + ";unit:" + gender);
            return null;
        }

        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        // 设备名称广播包
        dataBuilder.setIncludeDeviceName(false);
        // Exactly one service UUID is added; the duplicate checks read it back with
        // getServiceUuids().get(0).
        dataBuilder.addServiceUuid(new ParcelUuid(uuid));
        dataBuilder.setIncludeTxPowerLevel(false);

        return dataBuilder.build();
    }

    /**
     * 构建一对一扫描数据
     */
    private AdvertiseData buildScanDataQS1(String mac, String modelId, int sex, boolean numId, boolean showFat, int mode) {
        // The local MAC is read again on every build, so the UUID follows whatever address
        // AppMacUtils reports at that moment.
        String appMac = AppMacUtils.getAppMac(); //获取app本机的蓝牙mac地址
        LogUtils.logMessage("appMac=" + appMac);
        UUID uuid = AdvertiseUuidUtils.buildQs1Uuid(mac, appMac, modelId, sex, numId, showFat, mode);
        if (uuid == null) {
            LogUtils.logDebug("QNAdvertiseManager", "buildScanDataQS1，mac:" + mac + ";modelId:" + modelId + ";unit:" + sex);
            return null;
        }

        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        // 设备名称广播包
        dataBuilder.setIncludeDeviceName(false);
        dataBuilder.addServiceUuid(new ParcelUuid(uuid));
        dataBuilder.setIncludeTxPowerLevel(false);

        return dataBuilder.build();
    }


    /**
     * Like buildScanDataQS1 but with only userId and gender, through buildFoodietUuid.
     */
    private AdvertiseData buildScanDataFoodiet(String mac, String userId, int gender) {
        String appMac = AppMacUtils.getAppMac(); //获取app本机的蓝牙mac地址
        LogUtils.logMessage("appMac=" + appMac);
        UUID uuid = AdvertiseUuidUtils.buildFoodietUuid(mac, appMac, userId, gender);
        if (uuid == null) {
            LogUtils.logDebug("QNAdvertiseManager", "buildScanDataFoodiet，mac:" + mac + ";modelId:" + userId + ";unit:" + gender);
            return null;
        }

        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
        // 设备名称广播包
        dataBuilder.setIncludeDeviceName(false);
        dataBuilder.addServiceUuid(new ParcelUuid(uuid));
        dataBuilder.setIncludeTxPowerLevel(false);

        return dataBuilder.build();
    }

}
