/*
 * Runs BookingManager through BoltSdk against the shared BackEnd's store and StandInCharger
 * devices, checking callback events, the screens it starts and what the store holds afterwards. A
 * test usually searches a charger first, powering on a StandInCharger with the BLE name, MAC and
 * key from the store and waiting for the found event. The booking and pricing calls then work on
 * that selected charger. Payment paths open ChoosePaymentTypeActivity, and their outcome comes
 * back either as a gateway activity result or as an EventBus message that the manager receives.
 * tearDown unregisters the manager from EventBus and clears the stored gateway responses, so
 * nothing carries into the next test.
 */
package com.selviLix.android.managers

import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import com.cashfree.pg.CFPaymentActivity
import com.selviLix.android.BoltSdk
import com.selviLix.android.BoltUser
import com.selviLix.android.R
import com.selviLix.android.api.v3.data.AddFeedbackRequest
import com.selviLix.android.api.v3.data.BookingLog
import com.selviLix.android.api.v3.data.FeedbackQuestionsByRating
import com.selviLix.android.awaitRunning
import com.selviLix.android.data.Booking
import com.selviLix.android.data.BookingData
import com.selviLix.android.data.Coupon
import com.selviLix.android.eventbus.EventMessage
import com.selviLix.android.payment.PaymentStore
import com.selviLix.android.signIn
import com.selviLix.android.ui.activities.BoltSplashScreenActivity
import com.selviLix.android.ui.activities.CashFreePaymentActivity
import com.selviLix.android.ui.activities.ChoosePaymentTypeActivity
import com.selviLix.stubs.backend.BackEnd
import com.selviLix.stubs.backend.book
import com.selviLix.stubs.backend.logEnergy
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.charger.StandInCharger
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue

/** BookingManager's jobs, through BoltSdk, against the stand-in back end and stand-in chargers. */
@RunWith(RobolectricTestRunner::class)
class BookingManagerTest {
    private val backEnd = BackEnd.shared()
    private val store = backEnd.store
    /**
     * A real activity built by Robolectric, so started screens can be read back through its
     * shadow.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val events = ConcurrentLinkedQueue<String>()
    /**
     * Kept from onPaymentDue so the postpaid test can pass that same booking to
     * payForLastPostpaidBooking.
     */
    private var due: Booking? = null
    /**
     * Kept from onCouponsAvailable so a returned Coupon can be priced by getPayableBookingAmount.
     */
    private var coupons: List<Coupon> = emptyList()
    private lateinit var user: BoltUser
    private lateinit var manager: BookingManager

    private val recorder = object : BookingManager.Callback {
        override fun onChargerFound(chargerId: String, status: String) { events += "found $chargerId $status" }
        override fun onError(message: String) { events += "error $message" }
        override fun onBookingSuccessful() { events += "booked" }
        override fun onPaymentPending(message: String, amount: Int) { events += "pending $amount $message" }
        override fun onPaymentDue(booking: Booking, message: String) { due = booking; events += "due ${booking.id} $message" }
        override fun onBookingsAvailable(bookings: List<Booking>) { events += "previous " + bookings.map { it.id } }
        override fun onBookingEnded(booking: Booking) { events += "ended ${booking.id} ${booking.paymentStatus}" }
        override fun onBookingCanceled(bookingId: String) { events += "canceled $bookingId" }
        override fun onActiveBooking(bookings: List<Booking>) { events += "active " + bookings.map { it.id } }
        override fun onFeedbackQuestionsAvailable(feedbackQuestions: HashMap<String, FeedbackQuestionsByRating>) {
            events += "questions " + feedbackQuestions.keys.sorted()
        }
        override fun onFeedbackAdded(message: String) { events += "feedback $message" }
        override fun onBookingLogsAvailable(bookingLogs: List<BookingLog>) { events += "logs " + bookingLogs.map { it.energy } }
        override fun onCouponsAvailable(coupon: List<Coupon>) { coupons = coupon; events += "coupons " + coupon.map { it.name } }
    }

    @Before
    fun setUp() {
        user = signIn(backEnd, "user-asha", activity)
        // Managers are cleared before getBookingManager, so the manager used here is not one
        // created in an earlier test.
        BoltSdk.clearManagers()
        manager = BoltSdk.getBookingManager(TestOwner()).apply { addCallback(recorder) }
    }

    @After
    fun tearDown() {
        manager.cleanUp()
        // The manager receives EventBus posts; unregistering stops an old manager from reacting to
        // a later test's posts.
        EventBus.getDefault().unregister(manager)
        // Gateway responses are kept in PaymentStore across tests, so the map is emptied here.
        PaymentStore.cashFreeResponseMap.clear()
    }

    /**
     * poll gives null on an empty queue, so awaitMain keeps waiting until an event arrives.
     */
    private fun next(): String = awaitMain { events.poll() }

    /** Powers on the stand-in for a seeded charger and searches it, as a user does before booking. */
    private fun search(chargerId: String) {
        val spec = store.charger(chargerId)!!.getAsJsonObject("specification")
        // The phone's Bluetooth must be on before the charger can be found.
        StandInCharger.phoneBluetoothOn()
        StandInCharger(spec.get("bleName").asString, spec.get("bleMac").asString, aesKey = spec.get("key").asString).powerOn()
        manager.searchCharger(user, chargerId)
        // awaitRunning waits for the found event; the expected text ends with a space.
        assertEquals("found $chargerId Charger $chargerId found ", awaitRunning { events.poll() })
    }

    /**
     * nextStartedActivity is null until a screen is started, so this waits for the next one and
     * consumes it.
     */
    private fun startedScreen(): Intent = awaitMain { shadowOf(activity).nextStartedActivity }

    private fun chargerStatus(chargerId: String) = store.charger(chargerId)!!.getAsJsonObject("charger").get("chargerStatus").asString

    @Test
    fun searchChargerRefusesAChargerInUse() {
        // A charger marked BOOKED in the store is refused without any device search.
        store.charger("CHG001")!!.getAsJsonObject("charger").addProperty("chargerStatus", "BOOKED")
        manager.searchCharger(user, "CHG001")
        assertEquals("error Charger is not available", next())
    }

    @Test
    fun searchChargerGivesUpWhenTheChargerIsOutOfRange() {
        StandInCharger.phoneBluetoothOn()
        manager.searchCharger(user, "CHG001")
        val looper = shadowOf(Looper.getMainLooper())
        // Bluetooth is on but no charger is powered, so the search can only end by giving up;
        // idleFor moves the main looper's clock 151 seconds ahead to get there.
        val error = awaitMain { looper.idleFor(Duration.ofSeconds(151)); events.poll() }
        assertEquals("error " + activity.getString(R.string.unable_to_locate_charger), error)
    }

    @Test
    fun bookingTheUsersOwnChargerIsFreeAndOpensTheBookingScreen() {
        search("CHG002")
        // The array holds the payable amount, the base, the coupon discount and the subscription
        // discount, as the coupon test bears out (21 = 30 - 6 - 3); on the user's own charger all
        // four are zero.
        assertArrayEquals(intArrayOf(0, 0, 0, 0), manager.getPayableBookingAmount(60, null))
        // Booking one's own charger skips payment, reports booked and opens the splash screen.
        manager.bookCharger(user, "CHG002", null, "4W", activity, "Nexon EV", "Tata")
        assertEquals("booked", next())
        val screen = startedScreen()
        assertEquals(BoltSplashScreenActivity::class.java.name, screen.component!!.className)
        // The booking travels to that screen as JSON under bookingObjectArgKey.
        val booking = Gson().fromJson(screen.getStringExtra("bookingObjectArgKey"), BookingData::class.java).booking
        assertEquals("INSTANT_PREPAID PAYMENT_COMPLETE", "${booking.bookingType} ${booking.paymentStatus}")
        // The store now marks the charger BOOKED.
        assertEquals("BOOKED", chargerStatus("CHG002"))
    }

    @Test
    fun payToBookGoesToCashfreeAndAnUnpaidBookingCanBeCancelled() {
        // A time-priced charger is paid through Cashfree: 1 h at 30, less Asha's 10 % subscription.
        store.charger("CHG001")!!.getAsJsonObject("paymentDetails").addProperty("tariffMode", "HOURLY")
        search("CHG001")
        // One hour at 30 per hour, less a 10 % subscription: 30 - 3 = 27.
        val amount = manager.getPayableBookingAmount(60, null)[0]
        assertEquals(27, amount)
        manager.payAmountToBook(user, amount, "2W", activity, "Chetak", "Bajaj")

        val choose = startedScreen()
        assertEquals(ChoosePaymentTypeActivity::class.java.name, choose.component!!.className)
        // The gateway parameters travel as a serializable map, with the amount as a decimal and
        // the currency beside it.
        val params = choose.getSerializableExtra("cf_params") as HashMap<*, *>
        assertEquals("27.0 INR", "${params["orderAmount"]} ${params["orderCurrency"]}")
        // The order id is the booking id, so the store can be looked up by it.
        val bookingId = params["orderId"] as String
        // Before any payment the booking is only initialised.
        assertEquals("PAYMENT_INITIALISED", store.bookings[bookingId]!!.get("paymentStatus").asString)

        // The gateway (stand-in) answers unpaid.
        val payment = Robolectric.buildActivity(CashFreePaymentActivity::class.java,
            Intent(activity, CashFreePaymentActivity::class.java).putExtras(choose.extras!!)).setup().get()
        // The payment activity starts the gateway for a result; the test builds the gateway
        // activity from that intent and hands its result straight back.
        val gateway = shadowOf(payment).nextStartedActivityForResult
        val answer = shadowOf(Robolectric.buildActivity(CFPaymentActivity::class.java, gateway.intent).setup().get())
        shadowOf(payment).receiveResult(gateway.intent, answer.resultCode, answer.resultIntent)
        // An unpaid answer reports the amount due together with the payment-failed text.
        assertEquals("pending 27 " + activity.getString(R.string.payment_failed), next())

        // cancelBooking takes no id; it cancels the booking left unpaid above and frees the
        // charger.
        manager.cancelBooking(user)
        assertEquals("canceled $bookingId", next())
        assertEquals("AVAILABLE", chargerStatus("CHG001"))
    }

    @Test
    fun aPaidBookingOpensOnceTheServerConfirmsThePaymentAndTheNextIsBookedOnItsOwn() {
        store.charger("CHG001")!!.getAsJsonObject("paymentDetails").addProperty("tariffMode", "HOURLY")
        search("CHG001")
        manager.payAmountToBook(user, manager.getPayableBookingAmount(60, null)[0], "2W", activity, "Chetak", "Bajaj")
        val bookingId = (startedScreen().getSerializableExtra("cf_params") as HashMap<*, *>)["orderId"] as String

        // The choose-payment screen paid 27 from the wallet and reports it; the server confirms it.
        BoltSdk.getWalletManager().useFromWallet(activity, 27, "user-asha", user.apiToken, "CHG001")
        // Waits until the wallet debit is in the store before posting the success message.
        awaitMain { store.walletTransactions.firstOrNull() }
        // The manager learns of the wallet payment only through this EventBus message, not through
        // a callback.
        EventBus.getDefault().post(EventMessage("PayFromWalletPrePaidSuccessful", "SELF"))
        assertEquals("booked", next())
        assertEquals(BoltSplashScreenActivity::class.java.name, startedScreen().component!!.className)
        // The store now marks the booking paid.
        assertEquals("PAYMENT_COMPLETE", store.bookings[bookingId]!!.get("paymentStatus").asString)

        // That payment was the booking's own: the next booking (the user's own charger) goes ahead.
        search("CHG002")
        manager.bookCharger(user, "CHG002", null, "4W", activity, "Nexon EV", "Tata")
        assertEquals("booked", next())
    }

    @Test
    fun postpaidBookingOpensTheBookingScreenAndIsPaidFromTheWalletAfterItEnds() {
        search("CHG001")
        // Postpaid needs no payment up front and books straight away.
        manager.postPaidBooking(user, 60, "2W", activity)
        assertEquals("booked", next())
        val screen = startedScreen()
        val id = Gson().fromJson(screen.getStringExtra("bookingObjectArgKey"), BookingData::class.java).booking.id
        // Checks both the booking type in the store and that the charger became BOOKED.
        assertEquals("INSTANT_POSTPAID BOOKED", store.bookings[id]!!.let { "${it.get("bookingType").asString} ${chargerStatus("CHG001")}" })

        // The charger control screen ended it after 2.5 kWh: 2.5 × 12 + 1 h × 30 = 60, unpaid.
        store.bookings[id]!!.apply {
            addProperty("bookingStatus", "ENDED"); addProperty("energyConsumed", 2.5)
            addProperty("amount", 60); addProperty("paymentStatus", "PAYMENT_PENDING")
        }
        // The charger is set AVAILABLE again, since a charger marked BOOKED is refused at search.
        store.charger("CHG001")!!.getAsJsonObject("charger").addProperty("chargerStatus", "AVAILABLE")
        // Searching a kWh charger again reports the unpaid postpaid booking as due.
        manager.searchCharger(user, "CHG001")
        // This search reports the due booking instead of a found event, and the recorder keeps it
        // in due.
        assertEquals("due $id Please pay due amount to continue", awaitRunning { events.poll() })
        // Paying the due booking opens the choose-payment screen.
        manager.payForLastPostpaidBooking(user, due!!)
        val choose = startedScreen()
        assertEquals(ChoosePaymentTypeActivity::class.java.name, choose.component!!.className)
        // Defaults of true and 0.0 ensure that the false flag and the 2.5 really came from the
        // intent.
        assertEquals("false 2.5", "${choose.getBooleanExtra("prepaidBooking", true)} ${choose.getDoubleExtra("KeyEnergyConsumed", 0.0)}")

        // The choose-payment screen paid 60 from the wallet and reports it.
        BoltSdk.getWalletManager().useFromWallet(activity, 60, "user-asha", user.apiToken, "CHG001")
        awaitMain { store.walletTransactions.firstOrNull() }
        // Postpaid success carries the amount and the booking id on the message, so the manager
        // can end the right booking.
        EventBus.getDefault().post(EventMessage("PayFromWalletPostPaidSuccessful", "SELF").apply { this.amount = 60; bookingId = id })
        // The ended booking is reported as paid.
        assertEquals("ended $id PAYMENT_COMPLETE", next())
    }

    @Test
    fun activeAndPreviousBookings() {
        // A booking written straight into the store counts as active for the user.
        val id = store.book("CHG001", "user-asha", 1.0, "INSTANT_PREPAID").get("bookingId").asString
        manager.getActiveBooking(user)
        assertEquals("active [$id]", next())
        manager.openActiveBooking(user, id, activity)
        val screen = startedScreen()
        assertEquals(BoltSplashScreenActivity::class.java.name, screen.component!!.className)
        // The booking JSON in the extra contains its id.
        assertTrue(screen.getStringExtra("bookingObjectArgKey")!!.contains(id))
        manager.getPreviousBookings(user)
        // Previous bookings hold only the seeded one, not the active one.
        assertEquals("previous [seed-booking-1]", next())
    }

    @Test
    fun estimatesWithCouponsAndTheSubscription() {
        search("CHG001") // kWh tariff: 30 per hour, 12 per kWh; Asha's subscription takes 10 %
        // 90 minutes of a four-wheeler (2 kWh an hour): 45 + 36 = 81, and 10 % more.
        assertEquals(89.1, manager.getPostPaidEstimateAmount(90, "FOUR_WHEELER")[0], 0.001)
        manager.getAvailableCoupons(user)
        assertEquals("coupons [FIRST20]", next()) // 20 %, at most 50; OLD10 has expired
        // One hour: 30, less 6 for the coupon and 3 for the subscription.
        assertArrayEquals(intArrayOf(21, 30, 6, 3), manager.getPayableBookingAmount(60, coupons[0]))
        // Postpaid, 2.5 kWh in 1 h: 30 + 30 = 60, less 12 for the coupon and 6 for the subscription.
        assertArrayEquals(intArrayOf(42, 60, 12, 6), manager.getPayableBookingAmount(2.5, 1.0, coupons[0], manager.selectedCharger!!))
    }

    @Test
    fun feedbackQuestionsAndAnswer() {
        manager.getFeedbackQuestions(user, "CHARGER")
        // Questions come keyed by rating, and the keys print sorted.
        assertEquals("questions [1, 5]", next())
        manager.addUserFeedback(user, AddFeedbackRequest("5", true,
            arrayListOf(AddFeedbackRequest.Response("q-5", arrayListOf("Fast charging"))), "seed-booking-1", "CHG001", "CHARGER"))
        assertEquals("feedback Feedback added", next())
        // The rating string "5" is stored on the booking as a number.
        assertEquals(5, store.bookings["seed-booking-1"]!!.get("userRating").asInt)
    }

    @Test
    fun bookingLogs() {
        val booking = store.book("CHG001", "user-asha", 1.0, "INSTANT_PREPAID")
        booking.addProperty("energyConsumed", 1.25)
        // logEnergy writes a log entry for that charger from the booking's energy.
        logEnergy(store, booking, store.charger("CHG001")!!)
        manager.getBookingsLogs(user, booking.get("bookingId").asString)
        // The log reports the 1.25 set on the booking.
        assertEquals("logs [1.25]", next())
    }
}
