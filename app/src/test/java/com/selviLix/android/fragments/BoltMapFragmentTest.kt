/*
 * Checks the main screen's map tab under Robolectric: which chargers get pins, their colours, the
 * card of a tapped pin and the navigate intent. The test first seeds an ACTIVE booking on CHG001,
 * grants location permissions and gives the GPS provider a last-known fix. It then builds
 * BoltMainActivity and gets the GoogleMap through mapIn. Pins are read through the pins extension
 * and identified by their Charger tag, and each icon's colour is read from its Robolectric bitmap
 * description. The second half changes the store and closes the card, then expects the pin to come
 * back as available.
 */
package com.selviLix.android.fragments

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.pins
import com.selviLix.android.R
import com.selviLix.android.activities.BoltMainActivity
import com.selviLix.android.activities.addBooking
import com.selviLix.android.activities.signIn002
import com.selviLix.android.jsonStructures.Charger
import com.selviLix.android.managers.awaitMain
import com.selviLix.stubs.backend.BackEnd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.temporal.ChronoUnit.MINUTES

/** The map tab: chargers in view from the back end, pins by status, the card of a tapped pin. */
@RunWith(RobolectricTestRunner::class)
class BoltMapFragmentTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    private fun mapIn(main: BoltMainActivity): Pair<MapView, GoogleMap> {
        val view = main.requireViewById<MapView>(R.id.bolt_map_view)
        var map: GoogleMap? = null
        // getMapAsync hands the map to a callback, so map stays null until awaitMain sees it set.
        view.getMapAsync { map = it }
        return view to awaitMain { map }
    }

    private fun tap(view: MapView, map: GoogleMap, pin: Marker) {
        // The pin's position is turned into screen pixels with the map's projection, and a single
        // ACTION_UP is sent at that point.
        val point = map.projection.toScreenLocation(pin.position)
        val now = SystemClock.uptimeMillis()
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point.x.toFloat(), point.y.toFloat(), 0))
    }

    @Test
    fun pinsTheChargersInViewByStatusSkippingPrivateOnesAndShowsATappedPinsCard() {
        val backEnd = BackEnd.shared()
        signIn002()
        // addBooking with ACTIVE also sets CHG001's status to BOOKED in the store.
        val booking = backEnd.addBooking("CHG001", "user-meera", "ACTIVE", Instant.now().minus(10, MINUTES))
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A last-known GPS fix close to the charger coordinates that appear in the directions URL
        // below.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 18.52; longitude = 73.85; time = System.currentTimeMillis()
        })

        val main = Robolectric.buildActivity(BoltMainActivity::class.java).setup().get()
        val (view, map) = mapIn(main)

        // CHG001 is booked (red pin); CHG002, in view too, is private: no pin.
        val pin = awaitMain { map.pins.singleOrNull() }
        // The BOOKED status in the store reaches the pin's Charger tag as INUSE.
        assertEquals("CHG001" to "INUSE", (pin.tag as Charger).let { it.uid to it.status })
        assertTrue(shadowOf(pin.icon.bitmap).description.contains("ic_charging_png_red"))

        tap(view, map, pin)
        assertEquals(View.VISIBLE, main.requireViewById<View>(R.id.bolt_map_charger_card_view).visibility)
        assertEquals("Lake Road", main.requireViewById<TextView>(R.id.bolt_map_charger_name_text_view).text.toString())
        assertTrue(main.requireViewById<TextView>(R.id.bolt_map_charger_status_text_view).text.startsWith(main.getString(R.string.in_use)))
        main.requireViewById<View>(R.id.bolt_map_navigate_button).performClick()
        val directions = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, directions.action)
        // The destination is the tapped charger's latitude and longitude.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=18.5204,73.8567", directions.dataString)

        // Once the booking is over, the next camera move fetches it again as available (green pin).
        backEnd.store.bookings.remove(booking)
        // Both changes are needed: addBooking wrote BOOKED directly, so removing the booking alone
        // would leave that status.
        backEnd.store.charger("CHG001")!!.getAsJsonObject("charger").addProperty("chargerStatus", "AVAILABLE")
        main.requireViewById<View>(R.id.bolt_map_close_image_view).performClick()
        // Polls until the single pin carries an AVAILABLE charger.
        val available = awaitMain { map.pins.singleOrNull()?.takeIf { (it.tag as Charger).status == "AVAILABLE" } }
        assertTrue(shadowOf(available.icon.bitmap).description.contains("ic_charging_png_green"))
    }
}
