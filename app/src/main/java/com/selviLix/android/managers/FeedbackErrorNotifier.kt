/*
 * Reports a feedback failure to every callback, then logs the full exception with Timber.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.R
import com.selviLix.android.exception.BoltException
import timber.log.Timber

internal class FeedbackErrorNotifier(
    private val manager: BookingManager,
    private val exception: BoltException,
    private val boltUser: BoltUser
) {
    suspend fun runSuspend() {
        // If the exception carries no message, the localized failed_to_add_feedback string is used
        // instead.
        val errorMessage = exception.message ?: boltUser.context.getString(R.string.failed_to_add_feedback)
        manager.callbacks.forEach {
            it.onError(errorMessage)
        }
        Timber.e(exception)
    }
}
