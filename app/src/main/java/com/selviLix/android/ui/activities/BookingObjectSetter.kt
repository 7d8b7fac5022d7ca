/*
 * Stores the booking given at construction on the activity each time it runs, replacing any
 * earlier booking object.
 */
package com.selviLix.android.ui.activities

import com.selviLix.android.data.BookingData
import kotlinx.coroutines.CoroutineScope

class BookingObjectSetter (
    private val activity: ChargerControlActivity,
    private val bookingObject: BookingData
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.bookingObj = bookingObject
    }
}
