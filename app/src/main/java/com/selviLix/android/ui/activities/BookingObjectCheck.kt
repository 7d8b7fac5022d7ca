/*
 * Returns true when the activity holds a booking object and false when that field is null.
 */
package com.selviLix.android.ui.activities

import kotlinx.coroutines.CoroutineScope

class BookingObjectCheck (
    private val activity: ChargerControlActivity
) : suspend (CoroutineScope) -> Boolean {
    override suspend operator fun invoke(scope: CoroutineScope): Boolean {
        return activity.bookingObj != null
    }
}
