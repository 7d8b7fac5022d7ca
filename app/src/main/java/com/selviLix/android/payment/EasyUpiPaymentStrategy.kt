/*
 * Collects a UPI payment for a charger through the EasyUpiPayment library, opening a UPI app
 * chosen from those installed on the device. Payee details and transaction IDs are fixed when the
 * object is built. pay then builds the request, registers this object as the listener and starts
 * it. A successful result is stored in PaymentStore under the charger's id.
 */
package com.selviLix.android.payment

import android.app.Activity
import com.selviLix.android.BoltUser
import com.selviLix.android.data.Charger
import com.selviLix.android.utilities.AppUtils
import dev.shreyaspatil.easyupipayment.EasyUpiPayment
import dev.shreyaspatil.easyupipayment.listener.PaymentStatusListener
import dev.shreyaspatil.easyupipayment.model.PaymentApp
import dev.shreyaspatil.easyupipayment.model.TransactionDetails
import dev.shreyaspatil.easyupipayment.model.TransactionStatus

class EasyUpiPaymentStrategy(var chargerToPay: Charger, var boltUser: BoltUser,val activity: Activity): PaymentStrategy,
    PaymentStatusListener
{

    var payeeVpa: String? = chargerToPay.upi
    var payeeName: String? = chargerToPay.contactName
    // Both IDs come from the clock at construction, so every pay call on one instance reuses them.
    var transactionId: String = "revos-txid-" + System.currentTimeMillis()
    var transactionRefId: String = "revos-reftxid-" + System.currentTimeMillis()
    var description: String = "BOLT booking payment"

    // Runs during construction, so the choice reflects the apps installed when the strategy is
    // created.
    var paymentApp = selectPaymentApp(boltUser)

    var mActivity: Activity = activity


    private fun buildPayment(amount: String): EasyUpiPayment {
        return EasyUpiPayment.Builder(mActivity)
            .with(paymentApp) // Use selected payment app
            .setPayeeVpa(payeeVpa.toString())
            .setPayeeName(payeeName.toString())
            .setTransactionId(transactionId) // Payment Transaction ID
            .setTransactionRefId(transactionRefId) // Payment Transaction Ref ID
            .setDescription(description) // "BOLT booking payment"
            .setAmount(amount)
            .build()
    }

    private fun selectPaymentApp(boltUser: BoltUser): PaymentApp {
        // Google Pay wins when both apps are present, and ALL is used when neither is found.
        return when {
            AppUtils.isPackageInstalled("com.google.android.apps.nbu.paisa.user", boltUser.context) -> PaymentApp.GOOGLE_PAY
            AppUtils.isPackageInstalled("com.phonepe.app", boltUser.context) -> PaymentApp.PHONE_PE
            else -> PaymentApp.ALL
        }
    }


    override fun pay(amount: Int) {
        // The integer is turned into a decimal string, so 150 becomes "150.0".
        val payment = buildPayment((amount*1.0f).toString())
        // Set before startPayment so the outcome reaches this object's callbacks.
        payment.paymentStatusListener = this
        payment.startPayment()
    }


    override fun onTransactionCompleted(transactionDetails: TransactionDetails) {
        when (transactionDetails.transactionStatus) {
            TransactionStatus.SUCCESS -> {
                // Payment success
                PaymentStore.transactionDetailsMap[chargerToPay.id] = transactionDetails
                val map = mutableMapOf<String, String>()
                map["transactionId"] = transactionDetails.transactionId!!

            }
            else -> {return}
        }
    }

    // Cancellation records nothing in PaymentStore.
    override fun onTransactionCancelled() {}

}
