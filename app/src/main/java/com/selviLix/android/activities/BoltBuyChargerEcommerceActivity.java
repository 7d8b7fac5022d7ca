/*
 * Shows a screen with two buttons, each opening a fixed external store page for a charger, plus a
 * back image that closes the screen. onCreate has to set the layout before setupViews runs,
 * because setupViews looks up every view by id.
 */
package com.selviLix.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.selviLix.android.R;

public class BoltBuyChargerEcommerceActivity extends BoltBaseActivity {
    private Button amazonButton;
    private Button flipkartButton;


    private void setupViews() {
        amazonButton = findViewById(R.id.buy_charger_ecom_amazon_button);
        flipkartButton = findViewById(R.id.buy_charger_ecom_flipkart_button);
        amazonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with an https URI lets the system choose a browser or a matching
                // app; startActivity throws ActivityNotFoundException if nothing can handle it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://www.amazon.in/dp/B09N3P6FWK"));
                startActivity(browserIntent);
            }
        });

        flipkartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("https://www.flipkart.com/ev-charging-smart-plug/p/itm0000000000000"));
                startActivity(browserIntent);
            }
        });

        findViewById(R.id.bolt_buy_charger_ecommerce_back_button_image_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() returns to whichever screen launched this one.
                finish();
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bolt_buy_charger_ecommerce_activity);
        initialiseAnalytics(getApplicationContext());
        setupViews();
    }
}
