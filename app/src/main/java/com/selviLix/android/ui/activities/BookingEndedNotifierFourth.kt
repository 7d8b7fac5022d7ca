/*
 * Posts the activity's booking as JSON on the default EventBus under a fixed message, and then
 * asks the activity to disconnect.
 */
package com.selviLix.android.ui.activities

import com.selviLix.android.eventbus.EventMessage
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus

internal object BookingEndedNotifierFourth {
    fun runSuspend(activity: ChargerControlActivity) {
        EventBus.getDefault().post(
            EventMessage(
                "Booking Ended Successfully",
                Gson().toJson(activity.bookingObj)
            )
        )
        activity.onDisconnectRequested()
    }
}
