/*
 * Runs on the UI thread to open the register-charger screen for the UID held by its
 * ChargerLookupCallback.
 */
package com.selviLix.android.activities;

class ChargerFoundRunnable implements Runnable {

    final ChargerLookupCallback callback;

    ChargerFoundRunnable(ChargerLookupCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.openRegisterCharger(callback.chargerUid);
    }
}
