/*
 * An immutable reading of MAC, user id, weight and resistance. Being Serializable lets
 * FoodScaleSession put it, or a list of them, into an Intent extra.
 */
package com.dravanex.scale.model;

import java.io.Serializable;

/**
 * One finished reading of a scale for a user.
 */
public class WeightRecord implements Serializable {
    private final String mac;
    private final String userId;
    private final double weight;
    /**
     * Zero for records built by StandardDecoder.
     */
    private final double resistance;

    public WeightRecord(String mac, String userId, double weight, double resistance) {
        this.mac = mac;
        this.userId = userId;
        this.weight = weight;
        this.resistance = resistance;
    }

    public String getMac() {
        return mac;
    }

    public String getUserId() {
        return userId;
    }

    public double getWeight() {
        return weight;
    }

    public double getResistance() {
        return resistance;
    }
}
