/*
 * Base for the lib measurers: each advertisement arrives as raw scan record bytes, together with
 * the wrapped result they came from.
 */
package lib.scale.core.measure;

import com.dravanex.qnble.scanner.ScanResult;

/**
 * Turns one advertisement of the selected scale into the controller's callbacks.
 */
public abstract class MeasureProcessor {

    public abstract void parseBroadcastData(byte[] scanRecord, ScanResult scanResult);
}
