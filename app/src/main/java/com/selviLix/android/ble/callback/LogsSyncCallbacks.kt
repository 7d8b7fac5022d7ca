/*
 * Listener for the results of four separate log syncs: summary, detail, event and power.
 */
package com.selviLix.android.ble.callback

interface LogsSyncCallbacks {
    /**
     * message is nullable, so implementations must handle null.
     */
    fun onSummarySyncComplete(successful: Boolean, message: String?)
    fun onDetailSyncComplete(successful: Boolean, message: String?)
    fun onEventSyncComplete(successful: Boolean, message: String?)
    fun onPowerSyncComplete(successful: Boolean, message: String?)
}
