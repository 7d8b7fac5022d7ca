package com.selviLix.android.ui.activities

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.selviLix.android.APP_TOKEN
import com.selviLix.android.BoltSdk
import com.selviLix.android.R
import com.selviLix.android.awaitRunning
import com.selviLix.android.eventbus.EventMessage
import com.selviLix.android.signIn
import com.selviLix.stubs.backend.BackEnd
import com.selviLix.stubs.backend.book
import com.selviLix.stubs.backend.json
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The choose-payment flow: wallet or top-up, adding money, and the postpaid bill with its coupon. */
@RunWith(RobolectricTestRunner::class)
class ChoosePaymentTypeActivityTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val backEnd = BackEnd.shared()
    private val store = backEnd.store
    /**
     * Filled by onEventBusMessage in delivery order and compared as a whole, so any extra or
     * missing event fails a test.
     */
    private val posted = ArrayList<String>()

    @Subscribe
    fun onEventBusMessage(event: EventMessage) {
        posted += "${event.status} ${event.amount}"
    }

    @Before
    fun setUp() {
        // Signs in user-asha, the user whose wallet and bookings the tests use.
        signIn(backEnd, "user-asha")
        BoltSdk.clearManagers()
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        // The default EventBus lives for the whole run, so a booking manager left registered would
        // receive later tests' events; it is unregistered only if it did register.
        BoltSdk.getBookingManager(TestLifecycle).let { if (EventBus.getDefault().isRegistered(it)) EventBus.getDefault().unregister(it) }
    }

    /**
     * A lifecycle owner that never leaves its initial state, used only to look up the booking
     * manager in tearDown.
     */
    private object TestLifecycle : androidx.lifecycle.LifecycleOwner {
        override val lifecycle = androidx.lifecycle.LifecycleRegistry(this)
    }

    /** A booking on CHG001 as the payment screens get it (BookingData JSON). */
    private fun bookingJson(type: String, energy: Double = 0.0): String {
        // Books CHG001 for user-asha with 1.0 and the given booking type, then sets
        // energyConsumed, which the postpaid bill prices.
        val booking = store.book("CHG001", "user-asha", 1.0, type).apply { addProperty("energyConsumed", energy) }
        return json("booking" to booking, "status" to 200, "chargerDetails" to store.charger("CHG001")).toString()
    }

    /** As CashFreePaymentStrategy opens it for a prepaid booking of [amount]. */
    private fun openPrepaid(amount: Int) = open(Intent().putExtra("cf_params", hashMapOf("orderAmount" to "$amount.0"))
        .putExtra("cf_token", "cf-token").putExtra("prepaidBooking", true).putExtra("bookingObjectArgKey", bookingJson("INSTANT_PREPAID")))

    /** As the charger control screen opens it when a postpaid booking's payment is due. */
    private fun openPostpaid() = open(Intent().putExtra("prepaidBooking", false)
        .putExtra("bookingObjectArgKey", bookingJson("INSTANT_POSTPAID", 2.5)).putExtra("KeyEnergyConsumed", 2.5))

    /**
     * Adds the user id and app token every caller sends, then runs the activity through create,
     * start and resume before returning it.
     */
    private fun open(extras: Intent): ChoosePaymentTypeActivity {
        val intent = Intent(context, ChoosePaymentTypeActivity::class.java).putExtras(extras)
            .putExtra("userId", "user-asha").putExtra("appToken", APP_TOKEN)
        return Robolectric.buildActivity(ChoosePaymentTypeActivity::class.java, intent).setup().get()
    }

    private fun ChoosePaymentTypeActivity.nav(): NavController =
        (supportFragmentManager.findFragmentById(R.id.nav_host_choose_payment_fragment) as NavHostFragment).navController

    /** A view of the screen, or of the sheet it shows. */
    private fun ChoosePaymentTypeActivity.view(id: Int): View =
        awaitRunning { findViewById<View>(id) ?: ShadowDialog.getLatestDialog()?.findViewById<View>(id) }

    private fun ChoosePaymentTypeActivity.shown(id: Int): String = (view(id) as TextView).text.toString()

    private fun ChoosePaymentTypeActivity.proceedWhenReady(): View =
        awaitRunning { findViewById<View>(R.id.choosePaymentTypeProceedButton)?.takeIf { it.isEnabled } }

    /**
     * Reads user-asha's wallet balance straight from the store; it starts at 500, as the unpaid
     * top-up test shows by finding it unchanged.
     */
    private fun balance() = store.wallets.getValue("user-asha").get("walletBalance").asDouble

    @Test
    fun paysFromTheWalletWhenTheBalanceSuffices() {
        val screen = openPrepaid(200)
        screen.proceedWhenReady().performClick()
        assertFalse(screen.view(R.id.choosePaymentTypeProceedButton).isEnabled) // no second debit
        // awaitRunning waits for a non-null result, so takeIf turns false into null and keeps
        // waiting until the activity finishes.
        awaitRunning { screen.isFinishing.takeIf { it } }
        // The 500 balance less the 200 order leaves 300.
        assertEquals(300.0, balance(), 0.0)
        assertEquals(listOf("PayFromWalletPrePaidSuccessful 200"), posted)
    }

    @Test
    fun addsMoneyWhenTheBalanceIsTooLowAndTheTopUpStaysUnpaid() {
        // 800 is more than the 500 balance, so proceeding leads to the add-to-wallet screen
        // instead of a debit.
        val screen = openPrepaid(800)
        screen.proceedWhenReady().performClick()
        awaitRunning { screen.nav().currentDestination?.id?.takeIf { it == R.id.addToWalletFragment } }

        screen.view(R.id.addToWalletButton).performClick() // an empty amount is ignored
        (screen.view(R.id.addToWalletEditText) as TextView).text = "300"
        screen.view(R.id.addToWalletButton).performClick()
        // Adding money opens the order's payment link through an ACTION_VIEW intent.
        val payment = awaitRunning { shadowOf(screen).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, payment.action)
        // single() also proves that the ignored empty click created no order.
        val order = store.walletOrders.values.single()
        assertEquals("300 ACTIVE", "${order.get("order_amount").asInt} ${order.get("order_status").asString}")
        assertEquals(order.get("payment_link").asString, payment.dataString)

        // Unpaid, the countdown runs out and the sheet closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(125))
        // The sheet closes without the screen navigating away, and with nothing paid the balance
        // is still 500.
        assertEquals(R.id.addToWalletFragment, screen.nav().currentDestination?.id)
        assertEquals(500.0, balance(), 0.0)
    }

    @Test
    fun postpaidBillTakesTheCouponChosenInTheSheet() {
        // Before any coupon, summary and fare both show 60 (30 for energy plus 30 for time), and
        // the discount is 0.
        val screen = openPostpaid()
        // 2.5 kWh at 12 and 1 h at 30.
        assertEquals("60 60 0", listOf(R.id.postpaidPricingBookingSummaryFee, R.id.postpaidPricingBookingFareFee,
            R.id.postpaidPricingBookingDiscountFee).joinToString(" ") { screen.shown(it) })

        screen.view(R.id.postpaidPricingViewAllCoupon).performClick()
        val list = screen.view(R.id.selectCouponListPostPaidBooking) as RecyclerView
        // The coupon adapter fills asynchronously, so this waits for the one coupon the store
        // holds.
        awaitRunning { list.adapter?.itemCount?.takeIf { it == 1 } }
        // A RecyclerView inside a dialog has no child views until it is measured and laid out, and
        // getChildAt(0) needs one.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        list.getChildAt(0)!!.findViewById<View>(R.id.apply)!!.performClick() // FIRST20: 20 %

        // 20 % of 60 takes 12 off, so the summary settles at 48 and the coupon field shows the
        // code.
        awaitRunning { screen.shown(R.id.postpaidPricingBookingSummaryFee).takeIf { it == "48" } }
        assertEquals("FIRST20 12", "${screen.shown(R.id.postpaidPricingViewAllCoupon)} ${screen.shown(R.id.postpaidPricingBookingDiscountFee)}")
    }

    @Test
    fun couponSheetSaysSoWhenThereAreNoCoupons() {
        // Cleared before opening so the screen finds no coupons from the start.
        store.coupons.clear()
        val screen = openPostpaid()
        screen.view(R.id.postpaidPricingViewAllCoupon).performClick()
        awaitRunning { screen.view(R.id.noCoupons).takeIf { it.visibility == View.VISIBLE } }
    }
}
