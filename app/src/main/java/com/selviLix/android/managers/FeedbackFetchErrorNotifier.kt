/*
 * Tells each booking-manager callback that feedback questions could not be fetched, using a
 * localized message, then logs the exception.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.R
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

internal class FeedbackFetchErrorNotifier(
    private val bookingManager: BookingManager,
    private val boltUser: BoltUser,
    private val exception: Exception
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        bookingManager.callbacks.forEach { callbacks ->
            callbacks.onError(boltUser.context.getString(R.string.failed_to_fetch_questions))
        }
        // Reached only if no callback throws.
        Timber.e(exception)
    }
}
