/*
 * Tells each booking-manager callback that charger details could not be loaded, using a localized
 * string, then logs the exception.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.R
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

internal class ChargerDetailsErrorNotifier(
    private val bookingManager: BookingManager,
    private val boltUser: BoltUser,
    private val exception: Exception
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        bookingManager.callbacks.forEach {
            callbacks -> callbacks.onError(
            boltUser.context.getString(R.string.unable_to_get_charger_details)
        ) }
        // Logging runs only after every callback returns, so a callback that throws leaves the
        // exception unlogged.
        Timber.e(exception)
    }
}
