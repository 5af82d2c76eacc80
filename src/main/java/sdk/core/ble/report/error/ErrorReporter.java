package sdk.core.ble.report.error;

import android.content.Context;
import android.util.Log;

/**
 * Records an error code. There is no report server, so the code goes to the log.
 */
public class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    public static void report(Context context, int code) {
        Log.e(TAG, "error " + code);
    }
}
