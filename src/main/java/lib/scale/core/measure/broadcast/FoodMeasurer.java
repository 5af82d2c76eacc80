/*
 * Extends SimpleMeasurer by rerouting only its live-data step. Stored, steady-record and off
 * handling stay in the parent's parseBroadcastData.
 */
package lib.scale.core.measure.broadcast;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.model.FoodData;
import com.dravanex.scale.model.ScaleInfo;

import lib.scale.core.measure.ScaleListener;
import lib.scale.core.util.ScanUtils;

/**
 * Device type 125, a kitchen scale that also weighs a person. In food mode it measures as
 * SimpleMeasurer; out of it a live reading that is not steady goes to the listener as a point,
 * with the resistance.
 */
public class FoodMeasurer extends SimpleMeasurer {
    private final boolean useFoodMode;
    private final ScaleListener listener;

    public FoodMeasurer(Context context, ScaleInfo scaleInfo, FoodData foodData, boolean useFoodMode, ScaleListener listener, ScaleCallback callback) {
        super(context, scaleInfo, foodData, callback);
        this.useFoodMode = useFoodMode;
        this.listener = listener;
    }

    @Override
    protected void sendLiveData(byte[] data, boolean steady, ScanResult scanResult) {
        // Example: with useFoodMode false, an unsteady packet weighing 52.3 goes only to
        // onPointData(52.3, resistance), and the callback gets no sendScaleData. A steady one
        // still reaches sendScaleData and then onMeasureData from the parent.
        if (useFoodMode || steady) {
            super.sendLiveData(data, steady, scanResult);
        } else {
            listener.onPointData(ScanUtils.getWeight(data), ScanUtils.getResistance(data));
        }
    }
}
