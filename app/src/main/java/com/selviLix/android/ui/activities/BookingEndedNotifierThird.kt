package com.selviLix.android.ui.activities

import com.selviLix.android.eventbus.EventMessage
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus

internal object BookingEndedNotifierThird {
    fun runSuspend(activity: ChargerControlActivity) {
        // The booking is posted as a JSON event first, and only then is onDisconnectRequested() invoked.
        EventBus.getDefault().post(
            EventMessage(
                "Booking Ended Successfully",
                Gson().toJson(activity.bookingObj)
            )
        )
        activity.onDisconnectRequested()
    }
}
