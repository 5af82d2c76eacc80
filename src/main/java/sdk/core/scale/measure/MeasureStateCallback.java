/*
 * Receives numeric state events. InteractiveDecoder sends 5 while no confirmed packet has come.
 */
package sdk.core.scale.measure;

public interface MeasureStateCallback {
    void onStateChanged(int event);
}
