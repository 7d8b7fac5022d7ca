/*
 * Carries a filtered account list from PaymentAccountListCallback to the UI thread, where run
 * passes it to the callback's activity through showPaymentAccounts to replace the shown list.
 */
package com.selviLix.android.activities;

import java.util.ArrayList;

class PaymentAccountListUpdater implements Runnable {

    final PaymentAccountListCallback callback;
    final ArrayList accounts;

    PaymentAccountListUpdater(PaymentAccountListCallback callback, ArrayList accounts) {
        this.callback = callback;
        this.accounts = accounts;
    }

    @Override
    public void run() {
        callback.activity.showPaymentAccounts(accounts);
    }
}
