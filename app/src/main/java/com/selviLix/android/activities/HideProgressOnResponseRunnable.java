/*
 * Runs on the UI thread once a bookings reply arrives, hiding the main activity's progress layout
 * whatever the reply holds.
 */
package com.selviLix.android.activities;

class HideProgressOnResponseRunnable implements Runnable {
	final UserBookingsCallback callback;

	HideProgressOnResponseRunnable(UserBookingsCallback cb) {
		callback = cb;
	}

	@Override
	public void run() {
		callback.activity.setProgressVisible(false);
	}
}
