/*
 * Receives OTA status from the BLE manager and shows it on the activity's views. On start it
 * resets the gear animation and texts, progress drives the circle view and a percent label, and
 * completion either reports the update to the server or shows the error screen.
 */
package com.selviLix.android.activities;

import android.view.View;

import com.selviLix.android.R;
import com.selviLix.android.ble.callback.OtaStatusListener;

import java.math.RoundingMode;
import java.text.DecimalFormat;

class OtaProgressListener implements OtaStatusListener {

    final FirmwareResponseHandler handler;

    OtaProgressListener(FirmwareResponseHandler handler) {

        this.handler = handler;
    }

    @Override
    public void onOtaStarted() {

        handler.callback.activity.animationView.setAnimation(R.raw.ic_gear);

        handler.callback.activity.animationView.setProgress(0.0f);

        handler.callback.activity.animationView.playAnimation();

        handler.callback.activity.animationView.loop(true);

        handler.callback.activity.messageTextView.setText(handler.callback.activity.getString(R.string.ota_description));

        handler.callback.activity.statusTextView.setText(handler.callback.activity.getString(R.string.ota_started));
    }

    @Override
    public void onOtaProgress(float progress) {

        // Spinning mode is stopped, so the circle shows the actual value.
        handler.callback.activity.progressView.stopSpinning();

        handler.callback.activity.progressView.setVisibility(View.VISIBLE);

        handler.callback.activity.progressView.setValueAnimated(progress);

        handler.callback.activity.progressView.invalidate();

        DecimalFormat decimalFormat = new DecimalFormat("#.##");

        // At most two decimals, rounded toward positive infinity: 42.341 shows as "42.35" and 50.0
        // as "50".
        decimalFormat.setRoundingMode(RoundingMode.CEILING);

        handler.callback.activity.statusTextView.setText(handler.callback.activity.getString(R.string.updating_charger_software) + " : " + decimalFormat.format(progress) + "%");
    }

    @Override
    public void onOtaComplete(boolean success) {

        if (success) {

            handler.callback.activity.statusTextView.setText(handler.callback.activity.getString(R.string.success));

            // Success only leads on to the server report; the success screen waits for its reply.
            handler.callback.activity.reportUpdateStatus();
        } else {

            handler.callback.activity.statusTextView.setText(handler.callback.activity.getString(R.string.error));

            handler.callback.activity.showErrorScreen(handler.callback.activity.getString(R.string.error));
        }
    }

    @Override
    public void onOtaError(String error) {

        handler.callback.activity.statusTextView.setText(handler.callback.activity.getString(R.string.error));

        // The error text from the BLE layer is shown as-is on the message screen.
        handler.callback.activity.showErrorScreen(error);
    }
}
