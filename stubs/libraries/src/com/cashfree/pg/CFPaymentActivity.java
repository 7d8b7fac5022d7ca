/*
 * Stand-in for the Cashfree payment screen (see CFPaymentService): returns the order's result at
 * once, txStatus SUCCESS (with a referenceId) only when a test has set CFPaymentService.answerPaid.
 */
package com.cashfree.pg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

public class CFPaymentActivity extends Activity {
    static final String PARAMS = "cf_stub_params";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        @SuppressWarnings("unchecked")
        Map<String, String> params = (Map<String, String>) getIntent().getSerializableExtra(PARAMS);
        Intent result = new Intent();
        if (params != null) {
            result.putExtra("orderId", params.get("orderId"));
            result.putExtra("orderAmount", params.get("orderAmount"));
        }
        result.putExtra("txStatus", CFPaymentService.answerPaid ? "SUCCESS" : "FAILED");
        if (CFPaymentService.answerPaid) result.putExtra("referenceId", "cf-ref-" + result.getStringExtra("orderId"));
        setResult(RESULT_OK, result);
        finish();
    }
}
