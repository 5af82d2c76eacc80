/*
 * Receives SimpleMeasurer's results: onStart for every packet that is not an off packet, onStop
 * for off packets, sendScaleData for live readings with isFinish set when steady, and records
 * singly or as a list.
 */
package lib.scale.core.measure.broadcast;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.model.WeightRecord;

import java.util.List;

public interface ScaleCallback {
    void onStart();

    void onStop();

    void sendScaleData(boolean isWeightPeel, boolean isWeightNegative, boolean isWeightOverload, double weight, int scaleVersion, boolean isFinish, ScanResult scanResult);

    void onMeasureData(WeightRecord weightRecord);

    void onMeasureDataList(List<WeightRecord> weightRecords);
}
