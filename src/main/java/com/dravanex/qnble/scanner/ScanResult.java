/*
 * Carries one platform scan result through an Intent as a Parcelable: the parcel holds exactly the
 * platform result's own parcel form, which createFromParcel reads back and wraps again.
 */
package com.dravanex.qnble.scanner;

import android.bluetooth.le.ScanRecord;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One advertisement seen by BleScanService, as it is handed on in "action_device_appear".
 */
public class ScanResult implements Parcelable {
    private final android.bluetooth.le.ScanResult result;

    public ScanResult(android.bluetooth.le.ScanResult result) {
        this.result = result;
    }

    public String getDeviceMac() {
        // The MAC comes from the result's device, not from the scan record.
        return result.getDevice().getAddress();
    }

    /**
     * The device name in the scan record, or null when it has none.
     */
    public String getLocalName() {
        ScanRecord record = result.getScanRecord();
        return record == null ? null : record.getDeviceName();
    }

    public ScanRecord getScanRecord() {
        return result.getScanRecord();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nothing of its own is written, so the parcel form stays identical to the platform
        // result's and CREATOR can read it back with the platform CREATOR.
        result.writeToParcel(dest, flags);
    }

    public static final Creator<ScanResult> CREATOR = new Creator<ScanResult>() {
        @Override
        public ScanResult createFromParcel(Parcel in) {
            return new ScanResult(android.bluetooth.le.ScanResult.CREATOR.createFromParcel(in));
        }

        @Override
        public ScanResult[] newArray(int size) {
            return new ScanResult[size];
        }
    };
}
