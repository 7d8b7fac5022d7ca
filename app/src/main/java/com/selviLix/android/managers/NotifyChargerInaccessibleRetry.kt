/*
 * Sends the same fixed charger-access error as NotifyChargerInaccessible to the manager's
 * callback, or returns null when none is set.
 */
package com.selviLix.android.managers

import kotlinx.coroutines.CoroutineScope

final class NotifyChargerInaccessibleRetry internal constructor(
    private val manager: BoltManager
) {
    suspend fun runSuspend(scope: CoroutineScope): Unit? = manager.callback?.onError("Unable to access charger")
}
