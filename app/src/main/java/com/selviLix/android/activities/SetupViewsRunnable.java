/*
 * Runs bindViews on the activity once MyChargersCallback has filled the owned-charger uids.
 */
package com.selviLix.android.activities;

class SetupViewsRunnable implements Runnable {
    final MyChargersCallback callback;

    SetupViewsRunnable(MyChargersCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.bindViews();
    }
}
