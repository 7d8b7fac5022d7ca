/*
 * Timer task for BoltProfileFragment that, on each tick, posts the booking-card refresh to the UI
 * thread, skipping ticks while the activity is missing or its window lacks focus.
 */
package com.selviLix.android.fragments;

import java.util.TimerTask;

class ProfileRefreshTask extends TimerTask {

	final BoltProfileFragment fragment;

	ProfileRefreshTask(BoltProfileFragment fragment){
		this.fragment = fragment;
	}

	@Override
	public void run() {
		if (fragment.getActivity() == null) {
			return;
		}

		if (!fragment.getActivity().hasWindowFocus()){
			return;
		}

		fragment.getActivity().runOnUiThread(new UiRefreshRunnable(this));
	}
}
