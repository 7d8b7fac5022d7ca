/*
 * Starts payment by handing the user, pending amount, activity and booking to the manager's
 * payment-method chooser.
 */
package com.selviLix.android.managers

import android.app.Activity
import com.selviLix.android.BoltUser
import com.selviLix.android.data.BookingData
import com.selviLix.android.payment.PaymentManager

internal class PaymentStarter(
    private val manager: BookingManager,
    private val boltUser: BoltUser,
    private val pendingAmount: Int,
    private val activity: Activity,
    private val initPaymentBookingObj: BookingData
) {
    /**
     * The cast only works when this BookingManager instance also implements PaymentManager.
     * Otherwise it throws ClassCastException.
     */
    suspend fun runSuspend() {
        (manager as PaymentManager).choosePaymentMethodAndPay(
            boltUser,
            pendingAmount,
            activity,
            initPaymentBookingObj
        )
    }
}
