/*
 * Runs BoltManager's Bluetooth jobs (search, booking-energy sync and the firmware update) against
 * the shared BackEnd and against StandInCharger instances built from a seeded charger's BLE name,
 * MAC and key. Each job gets a BoltUser whose session signIn has written to preferences. It
 * reports through two recorders that append one string per callback to a synchronized list.
 * runUntil polls that list while advancing the charger's time, so the event order can be asserted
 * once the awaited event arrives. The sync test first charges the charger through a direct
 * BoltBleManager session, so there is energy to read.
 */
package com.selviLix.android.managers

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.selviLix.android.BoltUser
import com.selviLix.android.awaitRunning
import com.selviLix.android.ble.BoltBleManager
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.eventbus.EventMessage
import com.selviLix.android.ui.activities.StorageRuntimePermissionActivity
import com.selviLix.stubs.backend.BackEnd
import com.selviLix.stubs.backend.ChargerRoutes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.greenrobot.eventbus.EventBus
import org.robolectric.Shadows.shadowOf
import stubs.charger.StandInCharger
import stubs.charger.StandInCharger.Companion.runFor
import java.util.Collections

/**
 * BoltManager's Bluetooth jobs against the stand-in back end and the stand-in charger: finding a
 * charger, syncing its booking energy, and the firmware update.
 */
@RunWith(RobolectricTestRunner::class)
class BoltManagerChargerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var backEnd: BackEnd
    private lateinit var manager: BoltManager
    /**
     * Wrapped in Collections.synchronizedList and read under its lock in runUntil, so appends from
     * callbacks and the test's reads do not interleave.
     */
    private val events: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val recorder = object : BoltManager.Callback {
        override fun onChargerFound(chargerId: String, bleName: String, status: String) { events += "found $chargerId $bleName" }
        override fun onSyncStarted() { events += "syncStarted" }
        override fun onSyncInProgress() { events += "syncInProgress" }
        override fun onSyncCompleted() { events += "syncCompleted" }
        override fun onSyncFailed(message: String) { events += "syncFailed $message" }
        override fun onError(status: String) { events += "error $status" }
    }

    private val otaRecorder = object : BoltManager.OtaCallback {
        override fun onChargerFound() { events += "ota chargerFound" }
        override fun onDownloadStarted() { events += "ota downloadStarted" }
        override fun onDownCompleted() { events += "ota downloaded" }
        override fun onOtaUpdateStarted() { events += "ota started" }
        override fun onOtaUpdateSuccessful() { events += "ota successful" }
        override fun onOtaUpdateFailed(errorMessages: String) { events += "ota failed $errorMessages" }
        override fun onError(status: String) { events += "ota error $status" }
    }

    @Before
    fun setUp() {
        backEnd = BackEnd.shared()
        StandInCharger.phoneBluetoothOn()
        // The host app's WorkManager (the end of a scan queues a ping of the chargers seen).
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        manager = BoltManager(TestOwner())
        // Only the general recorder is set here; the OTA tests add otaRecorder with
        // setOtaCallBack.
        manager.setCallBack(recorder)
    }

    private fun signIn(userId: String): BoltUser {
        val session = backEnd.store.startSession(backEnd.store.users.first { it.id == userId })
        // commit() writes synchronously, so the session token is stored before the job that
        // follows is started.
        context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE).edit().putString("user_token_key", session).commit()
        return BoltUser.Builder(context, "stub-app-token", userId).build()
    }

    /** The stand-in for a seeded charger: its BLE name, MAC and key, and its id as the UID it was activated with. */
    private fun standInFor(chargerId: String, firmware: String = StandInCharger.DEFAULT_FIRMWARE): StandInCharger {
        val specification = backEnd.store.charger(chargerId)!!.getAsJsonObject("specification")
        return StandInCharger(specification.get("bleName").asString, specification.get("bleMac").asString, chargerId,
            specification.get("key").asString, firmware).powerOn()
    }

    /** Waits (letting the charger's time pass) until the callbacks report [event]; returns all events so far. */
    private fun runUntil(event: String): List<String> {
        // Up to 60 rounds of 500 ms, 30 s of charger time in all, before failing with the events
        // seen so far.
        repeat(60) {
            // Matches by prefix, so "found" or "error" also match events that carry arguments.
            if (synchronized(events) { events.any { it.startsWith(event) } }) return synchronized(events) { events.toList() }
            runFor(500)
        }
        throw AssertionError("no \"$event\" in $events")
    }

    @Test
    fun searchFindsTheChargerOverBluetooth() {
        standInFor("CHG001")
        manager.searchCharger(signIn("user-meera"), "CHG001")
        assertEquals(listOf("found CHG001 BOLT_AABBCC000001"), runUntil("found"))
    }

    @Test
    fun searchForAnUnknownChargerIsAnError() {
        manager.searchCharger(signIn("user-meera"), "CHG404")
        // CHG404 is not in the store, and no StandInCharger is powered on for it.
        assertEquals(listOf("error Unable to access charger"), runUntil("error"))
    }

    @Test
    fun syncReadsTheBookingEnergyFromTheChargerAndUploadsIt() {
        val charger = standInFor("CHG001")
        // A booking served earlier: the charger has run for 3.6 s at 3300 W under seed-booking-1; it keeps seed-booking-2 as its previous one.
        val key = backEnd.store.charger("CHG001")!!.getAsJsonObject("specification").get("key").asString
        val session = BoltBleManager(context, object : BleManagerCallback {
            override fun onDeviceConnecting(device: android.bluetooth.BluetoothDevice?) {}
            override fun onDeviceConnected(device: android.bluetooth.BluetoothDevice?) {}
            override fun onDeviceDisconnected(device: android.bluetooth.BluetoothDevice?, status: Boolean?) {}
            override fun onAuthenticationSuccessful() {}
            override fun onAuthenticationFailed() {}
        })
        session.connectToDevice(charger.mac, key)
        runFor(4000)
        session.turnChargerOn("seed-booking-1", 3600)
        // 3600 ms at 3300 gives 3300 * 3600 / 36 000 = 330 energy under seed-booking-1.
        runFor(3600)
        session.turnChargerOff("seed-booking-1")
        session.disconnectFromDevice(null, null)
        runFor(500)
        // 150 000 energy units are expected back as 1.5 on the back end, through the same scaling
        // as below: 150 000 / 100 / 1000 = 1.5.
        charger.previous = StandInCharger.Booking("seed-booking-2").apply { energy = 150_000 }

        // The 1234 passed here is expected as the charger's energyConsumed in the store, as the
        // last assertion checks.
        manager.syncBookingData(signIn("user-meera"), "CHG001", 1234)
        val events = runUntil("syncCompleted")
        assertEquals(listOf("syncStarted", "syncInProgress", "syncCompleted"), events)
        val booking = backEnd.store.bookings["seed-booking-1"]!!
        // 330 / 100 / 1000 = 0.0033, compared within 1e-6.
        assertEquals(3300f * 3600 / 36_000 / 100 / 1000, booking.get("energyConsumed").asFloat, 1e-6f)
        // The previous booking's upload is polled with awaitRunning rather than assumed finished
        // at syncCompleted.
        awaitRunning { backEnd.store.bookings["seed-booking-2"]!!.get("energyConsumed").asDouble.takeIf { it == 1.5 } }
        assertEquals(1234L, backEnd.store.charger("CHG001")!!.getAsJsonObject("specification").get("energyConsumed").asLong)
    }

    @Test
    fun syncOfAChargerInUseFails() {
        // A CHARGING status in the store is enough for the refusal; no StandInCharger is powered
        // on in this test.
        backEnd.store.charger("CHG001")!!.getAsJsonObject("charger").addProperty("chargerStatus", "CHARGING")
        manager.syncBookingData(signIn("user-meera"), "CHG001", 0)
        assertEquals(listOf("syncStarted", "syncFailed The charger cannot be updated while it is in use"), runUntil("syncFailed"))
    }

    @Test
    fun otaUpdateDownloadsTheFirmwareSendsItToTheChargerAndReportsTheStatus() {
        // The charger starts on 1.9.0, and the test expects the 2.1.0 image to be sent and the
        // store to record 2.1.0.
        val charger = standInFor("CHG002", firmware = "1.9.0")
        // Granting storage permission up front lets the update run through; the next test leaves
        // it out.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        manager.setOtaCallBack(otaRecorder)
        manager.updateCharger(signIn("user-asha"), "CHG002", 0)
        val events = runUntil("ota successful")
        assertEquals(listOf("ota chargerFound", "ota downloadStarted", "ota downloaded", "ota started", "ota successful"),
            events.filter { it != "ota inProgress" })
        assertArrayEquals(ChargerRoutes.firmwareImage("2.1.0"), charger.otaImage)
        val specification = backEnd.store.charger("CHG002")!!.getAsJsonObject("specification")
        assertEquals("UPDATED", specification.get("otaStatus").asString)
        assertEquals("2.1.0", specification.get("firmware").asString)
    }

    @Test
    fun otaWithoutStoragePermissionAsksForItAndGoesOnOnceGranted() {
        standInFor("CHG002", firmware = "1.9.0")
        manager.setOtaCallBack(otaRecorder)
        manager.updateCharger(signIn("user-asha"), "CHG002", 0)
        runUntil("ota chargerFound")
        // Without the permission, the manager starts StorageRuntimePermissionActivity and reports
        // nothing after chargerFound.
        assertEquals(StorageRuntimePermissionActivity::class.java.name, shadowOf(context).nextStartedActivity.component?.className)
        assertEquals(listOf("ota chargerFound"), events)

        // Posting this EventBus message resumes the update, and take(3) ignores whatever follows
        // the download.
        EventBus.getDefault().post(EventMessage("Storage Permission granted", ""))
        assertEquals(listOf("ota chargerFound", "ota downloadStarted", "ota downloaded"), runUntil("ota downloaded").take(3))
    }
}
