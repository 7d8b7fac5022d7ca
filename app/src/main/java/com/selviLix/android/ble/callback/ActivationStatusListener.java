/*
 * Callback that reports a single yes-or-no activation result.
 */
package com.selviLix.android.ble.callback;

public interface ActivationStatusListener {
    void result(boolean isActivated);
}
