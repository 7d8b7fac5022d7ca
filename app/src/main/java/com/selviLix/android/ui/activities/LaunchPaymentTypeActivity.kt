package com.selviLix.android.ui.activities

import android.content.Intent
import androidx.core.os.bundleOf
import com.selviLix.android.utilities.getUserFromPrefs
import com.google.gson.Gson

/** Opens the payment-type chooser with the current booking. */
internal fun launchPaymentTypeActivity(activity: ChargerControlActivity) {
    val paymentIntent = Intent(activity, ChoosePaymentTypeActivity::class.java)
    // getUserFromPrefs(activity)!! throws if no user is stored. The booking travels as Gson JSON, so the
    // receiver must parse it back.
    paymentIntent.putExtras(
        bundleOf(
            "userId" to getUserFromPrefs(activity)!!.id,
            "appToken" to activity.apiToken,
            "prepaidBooking" to false,
            "bookingObjectArgKey" to Gson().toJson(activity.bookingObj),
            "KeyEnergyConsumed" to activity.energyConsumed.toDouble()
        )
    )
    activity.startActivity(paymentIntent)
}
