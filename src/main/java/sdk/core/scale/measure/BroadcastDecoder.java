/*
 * Decodes scale packets while keeping one piece of state: whether the current steady reading has
 * been reported. decode extracts the data block and decodeData applies the flags. Subclasses
 * change the resistance through getResistance or wrap decodeData, as InteractiveDecoder does.
 * Unlike SimpleMeasurer, it never calls onStart itself.
 */
package sdk.core.scale.measure;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.model.FoodData;
import com.dravanex.scale.model.ScaleInfo;
import com.dravanex.scale.model.WeightRecord;

import lib.scale.core.util.ScanUtils;
import sdk.core.scale.measure.decoder.ScaleCallback;

import java.util.Collections;

/**
 * Turns a broadcast scale's packets into callbacks. A scale repeats each packet many times, so a
 * steady reading is reported once, until a packet that is not steady comes.
 */
public abstract class BroadcastDecoder {
    protected final ScaleCallback callback;
    /**
     * Settable, so the MAC and user id are those in place when a record is built, not those given
     * at construction.
     */
    private ScaleInfo scaleInfo;
    private FoodData userData;
    /**
     * Set when a steady record goes out and cleared only by an unsteady live packet; stored and
     * off packets leave it as it is. Example: unsteady, steady, steady, unsteady, steady gives two
     * onMeasureData calls.
     */
    private boolean steadyReported;

    protected BroadcastDecoder(Context context, ScaleInfo scaleInfo, FoodData userData, ScaleCallback callback) {
        this.scaleInfo = scaleInfo;
        this.userData = userData;
        this.callback = callback;
    }

    public void setScaleInfo(ScaleInfo scaleInfo) {
        this.scaleInfo = scaleInfo;
    }

    public void setUserData(FoodData userData) {
        this.userData = userData;
    }

    /**
     * Records without scale data are dropped.
     */
    public void decode(ScanResult scanResult, byte[] scanRecord) {
        byte[] data = ScanUtils.getScaleData(scanRecord);
        if (data != null) {
            decodeData(data);
        }
    }

    protected void decodeData(byte[] data) {
        // The off flag is checked first, so an off packet never yields a record.
        if (ScanUtils.hasFlag(data, ScanUtils.FLAG_SCALE_OFF)) {
            callback.onStop();
            return;
        }
        double weight = ScanUtils.getWeight(data);
        double resistance = getResistance(data);
        // A stored packet becomes a one-record list whatever its steady flag says.
        if (ScanUtils.hasFlag(data, ScanUtils.FLAG_STORED)) {
            callback.onMeasureDataList(Collections.singletonList(buildRecord(weight, resistance)));
        } else if (!ScanUtils.hasFlag(data, ScanUtils.FLAG_STEADY)) {
            steadyReported = false;
            callback.onMeasureValues(weight, resistance);
        } else if (!steadyReported) {
            steadyReported = true;
            callback.onMeasureData(buildRecord(weight, resistance));
        }
    }

    /**
     * The resistance this kind of scale reports; by default the packet's.
     */
    protected double getResistance(byte[] data) {
        return ScanUtils.getResistance(data);
    }

    private WeightRecord buildRecord(double weight, double resistance) {
        return new WeightRecord(scaleInfo.getMac(), userData.getUserId(), weight, resistance);
    }
}
