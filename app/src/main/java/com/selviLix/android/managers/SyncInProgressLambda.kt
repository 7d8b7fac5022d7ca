/*
 * Reports sync in progress to any callback, then starts BLE discovery for the user; discovery runs
 * even without a callback.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser

internal class SyncInProgressLambda(
    private val boltManager: BoltManager,
    private val boltUser: BoltUser
) {
    suspend operator fun invoke() {
        val callback = boltManager.callback
        callback?.onSyncInProgress()
        boltManager.startBleDiscovery(boltUser)
    }
}
