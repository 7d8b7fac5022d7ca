/*
 * Checks three profile list screens under Robolectric, using data seeded through the shared
 * BackEnd and a user signed in with signIn002. Each test builds the activity, waits with awaitMain
 * until the RecyclerView's adapter holds the expected rows, and then checks the row texts or the
 * intent a click starts. The customer support screen needs no back end and only checks the shown
 * contacts and the dial intent.
 */
package com.selviLix.android.activities

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.selviLix.android.R
import com.selviLix.android.jsonStructures.Booking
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
import java.time.temporal.ChronoUnit.DAYS
import java.time.temporal.ChronoUnit.MINUTES

/** The profile's list screens: subscriptions and active bookings from the back end; customer support. */
@RunWith(RobolectricTestRunner::class)
class Lists002Test {

    @Test
    fun subscriptionsShowTheUsersRunningSubscription() {
        BackEnd.shared()
        signIn002()
        val screen = Robolectric.buildActivity(BoltSubscriptionsActivity::class.java).setup().get()
        val list = screen.requireViewById<RecyclerView>(R.id.bolt_subscriptions_list_recycler_view)
        // Waits until an adapter is set and there is exactly one row, then checks that row's
        // texts.
        val row = awaitMain { list.takeIf { it.adapter != null }?.rowTexts()?.singleOrNull() }
        assertTrue(row.containsAll(listOf("Bolt Plus", "10% off every booking", "DISCOUNT")))
    }

    @Test
    fun theActiveListShowsActiveBookingsByStartAndManageOpensChargerControl() {
        val backEnd = BackEnd.shared()
        signIn002()
        // Two active bookings that started 5 and 30 minutes ago, plus one ended booking a day old.
        // Because two rows are expected, the ended booking must not be listed.
        val later = backEnd.addBooking("CHG002", "user-asha", "ACTIVE", Instant.now().minus(5, MINUTES))
        val earlier = backEnd.addBooking("CHG001", "user-asha", "ACTIVE", Instant.now().minus(30, MINUTES))
        backEnd.addBooking("CHG001", "user-asha", "ENDED", Instant.now().minus(1, DAYS))

        val screen = Robolectric.buildActivity(BoltActiveBookingListActivity::class.java).setup().get()
        val list = screen.requireViewById<RecyclerView>(R.id.bolt_active_booking_list_recycler_view)
        val rows = awaitMain { list.takeIf { it.adapter?.itemCount == 2 }?.rowTexts() }
        // The rows are ordered by start time, earliest first. The id view shows each id from its
        // seventeenth character on.
        assertEquals(listOf(earlier.substring(16), later.substring(16)),
            (0..1).map { list.getChildAt(it).requireViewById<TextView>(R.id.bolt_booking_id_text_view).text.toString() })
        assertTrue(rows[0].containsAll(listOf("CHG001", "Meera Iyer")))

        // On this screen the row's bolt_booking_sync_button is the manage button.
        list.getChildAt(0).requireViewById<TextView>(R.id.bolt_booking_sync_button).performClick()
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(BoltChargerControlActivity::class.java.name, opened.component!!.className)
        // The first row's booking travels as JSON in bookingObjectArgKey, and the list closes
        // itself afterwards.
        assertEquals(earlier, Gson().fromJson(opened.getStringExtra("bookingObjectArgKey"), Booking::class.java).id)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun customerSupportShowsTheContactsAndDials() {
        val screen = Robolectric.buildActivity(BoltCustomerSupportDetailsActivity::class.java).setup().get()
        assertEquals("+91 0000000000", screen.requireViewById<TextView>(R.id.bolt_customer_support_phone_text_view).text.toString())
        assertEquals("support@company.example", screen.requireViewById<TextView>(R.id.bolt_customer_support_email_value_text_view).text.toString())
        screen.requireViewById<android.view.View>(R.id.bolt_customer_support_phone_image_view).performClick()
        val dial = shadowOf(screen).nextStartedActivity
        // The dial intent carries the shown number without its space.
        assertEquals(Intent.ACTION_DIAL to "tel:+910000000000", dial.action to dial.data.toString())
    }
}
