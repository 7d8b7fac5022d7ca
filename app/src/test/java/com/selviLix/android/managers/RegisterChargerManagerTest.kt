/*
 * Takes RegisterChargerManager through owning and activating the StandInCharger. First comes the
 * id check, which for a new id goes on to scan and connect. Then registerCharger stores the
 * charger under the signed-in owner and activates the charger over Bluetooth with a new key.
 * Callbacks add to a synchronized list, which runUntil reads under its lock while it advances the
 * charger with runFor until the awaited event shows up. signIn writes a store session straight
 * into userPrefs, without LoginManager, before any call that needs an owner.
 */
package com.selviLix.android.managers

import android.app.Application
import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.selviLix.android.BoltUser
import com.selviLix.android.api.v3.data.BoltCharger
import com.selviLix.stubs.backend.BackEnd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.charger.StandInCharger
import stubs.charger.StandInCharger.Companion.runFor
import java.util.Base64
import java.util.Collections

/**
 * RegisterChargerManager against the stand-in back end and a new (not activated) stand-in charger:
 * the id check, scan and connect, registration with a new key, activation over Bluetooth.
 */
@RunWith(RobolectricTestRunner::class)
class RegisterChargerManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var backEnd: BackEnd
    private lateinit var manager: RegisterChargerManager
    private val lifecycleOwner = TestOwner()
    private val events: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Its uid is the id the cases register, and no key is passed here, so the key it ends with
     * must come from registration.
     */
    private val charger = StandInCharger("BOLT_C0FFEE000009", "C0:FF:EE:00:00:09", uid = "CHG009")

    private val recorder = object : RegisterChargerManager.Callback {
        override fun onConnectingToCharger() { events += "connecting" }
        override fun onChargerConnected() { events += "connected" }
        override fun onChargerDisconnected() { events += "disconnected" }
        override fun onChargerRegisteredAndActivated() { events += "registeredAndActivated" }
        override fun onActivationAttemptSuccessful() { events += "activationAttempt" }
        override fun onError(message: String) { events += "error $message" }
    }

    @Before
    fun setUp() {
        backEnd = BackEnd.shared()
        // Bluetooth is turned on before the manager exists, so any scan it starts can find the
        // charger.
        StandInCharger.phoneBluetoothOn()
        // The host app's WorkManager (the end of a scan queues a ping of the chargers seen).
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // BoltSdk.getRegisterChargerManager(owner) builds it this way.
        manager = RegisterChargerManager(lifecycleOwner)
        manager.setCallBack(recorder)
    }

    /**
     * Starts a store session for the seeded user and writes its token where the SDK looks for it.
     * commit() writes synchronously, so the token is in place before the manager call that
     * follows.
     */
    private fun signIn(userId: String): BoltUser {
        val session = backEnd.store.startSession(backEnd.store.users.first { it.id == userId })
        context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE).edit().putString("user_token_key", session).commit()
        return BoltUser.Builder(context, "stub-app-token", userId).build()
    }

    /**
     * Looks for an event starting with the given prefix and otherwise calls runFor(500), at most
     * 60 times. It returns a snapshot of every event so far, so callers can compare the whole
     * sequence, and it fails by listing what did arrive.
     */
    private fun runUntil(event: String): List<String> {
        repeat(60) {
            if (synchronized(events) { events.any { it.startsWith(event) } }) return synchronized(events) { events.toList() }
            runFor(500)
        }
        throw AssertionError("no \"$event\" in $events")
    }

    /**
     * Builds the registration payload with fixed availability, station, contact and payment
     * details. Only the charger id varies.
     */
    private fun newCharger(chargerId: String) = BoltCharger(
        availability = BoltCharger.Availability(listOf(BoltCharger.Availability.Day(1, "08:00", "20:00")), "Asia/Kolkata", false),
        charger = BoltCharger.Charger(chargerId = chargerId, chargerName = "Garage", modelId = "model-3kw", usageType = "PRIVATE",
            chargerStatus = "AVAILABLE", vehicleType = listOf("2W"), restrictedFlag = "false"),
        incharge = BoltCharger.Incharge("ravi@example.com", "Ravi", "9800000002"),
        paymentDetails = BoltCharger.PaymentDetails(acceptedPaymentModes = listOf("FREE")),
        station = BoltCharger.Station(address = "7 Hill Road", city = "Pune", location = BoltCharger.Station.Location(18.5, 73.8)),
    )

    @Test
    fun registersAndActivatesANewCharger() {
        charger.powerOn()
        val owner = signIn("user-ravi")
        // For an id that is not yet registered, the check scans and connects, and its only events
        // are connecting and then connected.
        manager.isChargerUIDAlreadyRegistered(owner, "CHG009")
        assertEquals(listOf("connecting", "connected"), runUntil("connected"))

        manager.registerCharger(owner, newCharger("CHG009"))
        runUntil("registeredAndActivated")
        // The store keeps the charger as JSON with an ownerId and a specification holding the
        // charger's Bluetooth name and key.
        val stored = backEnd.store.charger("CHG009")!!
        assertEquals("user-ravi", stored.get("ownerId").asString)
        val specification = stored.getAsJsonObject("specification")
        assertEquals(charger.bleName, specification.get("bleName").asString)
        // The charger now runs on the new key the app made and sent to the server.
        assertEquals(StandInCharger.ACTIVATED, charger.activationState)
        // The stored key is URL-safe Base64 of 16 bytes, and the charger holds exactly the same
        // string. This shows the key the server received is the one the charger now uses.
        assertEquals(16, Base64.getUrlDecoder().decode(specification.get("key").asString).size)
        assertEquals(specification.get("key").asString, charger.aesKey)

        // Cleared so that the second check's result is the only event.
        events.clear()
        manager.isChargerUIDAlreadyRegistered(owner, "CHG009")
        // Once the id is registered, the same check returns an error instead of connecting.
        assertEquals(listOf("error A charger with this id is already registered"), runUntil("error"))
    }

    @Test
    fun aConnectedChargerIsLetGoWhenTheScreenIsDestroyed() {
        charger.powerOn()
        manager.isChargerUIDAlreadyRegistered(signIn("user-ravi"), "CHG009")
        runUntil("connected")
        (lifecycleOwner.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.DESTROYED
        repeat(20) { if (charger.isConnected) runFor(500) }
        assertFalse(charger.isConnected)
    }
}
