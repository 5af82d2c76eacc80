/*
 * Exercises FoodScaleController, which turns a scale's advertisements into food data broadcasts or
 * body-weight values and records. Which of these it sends depends on the device type and on the
 * food-mode switch passed to startScan. Packets are injected with BleTestBase.advertise together
 * with a device name, and the resulting intents are read back by action. The last test checks that
 * each way of ending the scan sends state 0 and clears the shared instance.
 */
package com.dravanex.scale.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dravanex.qnble.scanner.BleScanService;
import com.dravanex.scale.measure.broadcast.FoodScaleController;
import com.dravanex.scale.model.WeightRecord;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class FoodScaleControllerTest extends BleTestBase {
    private static final String KITCHEN = "KitchenScale";
    /**
     * Bits of the flags byte. PEEL, NEGATIVE, OVERLOAD and STEADY each show up as their own
     * EXTRA_IS_ boolean in a food data broadcast.
     */
    private static final int LIVE = 0x00, STEADY = 0x01, PEEL = 0x02, NEGATIVE = 0x04, OVERLOAD = 0x08,
            STORED = 0x10, SCALE_OFF = 0x40;

    private FoodScaleController startScan(boolean useFoodMode) {
        FoodScaleController controller = FoodScaleController.getInstance(app);
        controller.startScan(useFoodMode);
        // Advances the main looper by 500 ms, which also runs anything the controller posted with
        // a delay up to that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return controller;
    }

    private boolean flag(Intent intent, String name) {
        // A flag missing from the intent reads as false, the same as a cleared flag.
        return intent.getBooleanExtra(PREFIX + "EXTRA_IS_" + name, false);
    }

    @Test
    public void kitchenScaleSendsFoodDataRecordsAndStoredRecords() {
        startScan(true);
        // Starting in food mode sends state 5 before any packet arrives.
        assertEquals(Arrays.asList(5), states());

        advertise(MAC, KITCHEN, 126, LIVE | PEEL, 1234, 0);
        advertise(MAC, KITCHEN, 126, NEGATIVE | OVERLOAD, 250, 0);
        advertise(MAC, KITCHEN, 126, STEADY, 1250, 0);
        advertise(OTHER_MAC, "Other", 126, STEADY, 999, 0);
        advertise(MAC, KITCHEN, 126, STORED, 800, 0);
        // Four packets from MAC and one from OTHER_MAC produce this state sequence and three food
        // data broadcasts, in the order checked below.
        assertEquals(Arrays.asList(5, 5, 5, 1, 5, 5, 5), states());

        List<Intent> data = receivedOf("BROADCAST_GET_FOOD_SCALE_DATA");
        assertEquals(3, data.size());
        Intent first = data.get(0);
        assertEquals(MAC, first.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS"));
        // Weight is in hundredths, so 1234 becomes 12.34.
        assertEquals(12.34, first.getDoubleExtra(PREFIX + "EXTRA_WEIGHT", 0), 0);
        // Type 126 reports scale version 3.
        assertEquals(3, first.getIntExtra(PREFIX + "EXTRA_SCALE_VERSION", 0));
        assertTrue(flag(first, "WEIGHT_PEEL"));
        assertFalse(flag(first, "WEIGHT_NEGATIVE") || flag(first, "WEIGHT_OVERLOAD") || flag(first, "STEADY"));
        Intent second = data.get(1);
        // NEGATIVE | OVERLOAD sets both booleans, and PEEL from the previous packet is no longer
        // set.
        assertTrue(flag(second, "WEIGHT_NEGATIVE") && flag(second, "WEIGHT_OVERLOAD"));
        assertFalse(flag(second, "WEIGHT_PEEL"));
        assertTrue(flag(data.get(2), "STEADY"));

        List<Intent> records = receivedOf("BROADCAST_MEASURE_DATA");
        assertEquals(1, records.size());
        // The steady 1250 produces a single record of 12.5, and the STORED 800 arrives as a list
        // holding 8.0.
        assertEquals(12.5, ((WeightRecord) records.get(0).getSerializableExtra(PREFIX + "EXTRA_WEIGHT_RECORD")).getWeight(), 0);
        List<?> stored = (List<?>) receivedOf("BROADCAST_MEASURE_DATA_LIST").get(0)
                .getSerializableExtra(PREFIX + "EXTRA_WEIGHT_RECORDS");
        assertEquals(8.0, ((WeightRecord) stored.get(0)).getWeight(), 0);
    }

    @Test
    public void foodScaleOutOfFoodModeWeighsAPerson() {
        // Out of food mode, a type 125 scale is handled as a body scale.
        startScan(false);
        advertise(MAC, KITCHEN, 125, LIVE, 6010, 500);
        advertise(MAC, KITCHEN, 125, STEADY, 6020, 510);
        List<Intent> values = receivedOf("BROADCAST_MEASURE_VALUES");
        assertEquals(1, values.size());
        // Unlike type 121 under BroadcastMeasureManager, the first live packet is reported here:
        // 6010 becomes 60.1 and its resistance 500 is passed on unchanged.
        assertEquals(60.1, values.get(0).getDoubleExtra(PREFIX + "EXTRA_WEIGHT", 0), 0);
        assertEquals(500, values.get(0).getDoubleExtra(PREFIX + "EXTRA_RESISTANCE", 0), 0);
        // One food data broadcast is still sent outside food mode.
        assertEquals(1, receivedOf("BROADCAST_GET_FOOD_SCALE_DATA").size());
        WeightRecord record = (WeightRecord) receivedOf("BROADCAST_MEASURE_DATA").get(0)
                .getSerializableExtra(PREFIX + "EXTRA_WEIGHT_RECORD");
        // The record takes its resistance, 510, from the steady packet.
        assertEquals(510, record.getResistance(), 0);
    }

    @Test
    public void foodScaleInFoodModeSendsFoodData() {
        startScan(true);
        advertise(MAC, KITCHEN, 125, LIVE, 6010, 500);
        // In food mode the same live packet gives food data only, with no values broadcast.
        assertTrue(receivedOf("BROADCAST_MEASURE_VALUES").isEmpty());
        assertEquals(1, receivedOf("BROADCAST_GET_FOOD_SCALE_DATA").size());
    }

    @Test
    public void stopScanScaleOffAndScanStopEachEndTheController() {
        FoodScaleController controller = startScan(true);
        controller.stopScan();
        idle();
        // stopScan sends state 0 and drops the shared instance, so getInstance returns a new
        // controller.
        assertEquals(Arrays.asList(5, 0), states());
        assertNotSame(controller, FoodScaleController.getInstance(app));

        received.clear();
        controller = startScan(true);
        advertise(MAC, KITCHEN, 126, SCALE_OFF, 0, 0);
        // The SCALE_OFF packet adds one more state 5 before the final 0.
        assertEquals(Arrays.asList(5, 5, 0), states());
        assertNotSame(controller, FoodScaleController.getInstance(app));

        received.clear();
        controller = startScan(true);
        // Stopping through BleScanService directly ends the controller the same way.
        BleScanService.stopScan(app);
        idle();
        assertEquals(Arrays.asList(5, 0), states());
        assertNotSame(controller, FoodScaleController.getInstance(app));
    }
}
