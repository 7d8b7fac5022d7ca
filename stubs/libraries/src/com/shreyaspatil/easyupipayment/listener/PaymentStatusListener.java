/*
 * Stand-in for EasyUpiPayment (2.x, com.shreyaspatil): see EasyUpiPayment.
 */
package com.shreyaspatil.easyupipayment.listener;

import com.shreyaspatil.easyupipayment.model.TransactionDetails;

public interface PaymentStatusListener {
    void onTransactionCompleted(TransactionDetails transactionDetails);

    void onTransactionCancelled();
}
