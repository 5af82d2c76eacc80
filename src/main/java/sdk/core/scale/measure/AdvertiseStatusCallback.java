/*
 * Told whether an advertisement start succeeded or failed.
 */
package sdk.core.scale.measure;

public interface AdvertiseStatusCallback {
    void onAdvertiseSuccess();

    void onAdvertiseFailure();
}
