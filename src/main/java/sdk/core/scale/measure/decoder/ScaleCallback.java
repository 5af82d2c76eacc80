/*
 * Receives BroadcastDecoder's events. The second argument of onMeasureValues is the resistance.
 */
package sdk.core.scale.measure.decoder;

import com.dravanex.scale.model.WeightRecord;

import java.util.List;

public interface ScaleCallback {
    void onStart();

    void onStop();

    void onMeasureValues(double weight, double temp);

    void onMeasureData(WeightRecord data);

    void onMeasureDataList(List<WeightRecord> list);
}
