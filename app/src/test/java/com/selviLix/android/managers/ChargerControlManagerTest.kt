package com.selviLix.android.managers

import android.os.Looper
import com.selviLix.android.R
import com.selviLix.android.awaitRunning
import com.selviLix.android.data.BookingInternal
import com.selviLix.android.signIn
import com.selviLix.stubs.backend.BackEnd
import com.selviLix.stubs.backend.book
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.charger.StandInCharger
import java.time.Duration

/** ChargerControlManager (004) finds the booked charger and switches its charging on and off. */
@RunWith(RobolectricTestRunner::class)
class ChargerControlManagerTest {
    private val backEnd = BackEnd.shared()
    private val user = signIn(backEnd, "user-asha")
    private val booking = backEnd.store.book("CHG001", "user-asha", 1.0, "INSTANT_PREPAID")
    private val errors = ArrayList<String>()
    private val manager = ChargerControlManager(Gson().fromJson(booking, BookingInternal::class.java), user,
        object : BookingManager.Callback {
            override fun onError(message: String) { errors += message }
        })

    @Test
    fun startsAndStopsChargingOnTheBookedCharger() {
        val spec = backEnd.store.charger("CHG001")!!.getAsJsonObject("specification")
        StandInCharger.phoneBluetoothOn()
        val charger = StandInCharger(spec.get("bleName").asString, spec.get("bleMac").asString, aesKey = spec.get("key").asString).powerOn()
        manager.startBleDiscoveryService(user)
        awaitRunning { manager.isChargerReady().takeIf { it } }

        manager.startCharging()
        awaitRunning { charger.isCharging.takeIf { it } }
        assertEquals(booking.get("bookingId").asString, charger.current!!.id)
        manager.stopCharging()
        awaitRunning { (!charger.isCharging && !charger.isConnected).takeIf { it } }
    }

    @Test
    fun reportsAChargerNotFoundInTime() {
        StandInCharger.phoneBluetoothOn()
        manager.startBleDiscoveryService(user)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(listOf(user.context.getString(R.string.unable_to_locate_charger)), errors)
    }
}
