package com.selviLix.android.ui.activities

import com.selviLix.android.eventbus.EventMessage
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus

internal object BookingEndedNotifierFirst {
    fun runSuspend(activity: ChargerControlActivity) {
        // The booking is posted as JSON before onDisconnectRequested() is called on the activity.
        EventBus.getDefault().post(
            EventMessage(
                "Booking Ended Successfully",
                Gson().toJson(activity.bookingObj)
            )
        )
        activity.onDisconnectRequested()
    }
}
