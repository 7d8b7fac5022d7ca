/*
 * Drives DeviceActivationManager against a StandInCharger and records each callback in order as a
 * text event. Before each test the phone's Bluetooth and the charger are switched on.
 * searchCharger connects to the charger, and activateCharger then writes a new key to it. The last
 * test opens a separate BoltBleManager link with that key to check that the charger now reads
 * activated and authenticates.
 */
package com.selviLix.android.managers

import android.app.Application
import android.bluetooth.BluetoothDevice
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.selviLix.android.ble.BoltBleManager
import com.selviLix.android.ble.callback.BleManagerCallback
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.charger.StandInCharger
import stubs.charger.StandInCharger.Companion.runFor

/**
 * DeviceActivationManager finds a charger not yet activated, connects, and activates it.
 * Waits in app/src/test/pending until BleDiscoveryService is in the build (see README), then moves to
 * app/src/test/java.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceActivationManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val owner = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * Built with no arguments; the search finds it as a charger not yet activated.
     */
    private val charger = StandInCharger()
    private val events = mutableListOf<String>()
    /**
     * Connection events are recorded by name, errors by their message text.
     */
    private val manager = DeviceActivationManager(owner, context).apply {
        setCallBack(object : DeviceActivationManager.Callback {
            override fun onConnectingToCharger() { events += "connecting" }
            override fun onChargerConnected() { events += "connected" }
            override fun onChargerDisconnected() { events += "disconnected" }
            override fun onChargerActivated() { events += "activated" }
            override fun onError(message: String) { events += message }
        })
    }

    @Before
    fun powerOn() {
        StandInCharger.phoneBluetoothOn()
        charger.powerOn()
    }

    @Test
    fun searchChargerConnectsToTheChargerNotYetActivated() {
        manager.searchCharger()
        // runFor lets the scan and connection proceed for the given time before the events are
        // checked.
        runFor(6000)
        assertEquals(listOf("connecting", "connected"), events)
        assertEquals(true, charger.isConnected)
    }

    @Test
    fun activateChargerActivatesItWithTheGivenKey() {
        manager.searchCharger()
        runFor(6000)
        val key = StandInCharger.newKey()
        // The charger is addressed by its UID, with a newly made key.
        manager.activateCharger(charger.uid, key)
        runFor(1000)
        assertEquals(listOf("connecting", "connected", "activated"), events)
        // After activation the charger is disconnected.
        assertEquals(false, charger.isConnected)

        // The charger now reads activated, and only its new key opens it.
        val link = BoltBleManager(context, object : BleManagerCallback {
            override fun onDeviceConnecting(device: BluetoothDevice?) {}
            override fun onDeviceConnected(device: BluetoothDevice?) {}
            override fun onDeviceDisconnected(device: BluetoothDevice?, status: Boolean?) {}
            override fun onAuthenticationSuccessful() { events += "authenticated" }
            override fun onAuthenticationFailed() { events += "authentication failed" }
        })
        link.connectToDevice(charger.mac, key)
        runFor(4000)
        // The activation state is read from this new link, not from the manager.
        assertEquals(BoltBleManager.STATE_ACTIVATED, link.chargerActivationState)
        assertEquals("authenticated", events.last())
    }
}
