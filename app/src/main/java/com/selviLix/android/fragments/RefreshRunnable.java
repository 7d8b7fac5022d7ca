/*
 * Runs on the UI thread for each timer tick and retries the location check until the camera has
 * first been placed; after that it does nothing.
 */
package com.selviLix.android.fragments;

class RefreshRunnable implements Runnable {

    final RefreshTimerTask timerTask;

    RefreshRunnable(RefreshTimerTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {

        if (!timerTask.fragment.initialCameraSet) {
            timerTask.fragment.checkPermissionsAndLocation();
        }
    }
}
