/*
 * Shows a support phone number and email address and turns them into actions. Tapping the phone
 * icon opens the dialer with the number, tapping the email text opens a chooser of mail apps with
 * the address filled in, and a back image closes the screen. The dialed number is read back from
 * the text view, so whatever setupViews puts there is what gets dialed.
 */
package com.selviLix.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.selviLix.android.R;

public class BoltCustomerSupportDetailsActivity extends BoltBaseActivity {

    private String phoneNumber = "+91 0000000000";
    private String supportEmail = "support@company.example";
    private TextView phoneTextView;
    private TextView emailTextView;

    private void setupViews() {
        phoneTextView = findViewById(R.id.bolt_customer_support_phone_text_view);
        phoneTextView.setText(phoneNumber);
        emailTextView = findViewById(R.id.bolt_customer_support_email_value_text_view);
        emailTextView.setText(supportEmail);
        findViewById(R.id.bolt_customer_support_phone_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the displayed text rather than the field, then strips the spaces and
                // punctuation that a tel: URI does not need.
                String number = sanitizePhoneNumber(phoneTextView.getText().toString().trim());
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:"+number));
                startActivity(callIntent);
            }
        });

        emailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a bare mailto: URI limits the chooser to email handlers; the
                // recipient goes in EXTRA_EMAIL as a one-element array.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                String[] addresses = new String[1];
                addresses[0] = supportEmail;
                emailIntent.putExtra(Intent.EXTRA_EMAIL, addresses);
                startActivity(Intent.createChooser(emailIntent, ""));
            }
        });

        findViewById(R.id.bolt_customer_support_back_button_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bolt_customer_support_details_activity);
        initialiseAnalytics(getApplicationContext());
        setupViews();
    }

    /**
     * Keeps only digits and plus signs; for example "+1 (234) 567-890" becomes "+1234567890", and
     * null gives an empty string.
     */
    public String sanitizePhoneNumber(String mobileNumber) {
        if (mobileNumber == null) {
            return "";
        }
        return mobileNumber.replaceAll("[^0-9+]", "");
    }
}
