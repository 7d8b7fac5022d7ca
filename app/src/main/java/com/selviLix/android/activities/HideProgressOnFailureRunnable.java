/*
 * Runs on the UI thread after a failed bookings request, hiding the main activity's progress
 * layout.
 */
package com.selviLix.android.activities;

class HideProgressOnFailureRunnable implements Runnable {
	final UserBookingsCallback callback;

	HideProgressOnFailureRunnable(UserBookingsCallback cb) {
		callback = cb;
	}

	@Override
	public void run() {
		callback.activity.setProgressVisible(false);
	}
}
