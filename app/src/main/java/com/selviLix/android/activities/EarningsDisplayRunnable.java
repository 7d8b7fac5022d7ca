/*
 * Runs on the UI thread and passes the activity's accumulated allEarnings to showEarnings.
 */
package com.selviLix.android.activities;

class EarningsDisplayRunnable implements Runnable {

    final ChargerEarningsCallback callback;

    EarningsDisplayRunnable(ChargerEarningsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.showEarnings(callback.activity.allEarnings);
    }
}
