/*
 * Fetches the adapter through the BluetoothManager system service. isBluetoothEnabled folds a
 * missing manager or adapter into false, so callers that check it first never see a null adapter.
 */
package sdk.core.ble.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BleUtils {

    /**
     * The BluetoothManager's adapter, or null when the phone has no Bluetooth.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        return adapter != null && adapter.isEnabled();
    }
}
