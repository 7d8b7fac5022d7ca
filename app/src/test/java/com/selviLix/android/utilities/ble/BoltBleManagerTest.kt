package com.selviLix.android.utilities.ble

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.charger.StandInCharger
import stubs.charger.StandInCharger.Companion.runFor

/** 002's own BoltBleManager against the stand-in charger: link and handshake, on/off, booking sync. */
@RunWith(RobolectricTestRunner::class)
class BoltBleManagerTest {
    /**
     * A plain activity is enough to serve as the manager's context.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val key = StandInCharger.newKey()
    private val charger = StandInCharger(aesKey = key, factoryKey = StandInCharger.FACTORY_KEY_002)
    private val handshakes = mutableListOf<Boolean>()

    @Before
    fun powerOn() {
        StandInCharger.phoneBluetoothOn()
        charger.powerOn()
    }

    /**
     * Connects a new manager and runs for 4000 so the link and handshake settle, so each test
     * starts from a finished handshake attempt.
     */
    private fun connect(aesKey: String = key): BoltBleManager {
        val manager = BoltBleManager(activity) { handshakes += it }
        manager.connectToDevice(charger.mac, aesKey)
        runFor(4000)
        return manager
    }

    @Test
    fun connectsAndHandshakes() {
        val manager = connect()
        assertEquals(listOf(true), handshakes)
        assertTrue(manager.isAuthenticationComplete)
        assertEquals(charger.uid, manager.chargerUID)
        assertEquals(charger.firmwareVersion, manager.chargerFirmwareVersion)
    }

    @Test
    fun aWrongKeyIsNotAuthenticated() {
        // A freshly generated key doesn't match the charger's, so no handshake reports success.
        val manager = connect(StandInCharger.newKey())
        assertFalse(handshakes.contains(true))
        assertFalse(manager.isAuthenticationComplete)
    }

    @Test
    fun turnsChargerOnAndOff() {
        val manager = connect()
        manager.turnChargerOn("booking-1", 3600)
        runFor(200)
        assertTrue(charger.isCharging)
        // The manager reports power state 1 after turning on and 2 after turning off.
        assertEquals(1, manager.chargerPowerState)

        manager.turnChargerOff("booking-1")
        runFor(200)
        assertFalse(charger.isCharging)
        assertEquals(2, manager.chargerPowerState)
    }

    @Test
    fun syncsBookingEnergyAndLogs() {
        val first = connect()
        first.turnChargerOn("booking-1", 2) // the charger cuts off by itself after 2 s
        runFor(3000)
        // Disconnects so that a new manager, on a new link, reads the booking data back.
        first.disconnectFromDevice(null, null)
        runFor(500)

        val manager = connect()
        // Expects "booking-1," followed by 3300 × 2000 / 36000 computed in Long arithmetic, which
        // truncates 183.3 to 183.
        assertEquals("booking-1,${3300L * 2000 / 36_000}", manager.currentBookingEnergyConsumptionString)
        val results = mutableListOf<String>()
        manager.startChargingSummarySync { _, message -> results += message }
        runFor(500)
        manager.startChargingDetailSync { _, message -> results += message }
        runFor(500)
        // The two syncs report completion in the order they were started.
        assertEquals(listOf(BoltBleManager.CHARGING_SUMMARY_SYNC_COMPLETE, BoltBleManager.CHARGING_DETAIL_SYNC_COMPLETE), results)
        assertEquals(setOf("booking-1"), manager.chargingSummaryHashMap.keys)
        // The booking's detail log holds two parts joined by <pkt-brk>.
        assertEquals(2, manager.chargingDetailHashMap["booking-1"]!!.split("<pkt-brk>").size)
    }
}
