/*
 * Shows a bottom sheet dialog with a three-minute countdown that runs from show() until dismiss()
 * or expiry. The layout must be set through setContentView(int), which binds the progress bar,
 * Lottie view and timer text that the timer and showSuccess() later update. Each tick rewrites the
 * timer text. On expiry the views switch to an error animation and the dialog dismisses itself,
 * while showSuccess() switches to a success animation without dismissing.
 */
package com.selviLix.android.ui;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.widget.ContentLoadingProgressBar;

import com.airbnb.lottie.LottieAnimationView;
import com.selviLix.android.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textview.MaterialTextView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class BottomSheetTimeoutDialog extends BottomSheetDialog {

    /**
     * 180000 ms is three minutes, counted down in 1000 ms ticks.
     */
    private final long timeoutMillis = 180000;
    private final CountDownTimer countDownTimer;
    private MaterialTextView timerText;
    private LottieAnimationView animationView;
    private ContentLoadingProgressBar progressBar;

    public BottomSheetTimeoutDialog(@NonNull Context context) {
        super(context);
        this.countDownTimer = new CountDownTimer(timeoutMillis, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // For example, 125000 ms left gives 2 minutes and 5 seconds, shown as "02 : 05";
                // the modulos keep both fields below 60.
                long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1);
                String timeFormatted =  String.format(Locale.ENGLISH,"%02d : %02d", minutes, seconds);
                timerText.setText(timeFormatted);
            }

            @Override
            public void onFinish() {
                timerText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                animationView.setVisibility(View.VISIBLE);
                animationView.setAnimation(R.raw.ic_generic_message_error);
                animationView.setProgress(0F);
                animationView.playAnimation();
                // This dismiss() also cancels the timer through the override below.
                dismiss();
            }
        };
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Views are bound only in this overload, so it must run before show(); otherwise the timer
        // callbacks use null fields.
        progressBar = findViewById(R.id.paymentStatusDialogProgressBar);
        animationView = findViewById(R.id.paymentStatusDialogLottieView);
        timerText = findViewById(R.id.paymentStatusDialogProgressTimer);
    }

    @Override
    public void show() {
        super.show();
        countDownTimer.start();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        countDownTimer.cancel();
    }

    /**
     * Does not cancel the countdown, so onFinish can still swap in the error animation and dismiss
     * unless dismiss() is called first.
     */
    public void showSuccess(){
        timerText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        animationView.setVisibility(View.VISIBLE);
        animationView.setAnimation(R.raw.ic_generic_message_success);
        animationView.setProgress(0F);
        animationView.playAnimation();
    }
}
