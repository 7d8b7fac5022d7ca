package com.selviLix.android.activities

import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.selviLix.android.R
import com.selviLix.android.jsonStructures.Booking
import com.selviLix.android.managers.awaitMain
import com.selviLix.stubs.backend.BackEnd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.charger.StandInCharger
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS
import java.time.temporal.ChronoUnit.MINUTES

/** The main screen's resume: active bookings and owned chargers from the back end, and the badge. */
@RunWith(RobolectricTestRunner::class)
class BoltMainActivityTest {
    /**
     * This is the preferences file from which the stored active bookings are read back by key.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Application>()
        .getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
    private lateinit var backEnd: BackEnd

    @Before
    fun setUp() {
        backEnd = BackEnd.shared()
    }

    /**
     * Starts the screen and waits until both the stored bookings and a non-empty owned-charger set
     * are present. Returning after only one would let the asserts race the other.
     */
    private fun resumedMain(): BoltMainActivity {
        val main = Robolectric.buildActivity(BoltMainActivity::class.java).setup().get()
        awaitMain { main.takeIf { prefs.getString("activeChargerBookingKey", null) != null && it.ownedChargerIdHashSet.isNotEmpty() } }
        return main
    }

    /**
     * Parses the stored value as a JSON array of Booking, the form it is read in even when it
     * holds a single booking.
     */
    private fun stored() = Gson().fromJson(prefs.getString("activeChargerBookingKey", null), Array<Booking>::class.java)

    @Test
    fun storesTheActiveBookingAndOwnedChargersAndTheBadgeOpensChargerControl() {
        signIn002()
        val active = backEnd.addBooking("CHG001", "user-asha", "ACTIVE", Instant.now().minus(10, MINUTES))
        backEnd.addBooking("CHG001", "user-asha", "ENDED", Instant.now().minus(2, DAYS))
        backEnd.addBooking("CHG001", "user-meera", "ENDED", Instant.now().minus(1, DAYS))

        val main = resumedMain()

        // Only user-asha's ACTIVE booking is kept; the ended one and user-meera's are left out.
        assertEquals(listOf(active), stored().map { it.id })
        assertEquals(setOf("CHG002", "CHG003"), main.ownedChargerIdHashSet)
        val badge = main.requireViewById<View>(R.id.bolt_main_active_booking_layout)
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals("1", main.requireViewById<TextView>(R.id.bolt_main_active_booking_text_view).text.toString())
        // With exactly one active booking, the click goes straight to charger control and passes
        // that booking as JSON under bookingObjectArgKey.
        badge.performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(BoltChargerControlActivity::class.java.name, opened.component!!.className)
        assertEquals(active, Gson().fromJson(opened.getStringExtra("bookingObjectArgKey"), Booking::class.java).id)
    }

    @Test
    fun withSeveralActiveBookingsTheBadgeOpensTheListAndShowsOnlyOnTheFirstTab() {
        signIn002()
        backEnd.addBooking("CHG001", "user-asha", "ACTIVE", Instant.now().minus(10, MINUTES))
        backEnd.addBooking("CHG002", "user-asha", "ACTIVE", Instant.now().minus(5, MINUTES))

        val main = resumedMain()

        val badge = main.requireViewById<View>(R.id.bolt_main_active_booking_layout)
        assertEquals("2", main.requireViewById<TextView>(R.id.bolt_main_active_booking_text_view).text.toString())
        badge.performClick()
        assertEquals(BoltActiveBookingListActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Selecting tab 2 must hide the badge, and going back to tab 0 must show it again.
        main.requireViewById<TabLayout>(R.id.bolt_main_tab_layout).getTabAt(2)!!.select()
        assertNotEquals(View.VISIBLE, badge.visibility)
        main.requireViewById<TabLayout>(R.id.bolt_main_tab_layout).getTabAt(0)!!.select()
        assertEquals(View.VISIBLE, badge.visibility)
    }

    @Test
    fun itsBluetoothScanPingsTheChargersItFinds() {
        signIn002()
        StandInCharger.phoneBluetoothOn()
        StandInCharger("BOLT_AABBCC000001", "AA:BB:CC:00:00:01").powerOn()
        val before = Instant.now()

        Robolectric.buildActivity(BoltMainActivity::class.java).setup()
        StandInCharger.runFor(1500)

        // Waits until CHG001's lastPing is no earlier than the test start. The test expects the
        // found charger to be recorded as CHG001, while CHG002 keeps a JSON null.
        val lastPing = awaitMain { backEnd.store.charger("CHG001")!!.getAsJsonObject("charger").get("lastPing").asString.takeIf { Instant.parse(it) >= before } }
        assertTrue(Instant.parse(lastPing) <= Instant.now())
        assertTrue(backEnd.store.charger("CHG002")!!.getAsJsonObject("charger").get("lastPing").isJsonNull)
    }

    @Test
    fun withoutAUserTokenNothingIsFetchedOrShown() {
        val main = Robolectric.buildActivity(BoltMainActivity::class.java).setup().get()
        // There is no sign-in here. Running all pending main-looper work first means any fetch the
        // screen posted has finished before the empty checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(prefs.getString("activeChargerBookingKey", null))
        assertEquals(emptySet<String>(), main.ownedChargerIdHashSet)
        assertNotEquals(View.VISIBLE, main.requireViewById<View>(R.id.bolt_main_active_booking_layout).visibility)
    }

    @Test
    fun chargerControlWithoutABookingFinishes() {
        // Without a booking extra, the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(BoltChargerControlActivity::class.java).setup().get().isFinishing)
    }
}
