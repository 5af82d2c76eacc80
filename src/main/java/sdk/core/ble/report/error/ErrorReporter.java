/*
 * Logs the code at error level under its own tag. The context parameter is not read.
 */
package sdk.core.ble.report.error;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the error report service, which is not part of this library: it writes the code
 * to the log.
 */
public class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    public static void report(Context context, int code) {
        Log.e(TAG, "error " + code);
    }
}
