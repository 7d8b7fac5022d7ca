/*
 * Stand-in for the Cashfree payment gateway SDK (com.cashfree.pg, served by no registry): a payment
 * service is not rebuilt. doPayment opens CFPaymentActivity for a result, which answers with
 * txStatus FAILED (unpaid) unless a test has set answerPaid, then SUCCESS.
 */
package com.cashfree.pg;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CFPaymentService {
    public static final int REQ_CODE = 9919;

    /** Set by tests only: the next payments answer paid. */
    public static volatile boolean answerPaid;

    private static final CFPaymentService instance = new CFPaymentService();

    public static CFPaymentService getCFPaymentServiceInstance() {
        return instance;
    }

    public void doPayment(Activity context, Map<String, String> params, String token, String stage) {
        Intent intent = new Intent(context, CFPaymentActivity.class);
        intent.putExtra(CFPaymentActivity.PARAMS, new HashMap<>(params));
        context.startActivityForResult(intent, REQ_CODE);
    }
}
