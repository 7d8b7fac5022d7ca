/*
 * Stand-in for EasyUpiPayment (2.x, com.shreyaspatil): see EasyUpiPayment.
 */
package com.shreyaspatil.easyupipayment.model;

public final class TransactionDetails {
    private final String transactionId, transactionRefId, amount;
    private final TransactionStatus transactionStatus;

    public TransactionDetails(String transactionId, String transactionRefId, String amount, TransactionStatus transactionStatus) {
        this.transactionId = transactionId;
        this.transactionRefId = transactionRefId;
        this.amount = amount;
        this.transactionStatus = transactionStatus;
    }

    public String getTransactionId() { return transactionId; }

    public TransactionStatus getTransactionStatus() { return transactionStatus; }

    @Override
    public String toString() {
        return "TransactionDetails{transactionId='" + transactionId + "', transactionRefId='" + transactionRefId
                + "', amount='" + amount + "', transactionStatus=" + transactionStatus + "}";
    }
}
