/*
 * Tells the manager's OTA callback that a download is in progress, or returns null when no OTA
 * callback is registered.
 */
package com.selviLix.android.managers

import kotlinx.coroutines.CoroutineScope

final class NotifyOtaDownloadInProgress internal constructor(
    private val manager: BoltManager
) {
    suspend fun runSuspend(scope: CoroutineScope): Unit? = manager.otaCallback?.onDownloadInProgress()
}
