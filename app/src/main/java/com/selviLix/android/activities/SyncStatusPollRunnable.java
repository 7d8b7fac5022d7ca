/*
 * One poll tick on the main thread. It is skipped while the activity lacks window focus; otherwise
 * it refreshes the status, keeps the charger connected or scanned for, and tries both booking
 * syncs. Once both are synced, it reports success.
 */
package com.selviLix.android.activities;

class SyncStatusPollRunnable implements Runnable {
    final SyncStatusPollTask task;

    SyncStatusPollRunnable(SyncStatusPollTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (!task.activity.hasWindowFocus()) {
            return;
        }
        task.activity.updateStatusUi();
        task.activity.ensureDeviceConnection();
        task.activity.syncCurrentBooking();
        task.activity.syncPreviousBooking();
        if (task.activity.currentBookingSynced && task.activity.previousBookingSynced){
            task.activity.onSyncSuccess();
        }
    }
}
