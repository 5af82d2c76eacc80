/*
 * Reads this phone's Bluetooth address from the default adapter, for callers that need the app MAC
 * of an advertised UUID.
 */
package sdk.core.scale.advertise;

import android.bluetooth.BluetoothAdapter;

public class AppMacUtils {

    /**
     * This phone's Bluetooth MAC, or null when it has no Bluetooth.
     */
    public static String getAppMac() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getAddress();
    }
}
