package com.selviLix.android.ui.activities

import com.selviLix.android.eventbus.EventMessage
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus

internal object BookingEndedNotifierSecond {
    fun runSuspend(activity: ChargerControlActivity) {
        // Subscribers get the booking serialized as JSON before the activity's onDisconnectRequested() call
        // runs.
        EventBus.getDefault().post(
            EventMessage(
                "Booking Ended Successfully",
                Gson().toJson(activity.bookingObj)
            )
        )
        activity.onDisconnectRequested()
    }
}
