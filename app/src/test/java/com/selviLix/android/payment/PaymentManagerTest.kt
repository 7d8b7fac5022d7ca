/*
 * Checks which strategy PaymentManager picks for a booking's payment type, and what
 * EasyUpiPaymentStrategy records. The test instance subscribes to the default EventBus, so each
 * EventMessage lands in posted as its status and message. tearDown unregisters it, resets
 * EasyUpiPayment.answerPaid and clears PaymentStore.transactionDetailsMap, because that static
 * state would otherwise carry into the next case. Bookings are created in the BackEnd store,
 * adjusted, and turned into BookingData through Gson.
 */
package com.selviLix.android.payment

import android.os.Looper
import androidx.activity.ComponentActivity
import com.selviLix.android.BoltUser
import com.selviLix.android.data.BookingData
import com.selviLix.android.data.Charger
import com.selviLix.android.eventbus.EventMessage
import com.selviLix.android.signIn
import com.selviLix.stubs.backend.BackEnd
import com.selviLix.stubs.backend.book
import com.selviLix.stubs.backend.json
import com.google.gson.Gson
import dev.shreyaspatil.easyupipayment.EasyUpiPayment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The payment strategies that PaymentManager picks by a booking's payment type, and the UPI one. */
@RunWith(RobolectricTestRunner::class)
class PaymentManagerTest {
    private val backEnd = BackEnd.shared()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val payments = object : PaymentManager() {}
    private val posted = ArrayList<String>()
    private lateinit var user: BoltUser

    @Subscribe
    fun onEventBusMessage(event: EventMessage) {
        posted += "${event.status} ${event.message}"
    }

    @Before
    fun setUp() {
        user = signIn(backEnd, "user-asha", activity)
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        EasyUpiPayment.answerPaid = false
        PaymentStore.transactionDetailsMap.clear()
    }

    private fun booking(paymentType: String): BookingData {
        // The store makes an instant prepaid booking. Its payment type and transaction id are then
        // overwritten, so each case picks its strategy and the transaction id shows in the posted
        // message.
        val booking = backEnd.store.book("CHG001", "user-asha", 1.0, "INSTANT_PREPAID")
        booking.addProperty("paymentType", paymentType)
        booking.addProperty("transactionId", "txn-9")
        // Wrapped in the same shape (booking, status and chargerDetails) that the app parses into
        // BookingData.
        return Gson().fromJson(json("booking" to booking, "status" to 200, "chargerDetails" to backEnd.store.charger("CHG001")),
            BookingData::class.java)
    }

    @Test
    fun customPaymentSucceedsWithoutCharging() {
        payments.choosePaymentMethodAndPay(user, 30, activity, booking("CUSTOM"))
        // CUSTOM posts success with the booking's transaction id and charges nothing.
        assertEquals(listOf("Transaction successful txn-9"), posted)
    }

    @Test
    fun otherPaymentTypesStartNoPayment() {
        payments.choosePaymentMethodAndPay(user, 30, activity, booking("WALLET"))
        assertEquals(emptyList<String>(), posted)
        // WALLET neither posts anything nor starts an activity from this call.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun upiPaymentStaysUnpaidUnlessTheAppSaysPaid() {
        val charger = Gson().fromJson("""{"UID": "CHG001", "upi": "meera@upi", "contactName": "Meera Iyer"}""", Charger::class.java)
        // With answerPaid false the UPI flow ends unpaid, so nothing is stored for the charger.
        EasyUpiPaymentStrategy(charger, user, activity).pay(30)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptySet<String>(), PaymentStore.transactionDetailsMap.keys)

        EasyUpiPayment.answerPaid = true
        EasyUpiPaymentStrategy(charger, user, activity).pay(30)
        shadowOf(Looper.getMainLooper()).idle()
        // Once the UPI result says paid, the details are stored under the charger's UID.
        assertEquals(setOf("CHG001"), PaymentStore.transactionDetailsMap.keys)
    }
}
