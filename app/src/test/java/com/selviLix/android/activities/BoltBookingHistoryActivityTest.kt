package com.selviLix.android.activities

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.selviLix.android.R
import com.selviLix.android.managers.awaitMain
import com.selviLix.stubs.backend.BackEnd
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS
import java.time.temporal.ChronoUnit.MINUTES

/** Booking history: finished bookings of the last 7, 14 or 30 days, their totals, chart and list. */
@RunWith(RobolectricTestRunner::class)
class BoltBookingHistoryActivityTest {

    @Test
    fun filtersTheFinishedBookingsBy7_14And30Days() {
        val backEnd = BackEnd.shared()
        signIn002()
        val now = Instant.now()
        // The asserts count only user-asha's finished bookings, ENDED or TERMINATED; the ACTIVE
        // one, user-meera's and the 45-day-old one appear in no filter.
        backEnd.addBooking("CHG001", "user-asha", "ENDED", now.minus(2, DAYS), amount = 100.0)
        backEnd.addBooking("CHG001", "user-asha", "TERMINATED", now.minus(10, DAYS), amount = 50.5)
        backEnd.addBooking("CHG001", "user-asha", "ENDED", now.minus(20, DAYS), amount = 30.0)
        backEnd.addBooking("CHG001", "user-asha", "ENDED", now.minus(45, DAYS), amount = 70.0)
        backEnd.addBooking("CHG001", "user-asha", "ACTIVE", now.minus(5, MINUTES), amount = 40.0)
        backEnd.addBooking("CHG001", "user-meera", "ENDED", now.minus(1, DAYS), amount = 90.0)

        val history = Robolectric.buildActivity(BoltBookingHistoryActivity::class.java).setup().get()
        val expense = history.requireViewById<TextView>(R.id.bolt_booking_history_expense_text_view)
        val count = history.requireViewById<TextView>(R.id.bolt_booking_history_booking_count_text_view)
        val list = history.requireViewById<RecyclerView>(R.id.bolt_booking_history_list_recycler_view)
        val chart = history.requireViewById<RecyclerView>(R.id.bolt_booking_history_bar_chart_recycler_view)

        // Opens on the last 7 days.
        awaitMain { count.text.toString().takeIf { it.trim() == "1" } }
        // The count is awaited first because the bookings arrive from the back end asynchronously.
        // Within 7 days only the 2-day booking qualifies, so the expense is the rupee sign, 100
        // and a trailing space.
        assertEquals(history.getString(R.string.rupee) + "100 ", expense.text.toString())
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(true, chart.adapter!!.itemCount > 0)

        // Each entry is ((dialog row, expected count), expected total). Row 1 gives 100 + 50.5 =
        // 150.5 over two bookings, asserted as "150"; row 2 adds the 20-day 30.0 for 180.5 over
        // three, asserted as "180".
        listOf(1 to "2" to "150", 2 to "3" to "180").forEach { (choice, expected) ->
            history.requireViewById<android.view.View>(R.id.bolt_booking_history_layout_filter).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, choice.first, 0)
            awaitMain { count.text.toString().takeIf { it.trim() == choice.second } }
            assertEquals(history.getString(R.string.rupee) + expected + " ", expense.text.toString())
            assertEquals(choice.second.toInt(), list.rowTexts().size)
        }
    }
}
