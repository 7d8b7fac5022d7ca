/*
 * Settles a payment without any charge by posting a success event with the booking's transaction
 * id to the default EventBus; the amount is ignored.
 */
package com.selviLix.android.payment

import android.app.Activity
import com.selviLix.android.BoltUser
import com.selviLix.android.data.BookingData
import com.selviLix.android.eventbus.EventMessage
import org.greenrobot.eventbus.EventBus

class CustomPaymentStrategy(
    var boltUser: BoltUser,
    val activity: Activity,
    val bookingData: BookingData
) : PaymentStrategy {
    override fun pay(amount: Int) {
        val id = bookingData.booking.transactionId
        EventBus.getDefault().post(
            EventMessage("Transaction successful", id)
        )
    }

}
