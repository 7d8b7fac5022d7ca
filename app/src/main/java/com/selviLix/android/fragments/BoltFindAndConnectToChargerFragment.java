/*
 * Shows a 150-second countdown while the host BoltRegisterChargerActivity searches for and
 * connects to a charger over BLE. Each tick reads the activity's BLE status and updates the status
 * text; once connected, the timer and help text are hidden, the location button is revealed, and a
 * success animation plays once. When the countdown ends without a connection, the activity is
 * closed.
 */
package com.selviLix.android.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.selviLix.android.R;
import com.selviLix.android.activities.BoltRegisterChargerActivity;

public class BoltFindAndConnectToChargerFragment extends BoltBaseFragment {
	
	private View rootView;
	
	private TextView timerTextView;
	private TextView statusTextView;
	private TextView helpTextView;
	
	private Button setLocationButton;
	
	private LottieAnimationView lottieView;
	
	/**
	 * Holds the status seen on the previous tick, so the success animation starts only on the tick
	 * where the status first becomes connected.
	 */
	private int lastBleStatus;
	
	private CountDownTimer connectionTimer;
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.bolt_find_and_connect_to_charger_fragment, container, false);
		initViews();
		initialiseAnalytics(getActivity());
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		// Cancelling here stops later ticks from writing to the views of a destroyed layout.
		if (connectionTimer != null) {
			connectionTimer.cancel();
			connectionTimer = null;
		}
		super.onDestroyView();
	}
	
	private void initViews() {
		timerTextView = rootView.findViewById(R.id.bolt_find_and_connect_to_charger_timer_text_view);
		statusTextView = rootView.findViewById(R.id.bolt_find_and_connect_to_charger_status_text_view);
		setLocationButton = rootView.findViewById(R.id.bolt_find_and_connect_to_charger_set_charger_location_button);
		helpTextView = rootView.findViewById(R.id.bolt_find_and_connect_to_charger_help_text_view);
		lottieView = rootView.findViewById(R.id.bolt_find_and_connect_to_charger_lottie_view);
		
		setLocationButton.setOnClickListener(view -> {
			if (getActivity() == null) { return; }
			((BoltRegisterChargerActivity) getActivity()).loadSelectChargerLocationFragment();
		});
		
		startConnectionCountdown();
	}
	
	// Polls the BLE status every second; closes the screen if no connection is made in time.
	private void startConnectionCountdown() {
		
		// 150 seconds in total, ticking once per second; the timer keeps ticking after a
		// connection, only its text is hidden.
		connectionTimer = new CountDownTimer(150 * 1000, 1000) {
			
			public void onTick(long millisUntilFinished) {
				// The cast applies before the division, so 149000 ms gives seconds 149 and minutes
				// 2, which displays as "02:29".
				int seconds = (int) millisUntilFinished / 1000;
                int minutes = seconds / 60;
				
				timerTextView.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds % 60));
				
				if (getActivity() == null) { return; }
				
				int bleStatus = ((BoltRegisterChargerActivity) getActivity()).getBleStatus();
				
				if (bleStatus == BoltRegisterChargerActivity.SETUP_BLE_STATUS_SEARCHING) {
					statusTextView.setText(getString(R.string.searching_for_charger));
				} else if (bleStatus == BoltRegisterChargerActivity.SETUP_BLE_STATUS_CONNECTING) {
					statusTextView.setText(getString(R.string.connecting_to_charger));
				} else if (bleStatus == BoltRegisterChargerActivity.SETUP_BLE_STATUS_CONNECTED) {
					helpTextView.setVisibility(View.INVISIBLE);
					timerTextView.setVisibility(View.INVISIBLE);
					
					statusTextView.setText(getString(R.string.connection_successful));
					setLocationButton.setVisibility(View.VISIBLE);
					
					// This check stops the animation from restarting every second while the status
					// stays connected.
					if (lastBleStatus != bleStatus) {
						lottieView.loop(false);
						lottieView.setAnimation(R.raw.ic_generic_message_success);
						lottieView.setProgress(0);
						lottieView.playAnimation();
					}
				}
				
				lastBleStatus = bleStatus;
				
			}
			
			public void onFinish() {
				if (getActivity() == null) { return; }
				
				timerTextView.setVisibility(View.INVISIBLE);
				
				int bleStatus = ((BoltRegisterChargerActivity) getActivity()).getBleStatus();
				
				// A charger that connected at any point before the end keeps the screen open; any
				// other status closes the host activity.
				if (bleStatus != BoltRegisterChargerActivity.SETUP_BLE_STATUS_CONNECTED) {
					getActivity().finish();
				}
				
			}
			
		}.start();
		
		
	}
	
}
