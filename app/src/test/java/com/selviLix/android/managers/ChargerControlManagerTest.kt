/*
 * Runs ChargerControlManager against a StandInCharger for a booking made in the store, checking
 * the background work it schedules and the charging it switches. The manager is built from the
 * booking's JSON parsed into BookingInternal, with a callback that only collects error messages.
 * After discovery and authentication the test releases the two enqueued workers and confirms their
 * effect on the store. It then starts and stops charging on the device.
 */
package com.selviLix.android.managers

import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.selviLix.android.R
import com.selviLix.android.awaitRunning
import com.selviLix.android.data.BookingInternal
import com.selviLix.android.signIn
import com.selviLix.android.worker.PingFirmwareVersionWorker
import com.selviLix.android.worker.UpdatePreviousBookingWorker
import com.selviLix.stubs.backend.BackEnd
import com.selviLix.stubs.backend.book
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.charger.StandInCharger
import java.time.Duration

/** ChargerControlManager (004) finds the booked charger and switches its charging on and off. */
@RunWith(RobolectricTestRunner::class)
class ChargerControlManagerTest {
    /**
     * JUnit makes a new instance for each test, so each test books CHG001 afresh.
     */
    private val backEnd = BackEnd.shared()
    private val user = signIn(backEnd, "user-asha")
    private val booking = backEnd.store.book("CHG001", "user-asha", 1.0, "INSTANT_PREPAID")
    private val errors = ArrayList<String>()
    private val manager = ChargerControlManager(Gson().fromJson(booking, BookingInternal::class.java), user,
        object : BookingManager.Callback {
            override fun onError(message: String) { errors += message }
        })

    @Test
    fun uploadsThePreviousBookingsEnergyThenStartsAndStopsChargingOnTheBookedCharger() {
        val spec = backEnd.store.charger("CHG001")!!.getAsJsonObject("specification")
        StandInCharger.phoneBluetoothOn()
        val charger = StandInCharger(spec.get("bleName").asString, spec.get("bleMac").asString, "CHG001", spec.get("key").asString)
        // The charger holds an earlier booking with energy 150_000, which must reach the store as
        // 1.5 for seed-booking-1.
        charger.previous = StandInCharger.Booking("seed-booking-1").apply { energy = 150_000 }
        charger.powerOn()
        manager.startBleDiscoveryService(user)
        // Waits until the manager reports the charger ready.
        awaitRunning { manager.isChargerReady().takeIf { it } }

        // At authentication the previous booking's energy is uploaded and the charger (by its UID) pinged.
        val lastPing = backEnd.store.charger("CHG001")!!.getAsJsonObject("charger").get("lastPing").asString
        val works = WorkManager.getInstance(user.context)
        for (worker in listOf(UpdatePreviousBookingWorker::class.java, PingFirmwareVersionWorker::class.java)) {
            val work = works.getWorkInfosByTag(worker.name).get().single()
            // The work was enqueued with its class name as tag, and single asserts exactly one;
            // the test driver then marks its constraints met so it runs now.
            WorkManagerTestInitHelper.getTestDriver(user.context)!!.setAllConstraintsMet(work.id)
            awaitRunning { works.getWorkInfoById(work.id).get().state.takeIf { it == WorkInfo.State.SUCCEEDED } }
        }
        assertEquals(1.5, backEnd.store.bookings["seed-booking-1"]!!.get("energyConsumed").asDouble, 1e-6)
        assertNotEquals(lastPing, backEnd.store.charger("CHG001")!!.getAsJsonObject("charger").get("lastPing").asString)

        manager.startCharging()
        awaitRunning { charger.isCharging.takeIf { it } }
        // The charger's current session carries this booking's id.
        assertEquals(booking.get("bookingId").asString, charger.current!!.id)
        manager.stopCharging()
        // Stopping ends charging and also drops the connection.
        awaitRunning { (!charger.isCharging && !charger.isConnected).takeIf { it } }
    }

    @Test
    fun reportsAChargerNotFoundInTime() {
        StandInCharger.phoneBluetoothOn()
        manager.startBleDiscoveryService(user)
        // No charger is powered, so once the main looper is moved 31 seconds ahead the search
        // gives up and reports exactly one error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(listOf(user.context.getString(R.string.unable_to_locate_charger)), errors)
    }
}
