/*
 * Fires on the Timer's thread and posts a RefreshRunnable to the UI thread. Ticks are skipped
 * while the fragment has no activity or the activity's window lacks focus.
 */
package com.selviLix.android.fragments;

import java.util.TimerTask;

class RefreshTimerTask extends TimerTask {

    final BoltMapFragment fragment;
    RefreshTimerTask(BoltMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.getActivity() == null) {
            return;
        }

        if (!fragment.getActivity().hasWindowFocus()) {
            return;
        }

        fragment.getActivity().runOnUiThread(new RefreshRunnable(this));
    }
}
