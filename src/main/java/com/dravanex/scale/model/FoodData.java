/*
 * Holds the user id that SimpleMeasurer and BroadcastDecoder copy into every WeightRecord.
 */
package com.dravanex.scale.model;

/**
 * The user that readings belong to.
 */
public class FoodData {
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
