/*
 * Logs a debug line and then asks the manager to start BLE discovery for the given user.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

final class StartBleDiscoveryNotice internal constructor(
    private val manager: BoltManager,
    private val boltUser: BoltUser
) {
    /**
     * Unlike the notify classes, this returns Unit and involves no callback, and the scope is not
     * used.
     */
    suspend fun runSuspend(scope: CoroutineScope) {
        Timber.d("startBleDiscoveryService")
        manager.startBleDiscovery(boltUser)
    }
}
