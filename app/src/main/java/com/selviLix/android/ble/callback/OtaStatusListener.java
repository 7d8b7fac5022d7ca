/*
 * Receives an OTA update's start, progress, completion result and error text.
 */
package com.selviLix.android.ble.callback;

public interface OtaStatusListener {
    void onOtaStarted();
    void onOtaProgress(float progress);
    void onOtaComplete(boolean success);
    void onOtaError(String error);
}
