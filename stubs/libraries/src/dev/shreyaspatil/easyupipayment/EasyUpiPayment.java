/*
 * Stand-in for EasyUpiPayment (3.x, dev.shreyaspatil; served by no registry): a UPI payment is not rebuilt.
 * startPayment answers the listener with a FAILURE transaction (unpaid) unless a test has set
 * answerPaid, then SUCCESS. The builder refuses a payment without payee VPA, name or amount.
 */
package dev.shreyaspatil.easyupipayment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import dev.shreyaspatil.easyupipayment.listener.PaymentStatusListener;
import dev.shreyaspatil.easyupipayment.model.PaymentApp;
import dev.shreyaspatil.easyupipayment.model.TransactionDetails;
import dev.shreyaspatil.easyupipayment.model.TransactionStatus;

public final class EasyUpiPayment {
    /** Set by tests only: the next payments answer paid. */
    public static volatile boolean answerPaid;

    private final String transactionId, transactionRefId, amount;
    private PaymentStatusListener paymentStatusListener;

    private EasyUpiPayment(Builder builder) {
        transactionId = builder.transactionId;
        transactionRefId = builder.transactionRefId;
        amount = builder.amount;
    }

    public PaymentStatusListener getPaymentStatusListener() {
        return paymentStatusListener;
    }

    public void setPaymentStatusListener(PaymentStatusListener listener) {
        paymentStatusListener = listener;
    }

    public void startPayment() {
        TransactionDetails details = new TransactionDetails(transactionId, transactionRefId, amount,
                answerPaid ? TransactionStatus.SUCCESS : TransactionStatus.FAILURE);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paymentStatusListener != null) paymentStatusListener.onTransactionCompleted(details);
        });
    }

    public static final class Builder {
        private PaymentApp app = PaymentApp.ALL;
        private String payeeVpa, payeeName, transactionId, transactionRefId, description, amount;

        public Builder(Activity activity) { }

        public Builder with(PaymentApp app) { this.app = app; return this; }

        public Builder setPayeeVpa(String vpa) { payeeVpa = vpa; return this; }

        public Builder setPayeeName(String name) { payeeName = name; return this; }

        public Builder setTransactionId(String id) { transactionId = id; return this; }

        public Builder setTransactionRefId(String id) { transactionRefId = id; return this; }

        public Builder setDescription(String text) { description = text; return this; }

        public Builder setAmount(String amount) { this.amount = amount; return this; }

        public EasyUpiPayment build() {
            if (payeeVpa == null || !payeeVpa.contains("@")) throw new IllegalStateException("Payee VPA address should be valid");
            if (payeeName == null || payeeName.trim().isEmpty()) throw new IllegalStateException("Payee name can't be empty");
            if (amount == null || !amount.matches("\\d+(\\.\\d+)?")) throw new IllegalStateException("Amount should be a number");
            return new EasyUpiPayment(this);
        }
    }
}
