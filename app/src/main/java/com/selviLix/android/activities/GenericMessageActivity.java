/*
 * Shows a message screen set up by intent extras: text, a status that picks a Lottie animation, an
 * optional button that closes the screen, and an optional delay after which it closes itself with
 * a fade. onCreate reads the extras into fields, and renderMessage applies them to the views found
 * by bindViews.
 */
package com.selviLix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.selviLix.android.R;

public class GenericMessageActivity extends BoltBaseActivity {
	public static final int STATUS_NONE = -1;
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_WARNING = 1;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_INFO = 3;
	
	private LottieAnimationView animationView;
	private TextView messageTextView;
	private Button okButton;
	
	int status;
	private int autoDismissMillis;
	private String buttonText;
	private String messageText;
	
	private void bindViews() {
		animationView = findViewById(R.id.generic_message_lottie_image_view);
		messageTextView = findViewById(R.id.generic_message_text_view);
		okButton = findViewById(R.id.generic_message_ok_button);
	}
	
	/**
	 * Requires bindViews to have run first. Unknown status values hide the animation, as
	 * STATUS_NONE does.
	 */
	private void renderMessage() {
		if (messageText != null) {
			messageTextView.setText(messageText);
		}
		
		switch (status) {
			case STATUS_NONE:
				animationView.setVisibility(View.GONE);
				break;
			
			case STATUS_SUCCESS:
				animationView.setAnimation(R.raw.ic_generic_message_success);
				animationView.setVisibility(View.VISIBLE);
				break;
			
			case STATUS_WARNING:
				animationView.setAnimation(R.raw.ic_generic_message_warning);
				animationView.setVisibility(View.VISIBLE);
				break;
			
			case STATUS_ERROR:
				animationView.setAnimation(R.raw.ic_generic_message_error);
				animationView.setVisibility(View.VISIBLE);
				break;
			
			case STATUS_INFO:
				animationView.setAnimation(R.raw.ic_generic_message_information);
				animationView.setVisibility(View.VISIBLE);
				break;
			
			default:
				animationView.setVisibility(View.GONE);
				break;
		}
		
		// With no button text the button's visibility is left as the layout sets it.
		if (buttonText != null) {
			okButton.setVisibility(View.VISIBLE);
			okButton.setText(buttonText);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		// Zero or negative delays, including the default -1, mean no auto-close; showServerError
		// passes 2000, so its error screen finishes after two seconds.
		if(autoDismissMillis > 0) {
			// The no-argument Handler posts to the calling thread's looper, here the main thread,
			// since onCreate runs there.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
					
					// Fade this activity out when it is finished
					overridePendingTransition(0, android.R.anim.fade_out);
				}
			}, autoDismissMillis);
		}
	}
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_message_activity);
		initialiseAnalytics(getApplicationContext());
		
		final Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras the layout is shown as inflated: views are not bound and no text,
		// animation, button or timer is applied.
		if (bundle == null) {
			return;
		}
		
		messageText = bundle.getString("error_text_message", "N/A");
		status = bundle.getInt("error_status", STATUS_NONE);
		autoDismissMillis = bundle.getInt("error_message_show_time", -1);
		buttonText = bundle.getString("error_message_button_text_key", null);
		
		bindViews();
		renderMessage();
	}
	
}
