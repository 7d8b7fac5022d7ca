/*
 * Drives the charger owner's screens end to end under Robolectric, against the shared BackEnd
 * store and StandInCharger objects that are powered on over the phone's Bluetooth. Each test signs
 * in with signIn002 and seeds chargers or bookings straight into backEnd.store. It then walks the
 * chain of activities, building each next activity from the Intent the previous one started and
 * feeding QR scans in through handleResult. Asynchronous work is awaited with awaitMain, or with
 * runUntil, which advances the chargers through runFor. Outcomes are checked both on screen and in
 * the store.
 */
package com.selviLix.android.activities

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.selviLix.android.R
import com.selviLix.android.managers.awaitMain
import com.selviLix.stubs.backend.BackEnd
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.charger.StandInCharger
import stubs.charger.StandInCharger.Companion.runFor
import java.time.Duration
import java.time.Instant
import java.util.Base64

/** The charger owner's upkeep: register a charger, update its firmware, sync its bookings' energy. */
@RunWith(RobolectricTestRunner::class)
class ChargerUpkeep002Test {
    /**
     * Application context, used for string resources, permission grants and the location service.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var backEnd: BackEnd

    @Before
    fun setUp() {
        // Set up before any activity is built, so every scanner and connection screen starts with
        // Bluetooth on and the camera and storage permissions granted.
        backEnd = BackEnd.shared()
        StandInCharger.phoneBluetoothOn()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * nextStartedActivity removes the intent it returns from the shadow's queue, so each call
     * consumes one started activity. If nothing was started, the non-null Intent return type makes
     * this throw.
     */
    private fun Activity.next(): Intent = shadowOf(this).nextStartedActivity
    /**
     * Reads the text handed to the message screen. It consumes that intent, so call it only once
     * per started screen.
     */
    private fun Activity.message() = next().getStringExtra("error_text_message")
    /**
     * A decoded QR result carrying only the text (the charger UID), with no raw bytes or result
     * points.
     */
    private fun code(text: String) = Result(text, null, null, BarcodeFormat.QR_CODE)

    /**
     * Checks done up to 60 times, advancing the chargers 500 ms after each failed check. That
     * allows about 30 s before failing with "no <what>". The state after the last run is never
     * checked.
     */
    private fun runUntil(what: String, done: () -> Boolean) {
        repeat(60) { if (done()) return; runFor(500) }
        throw AssertionError("no $what")
    }

    /** A copy of the seeded CHG002 (Asha's) under a QR-sized UID, reached at [mac] with [key]. */
    private fun storeCharger(uid: String, mac: String, key: String) = backEnd.store.charger("CHG002")!!.deepCopy().apply {
        // deepCopy leaves the seeded CHG002 untouched. The new chargerId makes store.charger(uid)
        // find this copy.
        getAsJsonObject("charger").addProperty("chargerId", uid)
        // In tests that connect, the MAC and key must match the StandInCharger's address and
        // aesKey.
        getAsJsonObject("specification").apply { addProperty("bleMac", mac); addProperty("key", key) }
        // apply returns the copy itself, so a caller can later remove it from the store again (see
        // the conflicting charger further down).
        backEnd.store.chargers.add(this)
    }

    /**
     * Builds a fresh My chargers screen and returns each row's texts once the adapter has at least
     * one item.
     */
    private fun myChargerRows(): List<List<String>> {
        val list = Robolectric.buildActivity(BoltMyChargerActivity::class.java).setup().get()
            .requireViewById<RecyclerView>(R.id.bolt_my_charger_list_recycler_view)
        // takeIf turns an empty count into null, which awaitMain treats as not done yet.
        awaitMain { list.adapter?.itemCount?.takeIf { it > 0 } }
        return list.rowTexts()
    }

    @Test
    fun aScannedIdAlreadyRegisteredIsRefused() {
        signIn002()
        // The scanned UID is already in the store before the scan, so registration must be refused
        // at the scanner.
        storeCharger("BOLT_AABB02", "AA:BB:CC:00:00:22", StandInCharger.newKey())
        val scanner = Robolectric.buildActivity(BoltScanQrCodeToRegisterChargerActivity::class.java).setup().get()
        scanner.handleResult(code("BOLT_AABB02"))
        // takeIf maps "not finishing" to null, so this waits until the scanner closes itself.
        awaitMain { scanner.isFinishing.takeIf { it } }
        assertEquals(app.getString(R.string.charger_uid_exists_error_message), scanner.message())
    }

    @Test
    fun aNewChargerIsConnectedLocatedDetailedRegisteredAndActivated() {
        // The user's id is needed later, for the expected ownerId and to pick this user's payment
        // account.
        val user = signIn002()
        // The location permission and a GPS fix are set up before the screen opens. The latitude
        // 18.52 comes back as mChargerLatLng after the location is confirmed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 18.52; longitude = 73.85; time = System.currentTimeMillis()
        })
        // No aesKey is given, so the charger starts without one. After a refused submit it is
        // still null and the charger is still INITIALIZED.
        val charger = StandInCharger("BOLT_C0FFEE000009", "C0:FF:EE:00:00:09", uid = "BOLT_C0FFEE",
            firmwareVersion = "1.9.0", factoryKey = StandInCharger.FACTORY_KEY_002).powerOn()

        val mine = Robolectric.buildActivity(BoltMyChargerActivity::class.java).setup().get()
        mine.requireViewById<View>(R.id.bolt_my_charger_list_add_charger_image_view).performClick()
        // The add button's started intent is what opens the registration scanner.
        val scanner = Robolectric.buildActivity(BoltScanQrCodeToRegisterChargerActivity::class.java, mine.next()).setup().get()
        scanner.handleResult(code("BOLT_C0FFEE"))
        // The scanner forwards the scanned UID to the registration screen in the charger_uid_key
        // extra.
        val opened = awaitMain { shadowOf(scanner).nextStartedActivity }
        assertEquals("BOLT_C0FFEE", opened.getStringExtra("charger_uid_key"))

        val screen = Robolectric.buildActivity(BoltRegisterChargerActivity::class.java, opened).setup().get()
        val setLocation = screen.requireViewById<View>(R.id.bolt_find_and_connect_to_charger_set_charger_location_button)
        // The set-location button only becomes visible once the charger is connected, so the test
        // polls for it while advancing the charger.
        runUntil("connection") { setLocation.visibility == View.VISIBLE }
        assertEquals(BoltRegisterChargerActivity.SETUP_BLE_STATUS_CONNECTED, screen.bleStatus)
        // Waits for the product list to load before the form is used.
        awaitMain { screen.mProductList.firstOrNull() }
        setLocation.performClick()
        // The short runs between clicks let each click's work settle before the next view is
        // looked up.
        runFor(200)
        screen.requireViewById<View>(R.id.bolt_set_charger_location_fragment_confirm_button).performClick()
        runFor(200)
        assertEquals(18.52, screen.mChargerLatLng.latitude, 1e-6)

        // An empty field is refused and nothing is sent.
        val submit = screen.requireViewById<View>(R.id.bolt_register_charger_submit_button)
        // With the cost field empty, submit shows the message and nothing reaches the store.
        submit.performClick()
        assertEquals(app.getString(R.string.please_enter_electricity_cost_per_unit), screen.message())
        assertNull(backEnd.store.charger("BOLT_C0FFEE"))

        // The public paid choice is what the store later records as usageType PUBLIC_PAID.
        screen.requireViewById<RadioButton>(R.id.bolt_ecd_public_paid_radio_button).isChecked = true
        mapOf(R.id.bolt_ecd_cost_per_unit_electricity_edit_text to "8", R.id.bolt_ecd_station_name_edit_text to "Hill Garage",
            R.id.bolt_ecd_station_address_edit_text to "7 Hill Road", R.id.bolt_ecd_contact_edit_text to "9800000001",
            R.id.bolt_ecd_contact_name_edit_text to "Asha", R.id.bolt_ecd_base_charge_edit_text to "20",
            R.id.bolt_ecd_charge_per_hour_edit_text to "30").forEach { (id, text) -> screen.requireViewById<EditText>(id).setText(text) }
        // The account picker's intent is answered with RESULT_OK and the JSON of this user's first
        // non-deleted payment method. That method's id must end up in paymentDetails.
        screen.requireViewById<View>(R.id.bolt_ecd_select_payment_account_button).performClick()
        val account = backEnd.store.paymentMethods.first { it.get("userId").asString == user.id && it.get("status").asString != "DELETED" }
        shadowOf(screen).receiveResult(screen.next(), Activity.RESULT_OK, Intent().putExtra("paymentAccJsonKey", Gson().toJson(account)))

        // Another owner registered the UID meanwhile: the server's refusal shows, the charger keeps its key.
        val taken = storeCharger("BOLT_C0FFEE", "AA:BB:CC:00:00:99", StandInCharger.newKey())
        submit.performClick()
        val refusal = awaitMain { shadowOf(screen).nextStartedActivity }
        assertEquals("BOLT_C0FFEE is already registered", refusal.getStringExtra("error_text_message"))
        // After a second of charger time the screen must still be open, and the charger must hold
        // no key and be neither activated nor rekeyed.
        runFor(1000)
        assertEquals(false, screen.isFinishing)
        assertEquals(null to StandInCharger.INITIALIZED, charger.aesKey to charger.activationState)
        // Removing the conflicting copy lets the same filled-in form succeed on the next submit.
        backEnd.store.chargers.remove(taken)

        submit.performClick()
        runUntil("registration") { screen.isFinishing }
        assertEquals(app.getString(R.string.success), screen.message())

        val stored = backEnd.store.charger("BOLT_C0FFEE")!!
        assertEquals(user.id, stored.get("ownerId").asString)
        assertEquals("PUBLIC_PAID", stored.getAsJsonObject("charger").get("usageType").asString)
        assertEquals(account.get("id").asString, stored.getAsJsonObject("paymentDetails").get("paymentMethodId").asString)
        assertEquals("C0:FF:EE:00:00:09", stored.getAsJsonObject("specification").get("bleMac").asString)
        assertEquals("UPDATE_REQUIRED", stored.getAsJsonObject("specification").get("otaStatus").asString)
        assertEquals(StandInCharger.ACTIVATED, charger.activationState)
        // The store holds the key in standard Base64 and the charger holds it in URL-safe Base64.
        // Decoding both must give the same bytes.
        assertArrayEquals(Base64.getDecoder().decode(stored.getAsJsonObject("specification").get("key").asString),
            Base64.getUrlDecoder().decode(charger.aesKey))
        // The newly registered charger must now appear among the owner's chargers.
        assertTrue(myChargerRows().any { "BOLT_C0FFEE" in it.joinToString() })
    }

    @Test
    fun registrationFinishesWhenNoChargerConnectsInTime() {
        signIn002()
        val screen = Robolectric.buildActivity(BoltRegisterChargerActivity::class.java,
            Intent(app, BoltRegisterChargerActivity::class.java).putExtra("charger_uid_key", "BOLT_C0FFEE")).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(149))
        assertEquals(false, screen.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theFirmwareIsDownloadedSentToTheChargerAndReported() {
        signIn002()
        val key = StandInCharger.newKey()
        storeCharger("BOLT_AABB02", "AA:BB:CC:00:00:22", key)
        // versionOfImage maps the received OTA image back to a firmware version by matching it
        // against each decoded image in the store, or gives null when none matches. This is how
        // the charger ends up reporting 2.1.0.
        val charger = StandInCharger("BOLT_AABBCC000022", "AA:BB:CC:00:00:22", uid = "BOLT_AABB02", aesKey = key,
            firmwareVersion = "1.9.0", factoryKey = StandInCharger.FACTORY_KEY_002,
            versionOfImage = { image -> backEnd.store.firmware.entries.find { Base64.getDecoder().decode(it.value).contentEquals(image) }?.key }
        ).powerOn()

        // My chargers offers the update for the charger that needs one.
        val mine = Robolectric.buildActivity(BoltMyChargerActivity::class.java).setup().get()
        val list = mine.requireViewById<RecyclerView>(R.id.bolt_my_charger_list_recycler_view)
        // Waits for more than two rows so that the seeded chargers and the copy are all listed.
        awaitMain { list.adapter?.itemCount?.takeIf { it > 2 } }
        list.rowTexts()
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { "BOLT_AABB02" in it.requireViewById<TextView>(R.id.bolt_my_charger_uid_text_view).text }
            .requireViewById<View>(R.id.bolt_my_charger_update_button).also { assertEquals(View.VISIBLE, it.visibility) }.performClick()
        // The row's update button starts the scan-to-update screen, which is built from that
        // intent.
        val scanner = Robolectric.buildActivity(BoltScanToUpdateActivity::class.java, mine.next()).setup().get()
        scanner.handleResult(code("BOLT_AABB02"))
        // Window focus is given after setup, before the test waits for the start button.
        val screen = Robolectric.buildActivity(BoltChargerUpdateActivity::class.java, awaitMain { shadowOf(scanner).nextStartedActivity })
            .setup().windowFocusChanged(true).get()
        val start = screen.requireViewById<View>(R.id.bolt_charger_start_update_button)
        runUntil("connection") { start.visibility == View.VISIBLE }
        start.performClick()
        runUntil("update") { screen.isFinishing }

        assertEquals(app.getString(R.string.success), screen.message())
        // The charger must have received exactly the bytes of the 2.1.0 image.
        assertArrayEquals(Base64.getDecoder().decode(backEnd.store.firmware["2.1.0"]), charger.otaImage)
        assertEquals("2.1.0", charger.firmwareVersion)
        val spec = backEnd.store.charger("BOLT_AABB02")!!.getAsJsonObject("specification")
        assertEquals("2.1.0" to "UPDATED", spec.get("firmware").asString to spec.get("otaStatus").asString)
    }

    @Test
    fun theCurrentAndPreviousBookingsEnergyIsSyncedOnce() {
        val user = signIn002()
        val key = StandInCharger.newKey()
        storeCharger("BOLT_AABB02", "AA:BB:CC:00:00:22", key)
        // Two ended bookings, two hours and one hour ago, are the previous and the current booking
        // the charger reports.
        val earlier = backEnd.addBooking("BOLT_AABB02", user.id!!, "ENDED", Instant.now().minusSeconds(7200), 30)
        val last = backEnd.addBooking("BOLT_AABB02", user.id!!, "ENDED", Instant.now().minusSeconds(3600), 30)
        val charger = StandInCharger("BOLT_AABBCC000022", "AA:BB:CC:00:00:22", uid = "BOLT_AABB02", aesKey = key,
            factoryKey = StandInCharger.FACTORY_KEY_002).powerOn()
        // The charger's energy counts are stored in units a hundred thousand times smaller.
        // 150_000 becomes 1.5 and 25_000 becomes 0.25, as the assertions below expect.
        charger.previous = StandInCharger.Booking(earlier).apply { energy = 150_000 }
        charger.current = StandInCharger.Booking(last).apply { energy = 25_000 }

        // Booking history offers the sync on its last row while that booking is not synced.
        fun historySyncButtons(): List<View> {
            // Builds a fresh history screen each time, waits for exactly the two bookings, and
            // returns only the sync buttons that are visible.
            val history = Robolectric.buildActivity(BoltBookingHistoryActivity::class.java).setup().get()
            val list = history.requireViewById<RecyclerView>(R.id.bolt_booking_history_list_recycler_view)
            awaitMain { list.adapter?.itemCount?.takeIf { it == 2 } }
            list.rowTexts()
            return (0 until list.childCount).map { list.getChildAt(it).requireViewById<View>(R.id.bolt_booking_sync_button) }
                .filter { it.visibility == View.VISIBLE }
        }
        // single() requires exactly one visible sync button before syncing.
        val sync = historySyncButtons().single()
        sync.performClick()
        // The button's context is the history activity, whose started intent opens the sync
        // scanner.
        val scanner = Robolectric.buildActivity(BoltScanToSyncActivity::class.java, shadowOf(sync.context as Activity).nextStartedActivity)
            .setup().get()
        scanner.handleResult(code("BOLT_AABB02"))
        val screen = Robolectric.buildActivity(BoltChargerSyncInfoActivity::class.java, awaitMain { shadowOf(scanner).nextStartedActivity })
            .setup().windowFocusChanged(true).get()
        runUntil("sync") { screen.isFinishing }

        assertEquals(app.getString(R.string.success), screen.message())
        val synced = listOf(earlier, last).map { backEnd.store.bookings[it]!! }.map { it.get("energyConsumed").asDouble to it.get("syncComplete").asBoolean }
        assertEquals(listOf(1.5 to true, 0.25 to true), synced)
        // After the sync, a fresh history screen must show no sync button at all.
        assertEquals(emptyList<View>(), historySyncButtons())
    }

    @Test
    fun aChargerInUseIsNotSynced() {
        val user = signIn002()
        storeCharger("BOLT_AABB02", "AA:BB:CC:00:00:22", StandInCharger.newKey())
        // An ACTIVE booking starting now marks the charger as in use, so the scan must be refused
        // before any connection is made.
        backEnd.addBooking("BOLT_AABB02", user.id!!, "ACTIVE", Instant.now())
        val scanner = Robolectric.buildActivity(BoltScanToSyncActivity::class.java).setup().get()
        scanner.handleResult(code("BOLT_AABB02"))
        awaitMain { scanner.isFinishing.takeIf { it } }
        assertEquals(app.getString(R.string.cannot_sync_charger_when_in_use), scanner.message())
    }
}
