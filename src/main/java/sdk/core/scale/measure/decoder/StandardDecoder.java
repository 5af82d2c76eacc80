/*
 * BroadcastDecoder whose getResistance always returns 0, so live values and records both report
 * zero resistance whatever bytes 7-8 of the packet hold.
 */
package sdk.core.scale.measure.decoder;

import android.content.Context;

import com.dravanex.scale.model.FoodData;
import com.dravanex.scale.model.ScaleInfo;

import sdk.core.scale.measure.BroadcastDecoder;

/**
 * Device types 120 and 121: weight only, so the resistance is reported as 0.
 */
public class StandardDecoder extends BroadcastDecoder {

    public StandardDecoder(Context context, ScaleInfo scaleInfo, FoodData userData, ScaleCallback callback) {
        super(context, scaleInfo, userData, callback);
    }

    @Override
    protected double getResistance(byte[] data) {
        return 0;
    }
}
