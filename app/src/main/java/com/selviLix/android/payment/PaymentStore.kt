/*
 * Process-wide singleton holding two String-keyed mutable maps of payment results.
 */
package com.selviLix.android.payment

import dev.shreyaspatil.easyupipayment.model.TransactionDetails

internal object PaymentStore {
    val transactionDetailsMap = HashMap<String, TransactionDetails>()
    val cashFreeResponseMap = HashMap<String, String>()
}
