/*
 * Picks a payment strategy from the booking's paymentType: "CASH_FREE_OLD" runs the Cash Free
 * strategy and "CUSTOM" the event-posting one. Any other value, including null, runs nothing.
 */
package com.selviLix.android.payment

import android.app.Activity
import com.selviLix.android.BoltUser
import com.selviLix.android.data.BookingData

abstract class PaymentManager {

    private fun runStrategy(paymentStrategy: PaymentStrategy, amount: Int) {
        paymentStrategy.pay(amount)
    }

    internal fun choosePaymentMethodAndPay(
        boltUser: BoltUser,
        amount: Int,
        activity: Activity,
        bookingData: BookingData
    ) {
        val paymentType = bookingData.booking.paymentType
        if (paymentType == "CASH_FREE_OLD"){
            runStrategy(CashFreePaymentStrategy(boltUser, activity,bookingData), amount)
        } else if (paymentType == "CUSTOM"){
            runStrategy(CustomPaymentStrategy(boltUser, activity, bookingData), amount)
        }
    }
}
