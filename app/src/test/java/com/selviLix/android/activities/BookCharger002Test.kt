/*
 * Robolectric tests that drive the booking screen against the shared BackEnd store: each test
 * signs in with signIn002, opens the screen for a charger uid, and waits until the station name
 * has loaded before it reads the bill. Screens that the booking screen starts for a result go
 * through answer. answer builds the started screen from the request intent, lets the test fill it
 * in, and feeds the screen's result code and intent back to the caller. message() drains started
 * activities until it finds either the message screen or the charger-control launch, so both
 * outcomes read as one string. The payment classes' answerPaid flags are reset before each test,
 * so every payment is unpaid unless a test sets a flag.
 */
package com.selviLix.android.activities

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.cashfree.pg.CFPaymentActivity
import com.cashfree.pg.CFPaymentService
import com.google.gson.Gson
import com.selviLix.android.R
import com.selviLix.android.jsonStructures.Booking
import com.selviLix.android.managers.awaitMain
import com.selviLix.android.utilities.PREF_KEY_USER_OBJ
import com.selviLix.android.utilities.USER_PREFERENCES
import com.selviLix.stubs.backend.BackEnd
import com.shreyaspatil.easyupipayment.EasyUpiPayment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 2: the booking screen's bill, coupon and subscription, and its booking and payment paths. */
@RunWith(RobolectricTestRunner::class)
class BookCharger002Test {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Assigned in setUp; the tests both read and change its store, for example its subscriptions,
     * chargers and bookings.
     */
    private lateinit var backEnd: BackEnd

    @Before
    fun setUp() {
        backEnd = BackEnd.shared()
        // Both payment paths start each test answering unpaid; no test in this class turns them to
        // paid.
        CFPaymentService.answerPaid = false
        EasyUpiPayment.answerPaid = false
    }

    /** The booking screen as the scan tab opens it, once the charger and the user's chargers are loaded. */
    private fun bookScreen(uid: String): BoltBookChargerActivity {
        // The screen reads the charger uid under this extra key, which is the same key the scan
        // tab uses.
        val intent = Intent(app, BoltBookChargerActivity::class.java).putExtra("charger_uid_key", uid)
        val book = Robolectric.buildActivity(BoltBookChargerActivity::class.java, intent).setup().get()
        val station = book.requireViewById<TextView>(R.id.bolt_book_charger_station_name_value_text_view)
        // awaitMain keeps polling until the lambda gives a non-null value, and takeIf turns an
        // empty name into null. The helper therefore only returns once the charger's data is on
        // screen, which the bill assertions depend on.
        awaitMain { station.text.toString().takeIf { it.isNotEmpty() } }
        return book
    }

    private fun Activity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) = requireViewById<View>(id).performClick()

    /** Charging fee, subscription discount and amount due. */
    private fun BoltBookChargerActivity.bill() = listOf(text(R.id.bolt_book_charger_charging_fee_text_view),
        text(R.id.bolt_book_charger_subscription_discount_text_view), text(R.id.bolt_book_charger_amount_due_text_view))

    /** Runs the screen [from] started for a result and hands its result back. */
    private fun <T : Activity> Activity.answer(type: Class<T>, fill: T.() -> Unit = {}): Intent {
        // This takes the next activity started for a result, and the assertion checks that it is
        // the expected screen before anything runs it.
        val request = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals(type.name, request.component!!.className)
        // The screen is built from the caller's own request, so it sees every extra the caller put
        // in.
        val screen = Robolectric.buildActivity(type, request).setup().get()
        screen.fill()
        // This delivers the screen's result code and intent to the caller's onActivityResult, as
        // if the screen had finished on a device.
        shadowOf(this).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // The request is returned so that a caller can inspect its extras, as the Cashfree path
        // does with cf_stub_params.
        return request
    }

    /** The message the screen shows next, or the id of the booking it opens charger control for. */
    private fun Activity.message(): String = awaitMain {
        // generateSequence stops at the first null, and firstOrNull skips any other started
        // activity. While neither wanted intent has arrived, the lambda gives null and awaitMain
        // keeps waiting. The result is either the message text or the id of the Booking decoded
        // from the JSON extra with Gson.
        generateSequence { shadowOf(this).nextStartedActivity }.firstOrNull { it.hasExtra("error_text_message") || it.hasExtra("bookingObjectArgKey") }
    }.let { it.getStringExtra("error_text_message") ?: Gson().fromJson(it.getStringExtra("bookingObjectArgKey"), Booking::class.java).id }

    @Test
    fun theBillFollowsPricingCouponAndSubscriptionAndFreeOwnOrZeroBillsBookAtOnce() {
        signIn002() // Asha: 10 % off with her subscription; CHG001 costs ₹30 an hour, at least ₹10
        val book = bookScreen("CHG001")
        // ₹45 at ₹30 an hour is 1.5 hours. Ten percent of that is ₹4.5, and the amount due, 40.5,
        // shows as 41.
        assertEquals(listOf("₹45", "-₹4.5", "41"), book.bill())
        // Six presses down bring the fee to its ₹10 floor. Ten percent of 10 is 1.0, which leaves
        // 9 due.
        repeat(6) { book.click(R.id.bolt_book_charger_minus_button) }
        assertEquals(listOf("₹10", "-₹1.0", "9"), book.bill())
        // Fifty presses up end at ₹360, which is 12 hours at ₹30. The subscription takes ₹36 of
        // that, leaving 324.
        repeat(50) { book.click(R.id.bolt_book_charger_plus_button) }
        assertEquals(listOf("₹360", "-₹36.0", "324"), book.bill())

        // Tapping the coupon row opens the coupon screen for a result; answer then runs that
        // screen.
        book.click(R.id.bolt_book_charger_coupon_detail_linear_layout)
        book.answer(BoltApplyCouponActivity::class.java) {
            val list = requireViewById<RecyclerView>(R.id.bolt_apply_coupon_list_recycler_view)
            // This waits for the adapter to be set, and single() requires exactly one coupon row,
            // the one carrying FIRST20.
            assertTrue(awaitMain { list.takeIf { it.adapter != null }?.rowTexts() }.single().contains("FIRST20"))
            list.getChildAt(0).requireViewById<View>(R.id.bolt_coupon_apply_button).performClick()
        }
        assertEquals("-₹50.0", book.text(R.id.bolt_book_charger_coupon_discount_text_view)) // 20 %, at most ₹50
        // The arithmetic is 360 − 36 − 50 = 274. Twenty percent of either 360 or 324 is over the
        // ₹50 cap, so the cap decides the discount.
        assertEquals("274", book.text(R.id.bolt_book_charger_amount_due_text_view))
        assertEquals(app.getString(R.string.coupon_applied_succesfully), book.message())

        // The first subscription's first offer is switched to the CREDITS type in the stored JSON,
        // so it covers the booking instead of giving a percentage.
        backEnd.store.subscriptions[0].getAsJsonObject("subscriptionPolicy").getAsJsonArray("offers")[0].asJsonObject
            .addProperty("type", "CREDITS")
        // The charger is added with usageType PUBLIC_FREE; it is the "free to use" case in the
        // loop below.
        backEnd.addCharger("BOLT_FREE01", "AA:BB:CC:00:00:1F") { getAsJsonObject("charger").addProperty("usageType", "PUBLIC_FREE") }
        for (uid in listOf("CHG001", "CHG002", "BOLT_FREE01")) { // credits cover it; her own; free to use
            val screen = bookScreen(uid)
            // In each of the three cases, pressing pay books straight away, with no payment
            // screen. message() then returns the id from the charger-control launch.
            screen.click(R.id.bolt_book_charger_pay_using_upi_button)
            // If the store has no booking under that id, the test fails and names the id.
            val booking = screen.message().let { backEnd.store.bookings[it] ?: error(it) }
            assertEquals(listOf(uid, "user-asha", "ACTIVE", 0.0), listOf(booking.get("chargerId").asString,
                booking.get("userId").asString, booking.get("bookingStatus").asString, booking.get("amount").asDouble))
        }
    }

    @Test
    fun anUnpaidCashfreeBookingEndsAsAFailedPaymentAndAnUnpaidUpiOneBooksNothing() {
        val user = signIn002().apply { email = null } // Asha, as if she had given no e-mail
        // The user without an e-mail is written back under the preference key, so the booking
        // screen reads this version.
        app.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE).edit().putString(PREF_KEY_USER_OBJ, Gson().toJson(user)).apply()
        val book = bookScreen("CHG001")
        book.click(R.id.bolt_book_charger_pay_using_upi_button)
        // Pay does its work asynchronously, so this waits until a screen has been started for a
        // result before answering it.
        awaitMain { shadowOf(book).peekNextStartedActivityForResult() }
        book.answer(BoltEnterUserPhoneEmailForPaymentActivity::class.java) {
            // The phone field is hidden because the user already has a phone number; only the
            // e-mail is asked for.
            assertEquals(View.GONE, requireViewById<View>(R.id.bolt_eupefp_phone_layout).visibility)
            requireViewById<EditText>(R.id.bolt_eupefp_email_edit_text).setText("asha.pay@example.com")
            click(R.id.bolt_eupefp_submit_button)
        }
        // answerPaid is still false, so this payment screen returns unpaid.
        val payment = book.answer(CFPaymentActivity::class.java)
        @Suppress("UNCHECKED_CAST")
        val params = payment.getSerializableExtra("cf_stub_params") as Map<String, String>
        // The order amount is the amount due, 41, and the e-mail is the one typed on the previous
        // screen.
        assertEquals(listOf("asha.pay@example.com", "9800000001", "41.0"), listOf("customerEmail", "customerPhone", "orderAmount").map { params[it] })
        assertEquals(app.getString(R.string.payment_failed), book.message())
        val booking = backEnd.store.bookings.values.last()
        // The order id sent to payment is the booking's own id, and the unpaid result moves that
        // booking to TERMINATED_FAILED_PAYMENT.
        assertEquals(listOf(booking.get("bookingId").asString, "TERMINATED_FAILED_PAYMENT"), listOf(params["orderId"], booking.get("bookingStatus").asString))
        assertTrue(book.isFinishing)

        // A package under this name is installed, so the device has an app for the UPI path.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.apps.nbu.paisa.user" })
        backEnd.addCharger("BOLT_UPI001", "AA:BB:CC:00:00:2F") {
            // The charger carries a upi id and an explicit null paymentMethodId, which sends
            // payment through UPI instead of Cashfree.
            getAsJsonObject("paymentDetails").apply { add("paymentMethodId", null); addProperty("upi", "meera@upi") }
        }
        val upi = bookScreen("BOLT_UPI001")
        val before = backEnd.store.bookings.size
        upi.click(R.id.bolt_book_charger_pay_using_upi_button)
        assertEquals(app.getString(R.string.payment_failed), upi.message())
        // An unpaid UPI payment adds no booking at all, unlike the Cashfree path, which creates
        // one and marks it failed.
        assertEquals(before, backEnd.store.bookings.size)
    }
}
