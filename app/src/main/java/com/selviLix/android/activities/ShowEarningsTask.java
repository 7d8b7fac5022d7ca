/*
 * Runnable that EarningsCallback posts to the UI thread; it passes the activity's accumulated
 * earnings list to showEarnings.
 */
package com.selviLix.android.activities;

/**
 *  Task to show earnings
 * */
class ShowEarningsTask implements Runnable {

    final EarningsCallback callback;

    ShowEarningsTask(EarningsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        BoltEarningsActivity activity = callback.activity;
        activity.showEarnings(activity.earnings);
    }
}
