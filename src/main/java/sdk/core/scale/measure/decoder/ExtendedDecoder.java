/*
 * Adds nothing to BroadcastDecoder and keeps its deduplication and default getResistance, so
 * records and live values carry the packet's resistance from bytes 7-8.
 */
package sdk.core.scale.measure.decoder;

import android.content.Context;

import com.dravanex.scale.model.FoodData;
import com.dravanex.scale.model.ScaleInfo;

import sdk.core.scale.measure.BroadcastDecoder;

/**
 * Device type 122: weight and the packet's resistance.
 */
public class ExtendedDecoder extends BroadcastDecoder {

    public ExtendedDecoder(Context context, ScaleInfo scaleInfo, FoodData userData, ScaleCallback callback) {
        super(context, scaleInfo, userData, callback);
    }
}
