/*
 * Announces the end of the current booking on the default EventBus, with the booking serialised to
 * JSON by Gson, then asks the activity to disconnect.
 */
package com.selviLix.android.ui.activities

import com.selviLix.android.eventbus.EventMessage
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import org.greenrobot.eventbus.EventBus

class PostBookingEndedEvent (
    private val activity: ChargerControlActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // emit booking ended event
        EventBus.getDefault().post(EventMessage("Booking Ended Successfully", Gson().toJson(activity.bookingObj)))

        // finish the booking
        activity.onDisconnectRequested()
    }
}
