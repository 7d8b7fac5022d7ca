/*
 * Shows a splash layout, then after 1.5 seconds forwards a booking and an API token from the
 * launching intent to ChargerControlActivity and finishes. If either extra is missing, nothing is
 * launched and the splash screen stays open.
 */
package com.selviLix.android.ui.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.selviLix.android.R
import com.selviLix.android.data.BookingData
import com.google.gson.Gson

class BoltSplashScreenActivity: AppCompatActivity() {

    private fun launchChargerControl() {
        val extras = intent?.extras
        if (extras != null && extras.containsKey("bookingObjectArgKey")
            && extras.containsKey("apiToken")
        ) {

            val token : String? = extras.getString("apiToken", null)
            val bookingGsonString: String? = extras.getString("bookingObjectArgKey")
            // The booking is parsed into BookingData and serialized again, so only the fields that
            // BookingData maps are forwarded.
            val bookingToCharge: BookingData = Gson().fromJson(bookingGsonString, BookingData::class.java)
            val bundle = bundleOf(
                "bookingObjectArgKey" to Gson().toJson(bookingToCharge),
                "apiToken" to token
            )
            val intent = Intent(this, ChargerControlActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
            // Finishing removes the splash screen from the back stack, so Back from charger
            // control does not return here.
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bolt_splash_screen)

        // Posting to the main looper runs the launch on the UI thread once the delay has passed.
        Handler(mainLooper).postDelayed({
            launchChargerControl()
        }, 1500L)
    }
}
