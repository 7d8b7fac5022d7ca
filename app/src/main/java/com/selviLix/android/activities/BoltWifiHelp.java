/*
 * Shows a Wi-Fi help screen: an optional SSID from the intent extras is written into the layout,
 * one button opens the system Wi-Fi settings and closes this screen, and the back button only
 * closes it.
 */
package com.selviLix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.selviLix.android.R;

public class BoltWifiHelp extends BoltBaseActivity
{
	public static final String SSID_KEY = "ssidKey";
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String ssid = null;
		final Intent intent = getIntent();
		final Bundle bundle = intent.getExtras();
		
		if(bundle != null)
		{
			ssid = bundle.getString(SSID_KEY, null);
		}	
		// Apply the layout graphics to the activity
		setContentView(R.layout.bolt_wifi_help);
		initialiseAnalytics(getApplicationContext());
		// Without an SSID extra the text view keeps the text its layout gives it.
		if(ssid != null) {
			TextView wifiSsid = (TextView) findViewById(R.id.bolt_wifi_help_ssid_text_view);
			wifiSsid.setText(ssid);
		}
		
		findViewById(R.id.bolt_wifi_help).setOnClickListener((View.OnClickListener) view -> {
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			finish();
		});
		
		findViewById(R.id.bolt_wifi_help_back_button_image_view).setOnClickListener((View.OnClickListener) view -> {
			finish();
		});
		
	}
}
