/*
 * Exercises BoltBleManager under Robolectric against a StandInCharger that holds a freshly made
 * key. Before each test the phone's Bluetooth and the charger are powered on. connect() then
 * passes the charger's MAC and a key and lets 4000 ms of charger time pass. Each test issues
 * commands, advances time with runFor, and checks both the manager's readings and the charger's
 * own state. The shared callback appends one word per link event, so the order of connecting,
 * connected and handshake results can be asserted as a list. Energy figures follow 3300 times the
 * charging milliseconds divided by 36 000.
 */
package com.selviLix.android.ble

import android.app.Application
import android.bluetooth.BluetoothDevice
import androidx.test.core.app.ApplicationProvider
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.ChargingSyncCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.charger.StandInCharger
import stubs.charger.StandInCharger.Companion.runFor

/** The SDK's BoltBleManager against the stand-in charger: link, handshake, commands, energy, logs. */
@RunWith(RobolectricTestRunner::class)
class BoltBleManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A new key per test instance; the charger is built with it, so connect() with its default key
     * completes the handshake.
     */
    private val key = StandInCharger.newKey()
    private val charger = StandInCharger(aesKey = key)
    private val events = mutableListOf<String>()
    /**
     * Each method only records a word, so tests compare the exact order of link events.
     */
    private val callback = object : BleManagerCallback {
        override fun onDeviceConnecting(device: BluetoothDevice?) { events += "connecting" }
        override fun onDeviceConnected(device: BluetoothDevice?) { events += "connected" }
        override fun onDeviceDisconnected(device: BluetoothDevice?, status: Boolean?) { events += "disconnected" }
        override fun onAuthenticationSuccessful() { events += "authenticated" }
        override fun onAuthenticationFailed() { events += "authentication failed" }
    }

    @Before
    fun powerOn() {
        StandInCharger.phoneBluetoothOn()
        charger.powerOn()
    }

    /** Connects as the app does and waits for the handshake and the status/energy reads after it. */
    private fun connect(aesKey: String? = key): BoltBleManager {
        val manager = BoltBleManager(context, callback)
        manager.connectToDevice(charger.mac, aesKey)
        runFor(4000)
        return manager
    }

    private fun disconnect(manager: BoltBleManager) {
        manager.disconnectFromDevice(null, null)
        // Gives the disconnect 500 ms, so a following connect starts from an unlinked charger.
        runFor(500)
    }

    @Test
    fun connectsAndAuthenticates() {
        val manager = connect()
        assertEquals(listOf("connecting", "connected", "authenticated"), events)
        assertEquals(charger.uid, manager.chargerUID)
        assertEquals(BoltBleManager.STATE_ACTIVATED, manager.chargerActivationState)
        assertEquals(charger.firmwareVersion, manager.chargerFirmwareVersion)
        // The tests expect power state 2 after connecting or turning off, and 1 while charging.
        assertEquals(2, manager.chargerPowerState)
    }

    @Test
    fun wrongKeyFailsTheHandshake() {
        // A different fresh key: the link comes up, the handshake fails, and a disconnect follows,
        // as the event list shows.
        connect(StandInCharger.newKey())
        assertEquals(listOf("connecting", "connected", "authentication failed", "disconnected"), events)
        assertFalse(charger.isConnected)
    }

    @Test
    fun turnsChargerOn() {
        val manager = connect()
        manager.turnChargerOn("booking-1", 3600)
        runFor(200)
        assertTrue(charger.isCharging)
        assertEquals("booking-1", charger.current?.id)
        assertEquals(1, manager.chargerPowerState)
    }

    @Test
    fun turnsChargerOff() {
        val manager = connect()
        manager.turnChargerOn("booking-1", 3600)
        runFor(3600)
        manager.turnChargerOff("booking-1")
        runFor(200)
        assertFalse(charger.isCharging)
        assertEquals(2, manager.chargerPowerState)
        // 3600 ms of charging gives 3300 * 3600 / 36 000 = 330 for booking-1.
        assertEquals(3300L * 3600 / 36_000, charger.current?.energy)
    }

    @Test
    fun setsCurrentBookingId() {
        val manager = connect()
        manager.turnChargerOn("booking-1", 3600)
        runFor(200)
        manager.setCurrentBookingId("booking-2")
        runFor(200)
        assertEquals("booking-2", charger.current?.id)
        assertEquals("booking-1", charger.previous?.id)
        // Switching the booking id stops charging and moves booking-1 into the charger's previous
        // slot.
        assertFalse(charger.isCharging)
    }

    @Test
    fun readsCurrentAndPreviousBookingEnergy() {
        val first = connect()
        first.turnChargerOn("booking-1", 3600)
        runFor(3600)
        first.setCurrentBookingId("booking-2")
        first.turnChargerOn("booking-2", 3600)
        runFor(1800)
        first.turnChargerOff("booking-2")
        disconnect(first)

        // A fresh manager reads both energies, so the values come from the charger, not from the
        // first manager's state.
        val manager = connect()
        // Strings are "id,energy": booking-2 charged 1800 ms, giving 3300 * 1800 / 36 000 = 165,
        // while booking-1 keeps 330.
        assertEquals("booking-2,${3300L * 1800 / 36_000}", manager.currentBookingEnergyConsumptionString)
        assertEquals("booking-1,${3300L * 3600 / 36_000}", manager.previousBookingEnergyConsumptionString)
    }

    @Test
    fun syncsSummaryAndDetailLogs() {
        val manager = connect()
        manager.turnChargerOn("booking-1", 3600)
        runFor(1000)
        manager.turnChargerOff("booking-1")
        // Turning on again under the same id gives booking-1 a second charging session, hence its
        // three detail parts below.
        manager.turnChargerOn("booking-1", 3600)
        runFor(1000)
        manager.setCurrentBookingId("booking-2")
        runFor(200)
        val results = mutableListOf<Pair<Boolean, String?>>()
        val sync = ChargingSyncCallback { ok, message -> results += ok to message }

        manager.startChargingSummarySync(sync)
        // Issued while the summary sync runs; the results list holds only summary entries
        // afterwards, so this call yields no callback.
        manager.startChargingDetailSync(sync)
        runFor(500)
        assertEquals(listOf(false to BoltBleManager.CHARGING_SUMMARY_SYNC_IN_PROGRESS, true to BoltBleManager.CHARGING_SUMMARY_SYNC_COMPLETE), results)
        assertEquals(setOf("booking-1", "booking-2"), manager.chargingSummaryHashMap.keys)

        // Issued again after the summary has completed, and this time it reports completion.
        manager.startChargingDetailSync(sync)
        runFor(500)
        assertEquals(true to BoltBleManager.CHARGING_DETAIL_SYNC_COMPLETE, results.last())
        // booking-1: its header and one packet per charging session; booking-2: header only.
        assertEquals(3, manager.chargingDetailHashMap["booking-1"]!!.split("<pkt-brk>").size)
        // booking-2 was only set and never charged, so its detail is the header alone.
        assertEquals(1, manager.chargingDetailHashMap["booking-2"]!!.split("<pkt-brk>").size)
    }

    @Test
    fun logSyncNeedsFirmwareTwo() {
        // With firmware below 2, the sync gives no callback at all and the summary map stays null.
        charger.firmwareVersion = "1.9.9"
        val manager = connect()
        val results = mutableListOf<String?>()
        manager.startChargingSummarySync { _, message -> results += message }
        runFor(500)
        assertTrue(results.isEmpty())
        assertEquals(null, manager.chargingSummaryHashMap)
    }
}
