/*
 * Holds the scale's MAC, model id and device type. Measurers and decoders copy only the MAC into
 * each WeightRecord they build.
 */
package com.dravanex.scale.model;

/**
 * The scale being measured with.
 */
public class ScaleInfo {
    private String mac;
    private String modelId;
    private int deviceType;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }
}
