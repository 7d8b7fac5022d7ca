package com.selviLix.android.utilities.ble;

/**
 * Told whether BoltBleManager could build and send its handshake to the charger.
 */
public interface HandshakeCallback {
    void onHandshakeCompleted(boolean isSuccessful);
}
