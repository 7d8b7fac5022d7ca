/*
 * A base activity that, on creation, gets the Firebase Analytics instance and attaches itself to
 * BoltSDK. Subclasses must call initialiseAnalytics only after super.onCreate, because the
 * analytics field is null until then.
 */
package com.selviLix.android.activities;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.selviLix.android.sdk.BoltSDK;

public class BoltBaseActivity extends AppCompatActivity {

    private FirebaseAnalytics firebaseAnalytics;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        BoltSDK.attach(this);
    }


    public void initialiseAnalytics(Context mContext){
        Bundle bundle = new Bundle();
        // The screen name logged is the string form of whatever context is passed in.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, String.valueOf(mContext));
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }
}
