/*
 * Notifies completion first, then stops scanning and disconnects, even without a callback.
 */
package com.selviLix.android.managers

internal class SyncCompletedLambda(
    private val boltManager: BoltManager
) {
    suspend operator fun invoke() {
        boltManager.callback?.onSyncCompleted()
        boltManager.stopScanAndDisconnect()
    }
}
