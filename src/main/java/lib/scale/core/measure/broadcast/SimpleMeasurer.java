/*
 * Maps each scale packet straight onto ScaleCallback calls in a fixed precedence: the off flag
 * wins over everything, then the stored flag, then live data, which is followed by a record when
 * the steady flag is set. Because nothing is remembered, a scale that repeats one steady packet
 * produces one onStart, one sendScaleData and one onMeasureData per repeat.
 */
package lib.scale.core.measure.broadcast;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.model.FoodData;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.WeightRecord;

import lib.scale.core.measure.MeasureProcessor;
import lib.scale.core.util.ScanUtils;

import java.util.Collections;

/**
 * Measures with a kitchen scale. It keeps no state: every packet is handled on its own.
 */
public class SimpleMeasurer extends MeasureProcessor {
    private final ScaleCallback callback;
    private final ScaleInfo scaleInfo;
    private final FoodData foodData;

    public SimpleMeasurer(Context context, ScaleInfo scaleInfo, FoodData foodData, ScaleCallback callback) {
        this.scaleInfo = scaleInfo;
        this.foodData = foodData;
        this.callback = callback;
    }

    @Override
    public void parseBroadcastData(byte[] scanRecord, ScanResult scanResult) {
        byte[] data = ScanUtils.getScaleData(scanRecord);
        // A record without scale data produces no callback at all, not even onStart.
        if (data == null) {
            return;
        }
        if (ScanUtils.hasFlag(data, ScanUtils.FLAG_SCALE_OFF)) {
            callback.onStop();
            return;
        }
        callback.onStart();
        if (ScanUtils.hasFlag(data, ScanUtils.FLAG_STORED)) {
            // A stored packet yields a one-record list and no live data, even if its steady flag
            // is also set.
            callback.onMeasureDataList(Collections.singletonList(buildRecord(data)));
            return;
        }
        boolean steady = ScanUtils.hasFlag(data, ScanUtils.FLAG_STEADY);
        // Live data goes out before the record, so the callback sees isFinish true just ahead of
        // onMeasureData for the same packet.
        sendLiveData(data, steady, scanResult);
        if (steady) {
            callback.onMeasureData(buildRecord(data));
        }
    }

    private WeightRecord buildRecord(byte[] data) {
        // MAC and user id are read at build time from the ScaleInfo and FoodData given to the
        // constructor, so changes made to those objects show up in later records.
        return new WeightRecord(scaleInfo.getMac(), foodData.getUserId(), ScanUtils.getWeight(data), ScanUtils.getResistance(data));
    }

    /**
     * Hands on a reading that is not a stored record.
     */
    protected void sendLiveData(byte[] data, boolean steady, ScanResult scanResult) {
        callback.sendScaleData(ScanUtils.hasFlag(data, ScanUtils.FLAG_PEEL),
                ScanUtils.hasFlag(data, ScanUtils.FLAG_NEGATIVE),
                ScanUtils.hasFlag(data, ScanUtils.FLAG_OVERLOAD),
                ScanUtils.getWeight(data), ScanUtils.getScaleVersion(data), steady, scanResult);
    }
}
