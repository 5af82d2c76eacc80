/*
 * Thin android.util.Log wrappers: logInfo and logDebug take the caller's tag, while logMessage
 * always uses the shared library tag.
 */
package sdk.core.ble.util;

import android.util.Log;

/**
 * Writes the library's messages to the Android log.
 */
public class LogUtils {
    private static final String TAG = "ScaleSdk";

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logMessage(String msg) {
        Log.d(TAG, msg);
    }
}
