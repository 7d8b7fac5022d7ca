/*
 * Calls setupViews on the callback's activity; it is posted to the UI thread after the models are
 * parsed.
 */
package com.selviLix.android.activities;

/**
 * Runnable for setting up views
 */
class ViewSetupRunnable implements Runnable {

    final ChargerModelsCallback callback;

    ViewSetupRunnable(ChargerModelsCallback callback){
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.setupViews();
    }
}
