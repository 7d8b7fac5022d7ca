package com.selviLix.android.utilities.ble;

/**
 * End of a charging-log sync of the 002 BoltBleManager: success, and which sync finished or is
 * still in progress (its CHARGING_*_SYNC_* constants).
 */
public interface ChargingSyncCallback {
    void onSyncComplete(boolean isSuccessful, String message);
}
