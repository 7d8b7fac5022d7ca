/*
 * Tests of charger control over BLE against a StandInCharger, driven from the main screen's
 * active-booking badge. setUp takes the shared back end, sets up a test WorkManager, turns the
 * phone's Bluetooth on, signs in, and powers on a charger for CHG001. controlScreen follows the
 * user's path: it waits for the main screen's badge, takes the intent the badge starts, tears the
 * main screen down, then builds charger control from that intent. ble() advances the charger in
 * 200 ms steps until a condition holds, which is how every wait on the charger or the screen's
 * state is written.
 */
package com.selviLix.android.activities

import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.gson.JsonNull
import com.selviLix.android.R
import com.selviLix.android.managers.awaitMain
import com.selviLix.stubs.backend.BackEnd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.charger.StandInCharger
import java.time.Instant

/** Job 3: charger control over BLE with the stand-in charger, from the main screen's active-booking badge. */
@RunWith(RobolectricTestRunner::class)
class ChargerControl002Test {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var backEnd: BackEnd
    private lateinit var charger: StandInCharger

    @Before
    fun setUp() {
        backEnd = BackEnd.shared()
        // Any WorkManager use by the screens runs on this test instance instead of a real
        // scheduler.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        StandInCharger.phoneBluetoothOn()
        signIn002()
        // The StandInCharger for CHG001 is built with its name, MAC, a key string, firmware 2.2.2
        // and the factory key constant. powerOn returns the same charger, so it is ready before
        // any screen scans.
        charger = StandInCharger("BOLT_AABBCC000001", "AA:BB:CC:00:00:01", "CHG001", "MDEyMzQ1Njc4OWFiY2RlZg==", "2.2.2",
            StandInCharger.FACTORY_KEY_002).powerOn()
    }

    /** Charger control as the main screen's badge opens it for the user's one active booking. */
    private fun controlScreen(): ActivityController<BoltChargerControlActivity> {
        val main = Robolectric.buildActivity(BoltMainActivity::class.java).setup()
        val badge = main.get().requireViewById<View>(R.id.bolt_main_active_booking_layout)
        // The badge only becomes visible once the user's active booking has loaded, so the test
        // waits for that before clicking it.
        awaitMain { badge.takeIf { it.visibility == View.VISIBLE } }.performClick()
        val intent = shadowOf(main.get()).nextStartedActivity
        // The main screen is destroyed before charger control is built, so only one of the two
        // screens is alive at a time.
        main.pause().stop().destroy()
        // the main screen's own scan pinged it: clear that, so the check sees charger control's ping
        backEnd.store.charger("CHG001")!!.getAsJsonObject("charger").add("lastPing", JsonNull.INSTANCE)
        // Robolectric's setup does not deliver window focus by itself, so focus is given here as a
        // device would give it.
        return Robolectric.buildActivity(BoltChargerControlActivity::class.java, intent).setup().windowFocusChanged(true)
    }

    /** Lets the charger and the screen's 1 s poll run until [arrived] gives a value, at most 30 s. */
    private fun <T> ble(arrived: () -> T?): T {
        // The 30 s deadline, 30 000 000 000 ns, is measured in wall time, while each step advances
        // the charger by 200.
        val deadline = System.nanoTime() + 30_000_000_000L
        while (System.nanoTime() < deadline) {
            StandInCharger.runFor(200)
            // The first non-null value ends the wait and is returned. If none comes before the
            // deadline, the test fails with the error below.
            arrived()?.let { return it }
        }
        error("not within 30 s")
    }

    /** The start/stop button once the charger's state is known (it stays hidden until then). */
    private fun BoltChargerControlActivity.button(text: Int) = ble {
        // The button only counts as found when it is visible and labelled with the expected
        // string; until the charger's state is read, it is hidden.
        requireViewById<Button>(R.id.bolt_control_button).takeIf { it.visibility == View.VISIBLE && it.text == getString(text) }
    }

    private fun BoltChargerControlActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    private fun booking(id: String) = backEnd.store.bookings[id]!!

    /**
     * This converts the charger's own count for a booking, dividing by 100 and then by 1000, into
     * the figure that energyConsumed is compared against in the assertion at the end of the test.
     */
    private fun energyOf(id: String) = charger.energyOf(charger.bookings[id]) / 100f / 1000f

    @Test
    fun controlsTheChargerUploadsEnergyAndLogsAndEndsTheBooking() {
        // The booking is active from now and lasts 60 (minutes, as the remaining time starting at
        // "59 " shows).
        val first = backEnd.addBooking("CHG001", "user-asha", "ACTIVE", Instant.now(), 60)
        var control = controlScreen()
        var screen = control.get()
        screen.button(R.string.start_charging).performClick()
        // The wait ends only once the charger itself reports that it is charging.
        ble { charger.isCharging.takeIf { it } }
        assertEquals(first, charger.current!!.id)
        assertEquals(app.getString(R.string.firmware_version_with_colon) + "2.2.2", screen.text(R.id.bolt_control_charger_firmware_text_view))
        assertTrue(screen.text(R.id.bolt_control_time_remaining_text_view).startsWith("59 "))
        val chg001 = backEnd.store.charger("CHG001")!!
        // Charger control uploads the firmware version it read from the charger into the back
        // end's specification.
        assertEquals("2.2.2", awaitMain { chg001.getAsJsonObject("specification").get("firmware").asString.takeIf { it == "2.2.2" } })
        // lastPing was cleared in controlScreen, so a non-null value here can only come from
        // charger control.
        awaitMain { chg001.getAsJsonObject("charger").get("lastPing").takeUnless { it.isJsonNull } }
        screen.requireViewById<View>(R.id.bolt_control_call_owner_button).performClick()
        assertEquals("tel:+919800000003", shadowOf(screen).nextStartedActivity.dataString)
        screen.onBackPressed() // leaves the charger charging
        control.pause().stop().destroy()

        // The second screen finds the charger still charging, so its button reads stop charging.
        control = controlScreen()
        screen = control.get()
        screen.button(R.string.stop_charging).performClick()
        ble { charger.isCharging.takeIf { !it } }
        // The dispensed energy is shown with three decimals in kWh, and it is below 1 kWh this
        // early.
        assertTrue(screen.text(R.id.bolt_control_energy_dispensed_text_view).matches(Regex(".* : 0\\.\\d{3} kWh")))
        val uploaded = awaitMain { booking(first).get("energyConsumed").asDouble.takeIf { it > 0 } }
        // The value uploaded while the screen runs is below the charger's own total at this point.
        assertTrue(uploaded < energyOf(first))
        screen.requireViewById<View>(R.id.bolt_control_end_booking_button).performClick()
        // Ending the booking asks for confirmation, and "yes" is taken on the dialog.
        ShadowDialog.getLatestDialog().requireViewById<View>(R.id.end_booking_yes_text_view).performClick()
        ble { screen.takeIf { it.isFinishing } }
        assertEquals(listOf("ENDED", "endedByUser"), listOf("bookingStatus", "remarks").map { booking(first).get(it).asString })
        // After the end, the charger holds no current booking and keeps the ended one as its
        // previous booking.
        assertEquals(listOf(null, first), listOf(charger.current?.id, charger.previous?.id))
        control.pause().stop().destroy()

        // The next booking ends 12 s from now; its screen reports the first one's energy and logs
        booking(first).remove("logs") // charger control for it may have synced some already
        // A 60-minute booking that began 3588 s ago has 3600 − 3588 = 12 s left.
        val next = backEnd.addBooking("CHG001", "user-asha", "ACTIVE", Instant.now().minusSeconds(3588), 60)
        control = controlScreen()
        screen = control.get()
        // No button is pressed: the screen finishes by itself once the booking runs out.
        ble { screen.takeIf { it.isFinishing } }
        control.pause().stop().destroy()
        // The first booking's energy now matches the charger's total to within 1e-6, not the
        // partial figure uploaded earlier.
        assertEquals(energyOf(first).toDouble(), booking(first).get("energyConsumed").asDouble, 1e-6)
        // The logs for the first booking arrive through the next booking's screen, and there are
        // two of them.
        assertEquals(2, booking(first).getAsJsonArray("logs").size())
        assertEquals("ACTIVE", booking(next).get("bookingStatus").asString)
    }
}
