/*
 * Assigns the supplied booking to the activity as a whole object each time it runs, so no fields
 * are merged.
 */
package com.selviLix.android.ui.activities

import com.selviLix.android.data.BookingData
import kotlinx.coroutines.CoroutineScope

class BookingObjectUpdater (
    private val activity: ChargerControlActivity,
    private val bookingObject: BookingData
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.bookingObj = bookingObject
    }
}
