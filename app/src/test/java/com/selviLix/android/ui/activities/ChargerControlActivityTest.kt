/*
 * Drives ChargerControlActivity end to end. Each case books CHG001 in the shared BackEnd store,
 * opens the screen with that booking, and uses awaitRunning to wait until the StandInCharger, the
 * store and the views reach the expected state. The charger is built from the store's
 * specification for CHG001, so it carries the same Bluetooth name, address and key the server
 * holds. Every screen opened is kept in screens so tearDown can destroy any still alive, and the
 * test instance collects EventMessage statuses from EventBus. Shared state is reset in setUp or
 * tearDown: BoltSdk managers, WalletManager callbacks, the joda clock and the booking manager's
 * EventBus registration.
 */
package com.selviLix.android.ui.activities

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import com.selviLix.android.APP_TOKEN
import com.selviLix.android.BoltSdk
import com.selviLix.android.R
import com.selviLix.android.awaitRunning
import com.selviLix.android.eventbus.EventMessage
import com.selviLix.android.managers.WalletManager
import com.selviLix.android.signIn
import com.selviLix.android.storage.database.AppDatabase
import com.selviLix.android.worker.PingFirmwareVersionWorker
import com.selviLix.stubs.backend.BackEnd
import com.selviLix.stubs.backend.book
import com.selviLix.stubs.backend.json
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.joda.time.DateTimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.charger.StandInCharger
import java.time.Duration

/**
 * The splash screen hands a booking to ChargerControlActivity, which drives the booked charger
 * (the stand-in) and the booking on the stand-in back end.
 */
@RunWith(RobolectricTestRunner::class)
class ChargerControlActivityTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val backEnd = BackEnd.shared()
    private val store = backEnd.store
    private val posted = ArrayList<String>()
    /**
     * Every controller made by open() goes here for tearDown, and the first one also supplies the
     * activity used to find the booking manager to unregister.
     */
    private val screens = ArrayList<org.robolectric.android.controller.ActivityController<ChargerControlActivity>>()
    private lateinit var charger: StandInCharger

    @Subscribe
    fun onEventBusMessage(event: EventMessage) {
        posted += event.status
    }

    @Before
    fun setUp() {
        signIn(backEnd, "user-asha")
        // Clears BoltSdk's cached managers before this case's screen asks for them.
        BoltSdk.clearManagers()
        EventBus.getDefault().register(this)
        val spec = store.charger("CHG001")!!.getAsJsonObject("specification")
        StandInCharger.phoneBluetoothOn()
        // Name, address and key are taken from the stored charger's specification, the same values
        // the booking carries.
        charger = StandInCharger(spec.get("bleName").asString, spec.get("bleMac").asString, aesKey = spec.get("key").asString)
    }

    @After
    fun tearDown() {
        // Closed screens stop polling and scanning, so nothing of this test reaches the next one.
        screens.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        EventBus.getDefault().unregister(this)
        WalletManager.callbacks.clear() // the payment screen's, which stays after it closes
        // Undoes setCurrentMillisOffset from the end-time case and returns joda time to the system
        // clock.
        DateTimeUtils.setCurrentMillisSystem()
        // Unregisters from EventBus the booking manager BoltSdk gives for the first screen, so it
        // stops receiving events after the case.
        screens.firstOrNull()?.let { EventBus.getDefault().unregister(BoltSdk.getBookingManager(it.get())) }
    }

    /** What a booking screen is opened with: the booking (BookingData JSON) and the app token. */
    private fun bookingIntent(type: String = "INSTANT_PREPAID", hours: Double = 1.0): Intent {
        // Each call makes a new booking in the store. hours sets its length, and type picks
        // prepaid or postpaid.
        val booking = store.book("CHG001", "user-asha", hours, type)
        // The booking, a 200 status and the charger's details make up the BookingData JSON the
        // screen reads.
        val data = json("booking" to booking, "status" to 200, "chargerDetails" to store.charger("CHG001"))
        return Intent(context, ChargerControlActivity::class.java)
            .putExtra("bookingObjectArgKey", data.toString()).putExtra("apiToken", APP_TOKEN)
    }

    /**
     * Cuts the id out of the raw JSON text at the first bookingId key, which also works on the
     * intent the splash screen forwards.
     */
    private fun bookingId(intent: Intent) = intent.getStringExtra("bookingObjectArgKey")!!.substringAfter("\"bookingId\":\"").substringBefore('"')

    /**
     * setup() takes the activity through create, start and resume, so its search for the charger
     * can begin.
     */
    private fun open(intent: Intent): ChargerControlActivity =
        Robolectric.buildActivity(ChargerControlActivity::class.java, intent).also { screens += it }.setup().get()

    /** Waits until the screen has found, connected and authenticated the charger. */
    private fun connected(screen: ChargerControlActivity) = awaitRunning {
        // Ready needs all three: the screen reports the charger ready, and the button is enabled
        // and reads Start charging. awaitRunning repeats the block until it returns the button.
        screen.binding.startStopCharging.takeIf { screen.isChargerReady() && it.isEnabled && it.text == context.getString(R.string.start_charging) }
    }

    @Test
    fun splashForwardsTheBookingToChargerControl() {
        // The same booking intent, redirected to the splash screen.
        val intent = bookingIntent().setClass(context, BoltSplashScreenActivity::class.java)
        val splash = Robolectric.buildActivity(BoltSplashScreenActivity::class.java, intent).setup().get()
        // Waits for the splash to start its next activity, then checks that it is charger control
        // with the same booking id and that the splash finishes.
        val next = awaitRunning { shadowOf(splash).nextStartedActivity }
        assertEquals(ChargerControlActivity::class.java.name, next.component!!.className)
        assertEquals(bookingId(intent), bookingId(next))
        assertEquals(true, splash.isFinishing)
    }

    @Test
    fun connectsShowsTheBookingAndStartsAndPausesCharging() {
        charger.powerOn()
        val intent = bookingIntent()
        val screen = open(intent)
        val button = connected(screen)
        assertEquals("Meera Iyer", screen.binding.ownerName.text.toString())
        // A one-hour booking made moments earlier shows 59 minutes left, because the seconds
        // already gone take it below 60.
        assertEquals("59 " + context.getString(R.string.minutePlural), screen.binding.remainingTimeTextDesc.text.trim())
        assertEquals(true, charger.isConnected)

        // The first click starts charging. The charger must start, and the stored booking must
        // reach CHARGING.
        button.performClick()
        awaitRunning { charger.isCharging.takeIf { it } }
        val id = bookingId(intent)
        awaitRunning { store.bookings[id]!!.get("bookingStatus").asString.takeIf { it == "CHARGING" } }
        // Energy, time left and firmware come from the charger while it charges.
        awaitRunning { screen.binding.consumedUnitDesc.text.toString().takeIf { it.endsWith("kWh") && it != "0.000 kWh" } }
        // The firmware shown is the version the charger reports.
        assertEquals(charger.firmwareVersion, screen.binding.chargerControlFirmwareVersionTextValue.text.toString())

        // A second click on the same button pauses: the charger stops and the booking becomes
        // STOPPED.
        screen.binding.startStopCharging.performClick()
        awaitRunning { (!charger.isCharging).takeIf { it } }
        awaitRunning { store.bookings[id]!!.get("bookingStatus").asString.takeIf { it == "STOPPED" } }
    }

    /** Opens the screen, lets the charger charge the booking and waits for energy to show. */
    private fun charging(intent: Intent): ChargerControlActivity {
        // Used by the end-of-booking cases, so each starts from a charging session with energy
        // already recorded.
        charger.powerOn()
        val screen = open(intent)
        connected(screen).performClick()
        awaitRunning { screen.binding.consumedUnitDesc.text.toString().takeIf { it.endsWith("kWh") && it != "0.000 kWh" } }
        return screen
    }

    private fun confirmEnd(screen: ChargerControlActivity) {
        // Opens the end-booking dialog and presses its positive button, which is the path a user's
        // confirmation takes.
        screen.showEndBookingConfirmation()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun status(id: String) = store.bookings[id]!!.get("bookingStatus").asString

    @Test
    fun syncsAndUploadsTheChargingLogsAndPings() {
        // The charger keeps the sessions of an earlier booking.
        charger.bookings["earlier"] = StandInCharger.Booking("earlier").apply {
            // 5000 energy in one session, held by the charger before the screen connects to it.
            energy = 5000
            sessions += StandInCharger.Session(1_700_000_000, 1_700_000_600, 5000)
        }
        charger.powerOn()
        connected(open(bookingIntent()))
        // At least two logs are uploaded, and the earlier booking's id must be among them.
        awaitRunning { store.uploaded("chargingLogs").takeIf { it.size >= 2 } }
        assertTrue("earlier" in store.uploaded("chargingLogs").map { it.get("bookingId").asString })

        val context = context
        val ping = awaitRunning {
            // The ping worker is found by its class-name tag. It only runs once the WorkManager
            // test driver marks its constraints as met.
            WorkManager.getInstance(context).getWorkInfosByTag(PingFirmwareVersionWorker::class.java.name).get().firstOrNull()
        }
        androidx.work.testing.WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(ping.id)
        // Waits until the server's lastPing has changed from its seeded value.
        awaitRunning { store.charger("CHG001")!!.getAsJsonObject("charger").get("lastPing").asString.takeIf { !it.startsWith("2024") } }
    }

    @Test
    fun endsTheBookingOnConfirmation() {
        val intent = bookingIntent()
        val screen = charging(intent)
        confirmEnd(screen)
        val id = bookingId(intent)
        awaitRunning { status(id).takeIf { it == "ENDED" } }
        assertEquals(null, charger.current) // told to end the booking
        awaitRunning { screen.isFinishing.takeIf { it } }
        // The screen posts this success status on EventBus.
        assertTrue("Booking Ended Successfully" in posted)
    }

    @Test
    fun endBookingRefusedByTheServerKeepsTheScreen() {
        val intent = bookingIntent()
        val screen = charging(intent)
        val id = bookingId(intent)
        store.bookings[id]!!.addProperty("bookingStatus", "TERMINATED") // ended elsewhere meanwhile
        // The server refuses to end a booking that is already terminated.
        confirmEnd(screen)
        awaitRunning { (!charger.isCharging).takeIf { it } }
        // Gives the charger extra time for late callbacks. Even though the charger has stopped,
        // the status stays TERMINATED, the screen stays open and nothing is posted.
        StandInCharger.runFor(3000)
        assertEquals("TERMINATED", status(id))
        assertEquals(false, screen.isFinishing)
        assertEquals(emptyList<String>(), posted)
    }

    @Test
    fun opensChoosePaymentWhenPaymentIsDue() {
        // A postpaid booking owes payment after charging, so ending it opens
        // ChoosePaymentTypeActivity with prepaidBooking false.
        val intent = bookingIntent(type = "INSTANT_POSTPAID")
        val screen = charging(intent)
        confirmEnd(screen)
        val next = awaitRunning { shadowOf(screen).nextStartedActivity }
        assertEquals(ChoosePaymentTypeActivity::class.java.name, next.component!!.className)
        assertEquals(false, next.getBooleanExtra("prepaidBooking", true))
        val booking = store.bookings[bookingId(intent)]!!
        // The store ends the booking and starts its payment at the same time.
        assertEquals("ENDED PAYMENT_INITIALISED", "${booking.get("bookingStatus").asString} ${booking.get("paymentStatus").asString}")
        // The final price is worked out from the energy the booking used.
        assertTrue(booking.get("energyConsumed").asDouble > 0)
        // The energy passed to the payment screen matches what the store priced, within 0.001.
        assertEquals(booking.get("energyConsumed").asDouble, next.getDoubleExtra("KeyEnergyConsumed", 0.0), 0.001)
        assertTrue(booking.get("amount").asDouble > 0)

        // With the coupon FIRST20 (20 %) chosen, the bill less its coupon is paid from the wallet: the payment
        // dialog shows success, then the booking's end is told and the screen closes.
        val bill = booking.get("amount").asDouble
        val pay = Robolectric.buildActivity(ChoosePaymentTypeActivity::class.java, next).setup().get()
        // Looks in the payment activity first, then in the latest dialog, because the controls
        // used below may be in either place.
        fun view(id: Int) = awaitRunning { pay.findViewById<View>(id) ?: ShadowDialog.getLatestDialog()?.findViewById(id) }
        view(R.id.postpaidPricingViewAllCoupon).performClick()
        val coupons = view(R.id.selectCouponListPostPaidBooking) as RecyclerView
        awaitRunning { coupons.adapter?.itemCount?.takeIf { it == 1 } }
        // A RecyclerView creates no child views until it is measured and laid out, so a fixed 1000
        // by 2000 pass is forced before the first item's apply button is read.
        coupons.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        coupons.layout(0, 0, 1000, 2000)
        coupons.getChildAt(0)!!.findViewById<View>(R.id.apply)!!.performClick()
        // The coupon button switching to the coupon code shows that the coupon was applied.
        awaitRunning { (view(R.id.postpaidPricingViewAllCoupon) as TextView).text.takeIf { it == "FIRST20" } }
        view(R.id.postpaidPricingPayButton).performClick()
        // Proceed becomes enabled once the payment succeeds. Clicking it finishes the flow, and
        // the charger screen closes.
        awaitRunning { pay.findViewById<View>(R.id.choosePaymentTypeProceedButton)?.takeIf { it.isEnabled } }.performClick()
        awaitRunning { screen.isFinishing.takeIf { it } }
        // The coupon takes off the bill divided by 5, rounded down. For a bill of 47 the wallet
        // pays 47 - 9 = 38 and drops from 500 to 462, and the 1.0 delta allows for rounding.
        assertEquals(500 - bill + Math.floor(bill / 5), store.wallets.getValue("user-asha").get("walletBalance").asDouble, 1.0)
        assertEquals("PAYMENT_COMPLETE", booking.get("paymentStatus").asString)
        assertTrue("Booking Ended Successfully" in posted)
        // The screen's timeout dialog must not be showing after a completed payment.
        assertEquals(false, screen.timeoutDialog!!.isShowing)
    }

    /** Offline, starting and pausing are kept as booking events for EndBookingsWorker to replay. */
    @Test
    fun offlineStartAndPauseAreKeptAsBookingEvents() {
        charger.powerOn()
        val intent = bookingIntent()
        val screen = open(intent)
        val button = connected(screen)
        // Marks the default network inactive, which puts the screen on its offline path.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        // Reads the stored events for this booking as the event type plus the chargerStatus field
        // of each JSON request.
        val events = { runBlocking(Dispatchers.IO) { AppDatabase.getInstance(context).chargerBookingEventsDao().getChargerBookingEvents() }
            .filter { it.bookingId == bookingId(intent) }.map { "${it.evenType} ${JsonParser.parseString(it.request).asJsonObject.get("chargerStatus").asString}" } }
        button.performClick()
        awaitRunning { charger.isCharging.takeIf { it } }
        awaitRunning { events().takeIf { it.isNotEmpty() } }
        // The screen's own copy of the charger status follows the charge without a server round
        // trip.
        assertEquals("CHARGING", screen.bookingObj.chargerDetails.charger.chargerStatus)
        screen.binding.startStopCharging.performClick()
        awaitRunning { (!charger.isCharging).takeIf { it } }
        awaitRunning { events().takeIf { it.size == 2 } }
        // A second start of the same booking keeps the first start event.
        screen.binding.startStopCharging.performClick()
        awaitRunning { charger.isCharging.takeIf { it } }
        // Gives the charger time after the second start, so the list is checked once that start
        // has settled. It still holds one start and one stop.
        StandInCharger.runFor(500)
        assertEquals(listOf("StartCharging CHARGING", "StopCharging STOPPED"), events())
        assertEquals("BOOKED", status(bookingId(intent))) // nothing sent while offline
    }

    @Test
    fun endsByItselfAtTheBookingsEndTime() {
        val intent = bookingIntent()
        charging(intent)
        DateTimeUtils.setCurrentMillisOffset(2 * 3600_000L) // two hours later
        val id = bookingId(intent)
        // After the clock moves past its end time, the screen ends the one-hour booking by itself,
        // without a click.
        awaitRunning { status(id).takeIf { it == "ENDED" } }
        assertTrue("Booking Ended Successfully" in posted)
    }

    @Test
    fun chargerNotFoundWithinTheScanTimeIsSearchedAgain() {
        val screen = open(bookingIntent())
        val searching = context.getString(R.string.searching_for_charger)
        // The charger is not powered on yet, so the scan finds nothing.
        awaitRunning { screen.binding.startStopCharging.text.takeIf { it == searching } }
        // Advancing the main looper 31 s runs past the scan time. The screen then shows a toast
        // and offers Search again with the button enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(context.getString(R.string.unable_to_locate_charger), ShadowToast.getTextOfLatestToast())
        assertEquals(context.getString(R.string.search_again), screen.binding.startStopCharging.text.toString())
        assertTrue(screen.binding.startStopCharging.isEnabled)

        // Powered on now, the charger is found by "Search again".
        charger.powerOn()
        // With the charger now on, Search again finds it and the screen connects.
        screen.binding.startStopCharging.performClick()
        connected(screen)
    }
}
