package com.selviLix.android.ui.activities

import android.os.Handler
import android.os.Looper
import com.selviLix.android.R
import com.selviLix.android.eventbus.EventMessage
import com.selviLix.android.utilities.isOnline
import com.github.razir.progressbutton.hideProgress
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import org.greenrobot.eventbus.EventBus

class BookingEndFinisher (
    private val activity: ChargerControlActivity
) : suspend (CoroutineScope) -> Any {
    /**
     * The event is posted before the online check, so listeners hear of it offline too. Offline,
     * the button shows done and the activity closes after 1000 ms.
     */
    override suspend fun invoke(scope: CoroutineScope): Any {
        // emit booking ended event
        EventBus.getDefault().post(EventMessage("Booking Ended Successfully", Gson().toJson(activity.bookingObj)))

        // finish the booking only if we are online
        return if (isOnline(activity)) {
            // Returns whatever onDisconnectRequested yields.
            activity.onDisconnectRequested()
        } else {
            // update the UI
            activity.binding.endBooking.hideProgress(R.string.done)
            // wait for 1 second and close the activity
            Handler(Looper.getMainLooper()).postDelayed({
                // close the activity
                activity.finish()
            }, 1000)
        }
    }
}
