/*
 * Replaces the activity's timeoutDialog with a new payment-status sheet. It is made non-cancelable
 * only after show() is called.
 */
package com.selviLix.android.ui.activities

import com.selviLix.android.R
import com.selviLix.android.ui.BottomSheetTimeoutDialog

/** Shows the non-cancelable payment status bottom sheet. */
internal fun showPaymentStatusDialog(activity: ChargerControlActivity) {
    activity.timeoutDialog = BottomSheetTimeoutDialog(activity)
    activity.timeoutDialog!!.setContentView(R.layout.fragment_payment_status_dialog)
    activity.timeoutDialog!!.show()
    activity.timeoutDialog!!.setCancelable(false)
}
