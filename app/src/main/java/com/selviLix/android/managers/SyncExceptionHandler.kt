/*
 * Reports any uncaught coroutine failure to the manager's callback as a fixed sync-failure
 * message.
 */
package com.selviLix.android.managers

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class SyncExceptionHandler(
    private val manager: BoltManager
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * Runs for uncaught exceptions in coroutines whose context holds this element, and it ignores
     * both the exception and the context.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        manager.callback?.onSyncFailed("Sync Booking data failed")
    }
}
