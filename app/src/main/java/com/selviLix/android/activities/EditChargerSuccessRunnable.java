/*
 * Runs on the UI thread and calls showSuccess on the callback's activity.
 */
package com.selviLix.android.activities;

class EditChargerSuccessRunnable implements Runnable {
    final EditChargerCallback callback;
    EditChargerSuccessRunnable(EditChargerCallback callback){
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.showSuccess();
    }
}
