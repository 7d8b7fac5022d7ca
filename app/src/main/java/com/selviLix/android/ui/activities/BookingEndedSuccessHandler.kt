/*
 * Shows the timeout dialog's success state, waits, dismisses the dialog, posts the booking as JSON
 * on EventBus and then requests disconnect.
 */
package com.selviLix.android.ui.activities

import com.selviLix.android.eventbus.EventMessage
import com.google.gson.Gson
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.EventBus

internal object BookingEndedSuccessHandler {
    suspend fun runSuspend(activity: ChargerControlActivity) {
        activity.timeoutDialog!!.showSuccess()
        // Suspends only the coroutine for 1.5 seconds, so the success state stays visible without
        // blocking the thread.
        delay(1500)
        activity.timeoutDialog!!.dismiss()
        EventBus.getDefault().post(
            EventMessage(
                "Booking Ended Successfully",
                Gson().toJson(activity.bookingObj)
            )
        )
        activity.onDisconnectRequested()
    }
}
