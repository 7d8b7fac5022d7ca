package com.selviLix.android.ui.activities

import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.os.Handler
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.selviLix.android.BoltUser
import com.selviLix.android.R
import com.selviLix.android.api.v3.data.ChargersModel
import com.selviLix.android.ble.BleDiscoveryService
import com.selviLix.android.ble.BoltBleManager
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.ble.callback.ChargingSyncCallback
import com.selviLix.android.data.Booking
import com.selviLix.android.data.BookingData
import com.selviLix.android.eventbus.EventMessage
import com.selviLix.android.managers.BookingManager
import com.selviLix.android.managers.BookingManagerCallback
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.storage.database.data.ChargerBookingEvents
import com.selviLix.android.utilities.Version
import com.selviLix.android.utilities.getCurrentTime
import com.selviLix.android.utilities.getUserFromPrefs
import com.selviLix.android.utilities.isOnline
import com.selviLix.android.utilities.startEndBookingsWorker
import com.github.razir.progressbutton.showProgress
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

// This file shows part of the ChargerControlActivity class: the booking end and session flow,
// the click and callback handlers, and the charger sync hooks.
// Members used here that are declared in other parts of the class:
//   val binding: ActivityChargerControlBinding
//   fun startChargerScan()
//   fun dialNumber(phone: String)
//   fun isCharging(charger: ChargersModel.ChargerData.Charger): Boolean
//   fun isStopped(charger: ChargersModel.ChargerData.Charger): Boolean
//   fun isInstantPostpaid(booking: BookingData): Boolean
//   fun isChargerToBook(chargerDetails: BookingInternal): Boolean
//   fun endBooking()
//   fun endBooking2()
//   fun stopCharging()
//   fun toggleCharging()
class ChargerControlActivity : AppCompatActivity(), BoltScanCallback, BleManagerCallback,
    ChargingSyncCallback {

    private lateinit var boltUserBuilder: BoltUser.Builder
    private val bookingManager = BookingManager()
    private var bookingManagerCallback = object : BookingManagerCallback {}

    private var bleDiscoveryService: BleDiscoveryService? = null
    private var bleManager: BoltBleManager? = null

    private var chargerFound: Boolean = false

    private val timeoutMillis = 0L
    private var initialDelayMillis = 0L


    private var handler: Handler? = null


    val repository = BoltRepositoryV3()


    lateinit var apiToken: String

    lateinit var bookingObj: BookingData

    private var energyConsumed: Float = 0f


    private var startTimeMillis = 0L


    private fun initBookingManager() {
        // Both assertions throw if no user is stored in preferences or the stored user has no id.
        val user = getUserFromPrefs(this)!!
        boltUserBuilder = BoltUser.Builder(this, "YOUR_BOLT_APP_ID", user.id!!)
        boltUserBuilder.setEmail(user.email)
            .setPhoneNumber(user.phone)
            .setFirstName(user.firstName)
            .setLastName(user.lastName)
        bookingManager.addCallback(bookingManagerCallback)
        bookingManager.getActiveBooking(boltUserBuilder.build())
    }



    private fun recordBookingEvent(evenType: String) {
        // The events written below are recorded against bookingObj, which must already be
        // initialised. Otherwise the lateinit access throws inside the coroutine.
        startEndBookingsWorker(this, apiToken)
        this.lifecycleScope.launch(Dispatchers.IO) {
            val request = JsonObject()
            request.addProperty("energyConsumed", energyConsumed)
            val chargerBookingEvents = ChargerBookingEvents()
            chargerBookingEvents.bookingId = bookingObj.booking.id
            chargerBookingEvents.request = request.toString()
            chargerBookingEvents.evenType = evenType
            chargerBookingEvents.timeStamp = getCurrentTime()
            repository.insertChargerBookingEvents(this@ChargerControlActivity, chargerBookingEvents)
        }

    }

    private fun endBookingSession(paymentPending: Boolean) {
        // This outer catch only covers the synchronous BLE and view calls. The launched block has
        // its own catch.
        try {
            startEndBookingsWorker(this, apiToken)
            binding.endBooking.showProgress {}
            // Firmware newer than 2.1.2 accepts an explicit end booking command
            val gattReady = bleManager?.chargerFirmwareVersion?.takeIf { it.isNotEmpty() }
                ?.let { Version(bleManager?.chargerFirmwareVersion) > Version("2.1.2") } ?: false
            if (gattReady) {
                bleManager?.sendEndBookingCommandToCharger(bookingObj.booking.id)
            } else {
                bleManager?.turnChargerOff(bookingObj.booking.id)
            }
            binding.boltControlChargingLottieView.visibility = View.GONE
            binding.boltControlDischargingLottieView.visibility = View.VISIBLE

            lifecycleScope.launch(Dispatchers.IO) {
                try {
                // The local charger status is set to STOPPED here, before the branch below reads
                // the charger again with isStopped. This StopCharging event uses insert-or-update,
                // while the events below are plain inserts.
                if (isCharging(bookingObj.chargerDetails.charger)) {
                    val stopRequest = JsonObject()
                    bookingObj.chargerDetails.charger.chargerStatus =
                        ChargersModel.ChargerData.Charger.STATUS.STOPPED.name
                    stopRequest.addProperty("energyConsumed", energyConsumed)
                    stopRequest.addProperty(
                        "chargingEnd", getCurrentTime())
                    stopRequest.addProperty(
                        "chargerStatus", ChargersModel.ChargerData.Charger.STATUS.STOPPED.name
                    )
                    val chargerBookingEvents = ChargerBookingEvents()
                    chargerBookingEvents.bookingId = bookingObj.booking.id
                    chargerBookingEvents.request = stopRequest.toString()
                    chargerBookingEvents.evenType = "StopCharging"
                    chargerBookingEvents.timeStamp = getCurrentTime()
                    repository.insertOrUpdateEventBookingEvents(
                        this@ChargerControlActivity,
                        chargerBookingEvents
                    )
                }
                val endRequest = JsonObject()
                endRequest.addProperty("energyConsumed", energyConsumed)
                // The event type depends on the branch. Payment pending records EndBooking with
                // amount 0. A stopped charger records EndBooking. Any energy drawn records
                // StopCharging, then EndBooking. Zero energy records CancelBooking.
                if (paymentPending) {
                    endRequest.addProperty("amount", 0)
                    val chargerBookingEvents = ChargerBookingEvents()
                    chargerBookingEvents.bookingId = bookingObj.booking.id
                    chargerBookingEvents.request = endRequest.toString()
                    chargerBookingEvents.evenType = "EndBooking"
                    chargerBookingEvents.timeStamp = getCurrentTime()
                    repository.insertChargerBookingEvents(
                        this@ChargerControlActivity,
                        chargerBookingEvents
                    )
                } else if (isStopped(bookingObj.chargerDetails.charger)) {
                    val cb = ChargerBookingEvents()
                    cb.bookingId = bookingObj.booking.id
                    cb.request = endRequest.toString()
                    cb.evenType = "EndBooking"
                    cb.timeStamp = getCurrentTime()
                    repository.insertChargerBookingEvents(this@ChargerControlActivity, cb)
                } else
                    if (energyConsumed > 0) {
                    // recordBookingEvent launches its own IO coroutine, so its StopCharging row
                    // may be written after the EndBooking row below.
                    recordBookingEvent("StopCharging")
                    val cb = ChargerBookingEvents()
                    cb.bookingId = bookingObj.booking.id
                    cb.request = endRequest.toString()
                    cb.evenType = "EndBooking"
                    cb.timeStamp = getCurrentTime()
                    repository.insertChargerBookingEvents(this@ChargerControlActivity, cb)
                } else {
                    val cb = ChargerBookingEvents()
                    cb.bookingId = bookingObj.booking.id
                    cb.request = endRequest.toString()
                    cb.evenType = "CancelBooking"
                    cb.timeStamp = getCurrentTime()
                    repository.insertChargerBookingEvents(this@ChargerControlActivity, cb)
                }
                // The cast fails if the repository returns another list type. Any failure here or
                // in the writes is caught and logged, and the activity stays open.
                val activeBookingList =
                    repository.getActiveBookingsOffline(this@ChargerControlActivity) as ArrayList<Booking>
                val iterator = activeBookingList.iterator()
                // Every entry with this booking id is dropped, duplicates included.
                // iterator.remove avoids a ConcurrentModificationException while looping.
                while (iterator.hasNext()) {
                    val booking = iterator.next()
                    if (booking.id == bookingObj.booking.id) {
                        iterator.remove()
                    }
                }
                repository.saveActiveBookingList(this@ChargerControlActivity, activeBookingList)
                // finish must run on the main thread because this block runs on Dispatchers.IO.
                withContext(Dispatchers.Main) { finish() }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val refreshAndFinish = { _: View ->
        EventBus.getDefault().post(EventMessage("Refresh Chargers", "refresh"))
        finish()
        Unit
    }

    private val onCallInchargeClicked = { _: View ->
        dialNumber(bookingObj.chargerDetails.incharge.phoneNumber)
        Unit
    }

    private val onStopClicked = { _: View ->
        toggleCharging()
        Unit
    }

    private val onConfirmDialogPositive = { _: DialogInterface, _: Int ->
        endBooking()
        Unit
    }

    private val onDialogDismiss = { _: DialogInterface, _: Int ->
        Unit
    }

    private fun processEndBooking() {
        binding.logsInfo.text = getString(R.string.end_booking_process)
        // Online, the booking is ended through stopCharging or endBooking2. Offline, the events
        // are queued locally through endBookingSession.
        if (isOnline(this)) {
            if (isInstantPostpaid(bookingObj) && !isChargerToBook(bookingObj.chargerDetails)) {
                stopCharging()
            } else endBooking2()
        } else {
            // Offline, instant postpaid bookings on a charger that is not to be booked end with
            // paymentPending, so an amount of 0 is queued. Everything else ends without it.
            if (isInstantPostpaid(bookingObj) && !isChargerToBook(bookingObj.chargerDetails)) {
                endBookingSession(true)
            } else {
                endBookingSession(false)
            }
        }
    }

    private val onRetryClicked = { view: View? ->
        startChargerScan()
        Unit
    }

    private var onChargerNotFound = {
        bleDiscoveryService?.stopScan()
        if (!chargerFound) {
            Toast.makeText(this, getString(R.string.unable_to_locate_charger), Toast.LENGTH_LONG)
                .show()
            binding.startStopCharging.text = getString(R.string.search_again)
            binding.startStopCharging.isEnabled = true
            binding.startStopCharging.setOnClickListener(onRetryClicked)
        }
        Unit
    }

    private fun startSummarySync() {
        // This throws if bleManager has not been created yet.
        bleManager!!.startChargingSummarySync(this)
    }

    private fun restartSummarySync() {
        bleManager!!.startChargingSummarySync(this)
    }

    private val onDeviceFound = { _: BluetoothDevice ->
        Unit
    }

    private val onDeviceScanned = { _: BluetoothDevice, _: Int ->
        Unit
    }

    private fun startDetailSync() {
        bleManager!!.startChargingDetailSync(this)
    }

}
