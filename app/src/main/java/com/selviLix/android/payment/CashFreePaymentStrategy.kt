/*
 * Pays through Cash Free. It checks that the user has a phone number and email and that booking
 * data exists, then builds the gateway parameters. It hands them to ChoosePaymentTypeActivity
 * along with the booking's cftoken and the booking serialized as JSON. If a check fails, it
 * returns silently and starts no payment.
 */
package com.selviLix.android.payment

import android.app.Activity
import android.content.Intent
import androidx.core.os.bundleOf
import com.selviLix.android.BoltUser
import com.selviLix.android.R
import com.selviLix.android.data.BookingData
import com.selviLix.android.ui.activities.ChoosePaymentTypeActivity
import com.google.gson.Gson

class CashFreePaymentStrategy(
    var boltUser: BoltUser,
    val activity: Activity,
    val bookingData: BookingData?
) : PaymentStrategy {
    override fun pay(amount: Int) {
        val phoneNumber = boltUser.phoneNumber
        val email = boltUser.email

        if (phoneNumber == null || phoneNumber.isEmpty() || email == null || email.isEmpty()){
            return
        }

        if (bookingData == null) return

        val token = bookingData.booking.cftoken

        val params: MutableMap<String?, Any?> = HashMap()
        // Removes the first "+91" occurrence, so a number written as "+91" followed by ten digits
        // is sent as just the ten digits.
        val phone = boltUser.phoneNumber!!.replaceFirst("\\+91".toRegex(), "")
        params["appId"] = boltUser.context.getString(R.string.cf_app_id)
        params["orderId"] = bookingData.booking.id
        params["orderCurrency"] = "INR"
        // Sent as a float string, so an amount of 250 becomes "250.0".
        params["orderAmount"] = (1.0f * amount).toString()

        params["customerPhone"] = phone
        params["customerEmail"] = boltUser.email!!

        params["vendorSplit"] = bookingData.booking.vendorSplit
        val intent = Intent(boltUser.context, ChoosePaymentTypeActivity::class.java)
        intent.putExtras(
            bundleOf(
                "cf_params" to params,
                "cf_token" to token,
                "userId" to boltUser.userId,
                "appToken" to boltUser.apiToken,
                "prepaidBooking" to true,
                "bookingObjectArgKey" to Gson().toJson(bookingData)
            )
        )
        activity.startActivity(intent)
    }

}
