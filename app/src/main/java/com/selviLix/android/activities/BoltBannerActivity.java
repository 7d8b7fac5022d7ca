/*
 * Shows a banner for a delay taken from the launching intent, then opens the main screen and
 * finishes. With no extras it just finishes, and with a zero delay it forwards at once. onDestroy
 * clears the handler's pending runnable, so a banner closed early never starts the main screen
 * afterwards.
 */
package com.selviLix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.selviLix.android.R;

public class BoltBannerActivity extends BoltBaseActivity {

    /**
     * Extra key for the delay in milliseconds, read with getInt, so callers must store it as an
     * int.
     */
    public static String BANNER_TIME_LIMIT = "bt";

    private Handler nextPageHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bun = getIntent().getExtras();
        if(bun == null){
            finish();
            return;
        }

        // A missing or zero delay skips the banner and opens the main screen at once.
        int timeDelay = bun.getInt(BANNER_TIME_LIMIT, 0);
        if(timeDelay == 0){
            startActivity(new Intent(BoltBannerActivity.this, BoltMainActivity.class));
            finish();
            return;
        }

        // postDelayed takes milliseconds, so a value of 3000 keeps the banner up for three
        // seconds.
        nextPageHandler = new Handler(getMainLooper());
        nextPageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mainIntent = new Intent(BoltBannerActivity.this, BoltMainActivity.class);
                startActivity(mainIntent);
                finish();
            }
        }, timeDelay);


        // Reached only after both early exits, so the layout is inflated only when the banner
        // actually waits.
        setContentView(R.layout.bolt_banner_activity);
    }

    @Override
    protected void onDestroy() {
        if(nextPageHandler != null){
            nextPageHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
