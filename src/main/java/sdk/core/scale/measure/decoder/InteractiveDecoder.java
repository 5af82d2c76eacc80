/*
 * Wraps BroadcastDecoder.decodeData with a one-way gate opened by the first packet carrying the
 * confirmed flag. After that, every packet is passed on with an onStart in front.
 */
package sdk.core.scale.measure.decoder;

import android.content.Context;

import com.dravanex.scale.model.FoodData;
import com.dravanex.scale.model.ScaleInfo;

import lib.scale.core.util.ScanUtils;
import sdk.core.scale.measure.BroadcastDecoder;
import sdk.core.scale.measure.MeasureStateCallback;

/**
 * Device type 124: the user confirms on the scale first. Until a packet carries the confirmed
 * flag only state 5 is reported; from then on it starts the measurement itself and decodes.
 */
public class InteractiveDecoder extends BroadcastDecoder {
    private final MeasureStateCallback stateCallback;
    /**
     * Never reset, so one decoder stays confirmed for its whole life.
     */
    private boolean confirmed;

    public InteractiveDecoder(Context context, ScaleInfo scaleInfo, FoodData userData, ScaleCallback callback, MeasureStateCallback stateCallback) {
        super(context, scaleInfo, userData, callback);
        this.stateCallback = stateCallback;
    }

    @Override
    protected void decodeData(byte[] data) {
        if (!confirmed && !ScanUtils.hasFlag(data, ScanUtils.FLAG_CONFIRMED)) {
            stateCallback.onStateChanged(5);
            return;
        }
        confirmed = true;
        // onStart comes before every decoded packet, so an off packet after confirmation gives
        // onStart and then onStop.
        callback.onStart();
        super.decodeData(data);
    }
}
