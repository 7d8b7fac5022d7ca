package com.selviLix.android.ble.callback;

/**
 * End of a charging-log sync: success, and which sync finished or is still in progress
 * (BoltBleManager's CHARGING_*_SYNC_* constants).
 */
public interface ChargingSyncCallback {
    void onSyncComplete(boolean successful, String message);
}
