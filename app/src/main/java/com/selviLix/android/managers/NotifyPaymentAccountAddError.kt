/*
 * Passes the exception's toString text, its class name plus any message, to the manager's error
 * callback, or returns null without one.
 */
package com.selviLix.android.managers

import kotlinx.coroutines.CoroutineScope

final class NotifyPaymentAccountAddError internal constructor(
    private val manager: BoltManager,
    private val exception: Exception
) {
    suspend fun runSuspend(scope: CoroutineScope): Unit? = manager.callback?.onError(exception.toString())
}
