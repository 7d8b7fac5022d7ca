/*
 * Runs one poll tick on the UI thread, calling the activity's steps in order. The power state is
 * read before refreshUi uses it, the connection is ensured before the end-time check, and both
 * come before the id sync, the uploads and the ping.
 */
package com.selviLix.android.activities;

class PollUiRunnable implements Runnable {
    final ChargerPollTask poll;

    PollUiRunnable(ChargerPollTask poll) {
        this.poll = poll;
    }
    @Override
    public void run() {
        // Ticks are skipped while another window holds focus, such as a dialog or the Bluetooth
        // message screen.
        if (!poll.activity.hasWindowFocus()) {
            return;
        }
        poll.activity.refreshChargerPowerState();
        poll.activity.refreshUi();
        poll.activity.ensureChargerConnection();
        poll.activity.handleBookingEndTime();
        poll.activity.syncCurrentBookingId();
        poll.activity.uploadCurrentBookingEnergy();
        poll.activity.uploadPreviousBookingEnergy();
        poll.activity.pingChargerIfDue();
    }
}
