/*
 * Adds to the BLE manager callbacks a separate data-received hook for each of four
 * characteristics, each handed the raw Data payload.
 */
package com.selviLix.android.ble.callback;

import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.ble.data.Data;

public interface BoltBleManagerCallbacks extends BleManagerCallbacks {
    void onOtaCharacteristicDataReceived(Data data);
    void onCommandCharacteristicDataReceived(Data data);
    void onHouseKeepingCharacteristicDataReceived(Data data);
    void onChargerLogCharacteristicDataReceived(Data data);
}
