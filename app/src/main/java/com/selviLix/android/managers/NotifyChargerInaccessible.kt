/*
 * Sends a fixed charger-access error to the manager's callback, or returns null when no callback
 * is set.
 */
package com.selviLix.android.managers

import kotlinx.coroutines.CoroutineScope

final class NotifyChargerInaccessible internal constructor(
    private val manager: BoltManager
) {
    suspend fun runSuspend(scope: CoroutineScope): Unit? = manager.callback?.onError("Unable to access charger")
}
