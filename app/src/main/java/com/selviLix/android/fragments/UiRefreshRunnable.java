/*
 * Runs on the UI thread and calls updateActiveBookingCard on the fragment held by its task.
 */
package com.selviLix.android.fragments;

class UiRefreshRunnable implements Runnable {

	final ProfileRefreshTask task;

	UiRefreshRunnable(ProfileRefreshTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.fragment.updateActiveBookingCard();
	}
}
