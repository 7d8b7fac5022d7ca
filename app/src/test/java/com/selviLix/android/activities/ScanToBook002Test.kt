/*
 * Drives the main screen's Scan tab under Robolectric against the shared BackEnd and
 * StandInCharger, checking what each typed charger id leads to. addCharger clones a seeded
 * charger's JSON under a new id and BLE MAC, so each test sets up exactly the chargers it needs.
 * setUp initialises WorkManager, turns the phone's Bluetooth on and signs in before any screen is
 * built. scanTab opens the tab in typed-id mode, submit types and sends an id, and awaitMessage
 * waits for one message and dismisses it, so the next submit starts from a clean screen.
 */
package com.selviLix.android.activities

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.selviLix.android.R
import com.selviLix.android.fragments.BoltBookingScanQrCodeFragment
import com.selviLix.android.managers.awaitMain
import com.selviLix.stubs.backend.BackEnd
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.charger.StandInCharger
import java.time.Duration

/**
 * Test data: a copy of a seeded charger in the stand-in's store under another UID, with its BLE MAC
 * and name derived from [mac], changed further by [change] (the store's charger JSON).
 */
fun BackEnd.addCharger(uid: String, mac: String, from: String = "CHG001", change: JsonObject.() -> Unit = {}): JsonObject =
    store.charger(from)!!.deepCopy().apply {
        getAsJsonObject("charger").addProperty("chargerId", uid)
        getAsJsonObject("specification").addProperty("bleMac", mac)
        // The BLE name is "BOLT_" plus the MAC without colons, so "AA:BB:CC:00:00:0A" gives
        // "BOLT_AABBCC00000A", the name the first test gives its StandInCharger.
        getAsJsonObject("specification").addProperty("bleName", "BOLT_" + mac.replace(":", ""))
        // change runs after the id and MAC are written, so it can override them or any other field
        // before the copy is stored.
        change()
        // Only the deep copy is appended to store.chargers, so the seeded charger it came from
        // keeps its own id and MAC.
        store.chargers.add(this)
    }

/** Job 1: the scan tab fetches a typed charger id, checks it, and finds the charger over BLE. */
@RunWith(RobolectricTestRunner::class)
class ScanToBook002Test {
    private lateinit var backEnd: BackEnd

    @Before
    fun setUp() {
        backEnd = BackEnd.shared()
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        StandInCharger.phoneBluetoothOn()
        signIn002()
    }

    /** The main screen on the Scan tab, with "connect via charger id" chosen. */
    private fun scanTab(): Pair<BoltMainActivity, BoltBookingScanQrCodeFragment> {
        val main = Robolectric.buildActivity(BoltMainActivity::class.java).setup().get()
        // Polls until ownedChargerIdHashSet is non-empty before switching tabs.
        awaitMain { main.takeIf { it.ownedChargerIdHashSet.isNotEmpty() } }
        // Tab index 1 is the Scan tab; single() below fails if the scan fragment is missing or
        // attached twice.
        main.requireViewById<TabLayout>(R.id.bolt_main_tab_layout).getTabAt(1)!!.select()
        val scan = main.supportFragmentManager.fragments.filterIsInstance<BoltBookingScanQrCodeFragment>().single()
        scan.requireView().requireViewById<Button>(R.id.bolt_scan_connect_via_charger_id_button).performClick()
        return main to scan
    }

    private fun BoltBookingScanQrCodeFragment.submit(typed: String) {
        requireView().requireViewById<EditText>(R.id.bolt_scan_enter_charger_id_edit_text).setText(typed)
        requireView().requireViewById<Button>(R.id.bolt_submit_charger_id_button).performClick()
    }

    private fun BoltBookingScanQrCodeFragment.awaitMessage(id: Int) {
        val view = requireView().requireViewById<TextView>(R.id.bolt_scan_qr_code_to_book_message_text_view)
        awaitMain { view.takeIf { it.text.toString() == getString(id) } }
        // The OK button is clicked only after the text matches the string resource, which clears
        // the message before the next submit.
        requireView().requireViewById<Button>(R.id.bolt_scan_qr_code_to_book_ok_button).performClick()
    }

    @Test
    fun aTypedIdOfAnAvailableChargerFoundByTheScanOpensBookingOnce() {
        backEnd.addCharger("BOLT_AB12CD", "AA:BB:CC:00:00:0A")
        StandInCharger("BOLT_AABBCC00000A", "AA:BB:CC:00:00:0A").powerOn()
        val (main, scan) = scanTab()

        // The id is typed lower-case and without the "BOLT_" prefix, yet the test expects the
        // booking screen to get "BOLT_AB12CD".
        scan.submit("ab12cd")
        // Lets 2500 ms of StandInCharger time pass so the scan can find the charger powered on
        // above.
        StandInCharger.runFor(2500)

        // Drains every activity started from main and drops intents without a component, so the
        // assertion counts only explicit screens and would catch the booking screen being opened
        // twice.
        val opened = generateSequence { shadowOf(main).nextStartedActivity }.filter { it.component != null }.toList()
        assertEquals(listOf(BoltBookChargerActivity::class.java.name), opened.map { it.component!!.className })
        assertEquals("BOLT_AB12CD", opened.single().getStringExtra("charger_uid_key"))
    }

    @Test
    fun unavailableOldFirmwareForeignPrivateUnknownAndUnfoundChargersAreRefused() {
        backEnd.addCharger("BOLT_UN0001", "AA:BB:CC:00:00:0B") { getAsJsonObject("charger").addProperty("chargerStatus", "UNAVAILABLE") }
        backEnd.addCharger("BOLT_OLDFW001", "AA:BB:CC:00:00:0C") // firmware 2.1.0
        backEnd.addCharger("BOLT_PR0001", "AA:BB:CC:00:00:0D") { getAsJsonObject("charger").addProperty("usageType", "PRIVATE") }
        // This charger is in the store, but no StandInCharger is powered on for its MAC, so the
        // scan cannot find it.
        backEnd.addCharger("BOLT_GONE01", "AA:BB:CC:00:00:0E")
        val (main, scan) = scanTab()

        scan.submit("UN0001")
        scan.awaitMessage(R.string.charger_not_available)
        scan.submit("OLDFW001")
        scan.awaitMessage(R.string.incorrect_charger_uid)
        scan.submit("PR0001")
        scan.awaitMessage(R.string.charger_marked_for_private_use)
        // NOSUCH matches no charger in the store, and the test expects the screen to report it as
        // a server error.
        scan.submit("NOSUCH")
        scan.awaitMessage(R.string.server_error)
        // Kept so the wait below can tell the new progress dialog apart from any dialog shown
        // earlier.
        val before = ShadowDialog.getLatestDialog()
        scan.submit("GONE01")
        // The charger is fetched, then the screen's own scan starts under a new progress dialog.
        awaitMain { ShadowDialog.getLatestDialog().takeIf { it !== before && it.isShowing && main.isBleScanInProgress } }
        // Advances the main looper by 31 seconds with no charger advertising for that MAC.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)) // the main screen's scan ends
        scan.awaitMessage(R.string.unable_to_locate_charger)
        // No explicit activity may have been started across all five refused ids.
        assertEquals(null, generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component != null })
    }
}
