/*
 * Shows the value passed in the QR_CODE_ARG extra as a QR code image and also writes the value out
 * as text. With no extras, or with a null or empty value, the activity closes before any layout is
 * set.
 */
package com.selviLix.android.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.selviLix.android.R;

import net.glxn.qrgen.android.QRCode;

public class BoltQrCodeDisplayActivity extends BoltBaseActivity {

    public static final String QR_CODE_ARG = "qrCodeArg";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getIntent().getExtras() == null) {
            this.finish();
            return;
        }
        String qrCodeValue = this.getIntent().getExtras().getString(QR_CODE_ARG, null);
        if (qrCodeValue == null || qrCodeValue.isEmpty()) {
            this.finish();
            return;
        }
        this.setContentView(R.layout.bolt_qr_code_display_activity);
        this.initialiseAnalytics(getApplicationContext());
        this.findViewById(R.id.bolt_qr_code_display_back_button_image_view).setOnClickListener((view)-> {
           this.finish();
        });

        // QRGen renders the string into a bitmap at its default size, and the image view then
        // displays that bitmap.
        Bitmap bitmap = QRCode.from(qrCodeValue).bitmap();
        ImageView qrCodeImageView = this.findViewById(R.id.bolt_qr_code_display_image_view);
        qrCodeImageView.setImageBitmap(bitmap);
        TextView uidTextView = this.findViewById(R.id.bolt_qr_code_display_charger_uid_text_view);
        // The charger_uid_dynamic string needs one format placeholder, which receives the raw
        // value.
        uidTextView.setText(String.format(this.getString(R.string.charger_uid_dynamic), qrCodeValue));
    }
}
