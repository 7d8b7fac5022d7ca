/*
 * Tells the manager's OTA callback that a download has finished, or returns null when no OTA
 * callback is registered.
 */
package com.selviLix.android.managers

import kotlinx.coroutines.CoroutineScope

final class NotifyOtaDownloadCompleted internal constructor(
    private val manager: BoltManager
) {
    suspend fun runSuspend(scope: CoroutineScope): Unit? = manager.otaCallback?.onDownCompleted()
}
