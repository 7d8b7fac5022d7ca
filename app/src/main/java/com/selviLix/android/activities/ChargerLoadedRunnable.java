/*
 * Runs on the UI thread after a successful fetch, hiding the progress dialog and showing the
 * stored charger's details.
 */
package com.selviLix.android.activities;

class ChargerLoadedRunnable implements Runnable
{
	final ChargerResponseCallback callback;
	
	ChargerLoadedRunnable(ChargerResponseCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void run() {
		callback.activity.hideProgressDialog();
		callback.activity.populateDetails(callback.activity.charger);
	}
}
