package com.selviLix.android.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base of the 002 fragments: logs a screen view the way BoltBaseActivity does.
 */
public class BoltBaseFragment extends Fragment {

    public void initialiseAnalytics(Context mContext) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, String.valueOf(mContext));
        FirebaseAnalytics.getInstance(mContext).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }
}
