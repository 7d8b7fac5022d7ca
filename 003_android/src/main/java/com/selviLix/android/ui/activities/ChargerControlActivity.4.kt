package com.selviLix.android.ui.activities

import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.selviLix.android.R
import com.selviLix.android.ble.BleDiscoveryService
import com.selviLix.android.ble.BoltBleManager
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.ble.callback.ChargingSyncCallback
import com.selviLix.android.data.BookingData
import com.selviLix.android.eventbus.EventMessage
import com.selviLix.android.exception.BoltException
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.utilities.Version
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class ChargerControlActivity : AppCompatActivity(), BoltScanCallback, BleManagerCallback,
    ChargingSyncCallback {

    //Coroutine
    private var pollingJob: Job? = null

    //Internal
    private var chargerFound: Boolean = false
    private var bleDiscoveryService: BleDiscoveryService? = null
    private var handler: Handler? = null
    private val timeoutMillis: Long
    internal var bleManager: BoltBleManager? = null

    private val repository: BoltRepositoryV3
    private lateinit var apiToken: String
    private lateinit var bearerToken: String

    /**
     * Sent as "energyConsumed" in every stop and end request. On an unexpired, not-stopped
     * booking, zero means the booking is cancelled rather than ended.
     */
    internal var energyConsumed: Float = 0f
    private lateinit var bookingData: BookingData

    /**
     * Ends the booking in two stages. First the charger is told over BLE, then the server is
     * updated on Dispatchers.IO. Which server calls run depends on whether the booking has
     * expired, the charger state held in bookingData, and energyConsumed.
     */
    private fun endBooking2() {
        try {
            val btn = binding.endBooking
            btn.showProgress { }
            val fwv = bleManager?.chargerFirmwareVersion
            // A missing or empty firmware version gives 0, which never passes the check below.
            // Example: "2.1.3" compares above "2.1.2" and gets the end-booking command; "2.1.2"
            // itself or older falls back to turnChargerOff.
            val vComparison = if (!fwv.isNullOrEmpty()) {
                val v1 = Version(bleManager?.chargerFirmwareVersion)
                val v2 = Version("2.1.2")
                v1.compareTo(v2)
            } else {
                0
            }
            if ((!fwv.isNullOrEmpty()) && vComparison > 0) {
                bleManager?.sendEndBookingCommandToCharger(bookingData.booking.id)
            } else {
                bleManager?.turnChargerOff(bookingData.booking.id)
            }
            // The animation switches to discharging right away, before any server response, so it
            // shows the same whatever the server later reports.
            binding.boltControlChargingLottieView.visibility = View.GONE
            binding.boltControlDischargingLottieView.visibility = View.VISIBLE
            // launch returns at once. Exceptions thrown inside this block never reach the outer
            // catch blocks, which only see failures from the BLE and UI steps above.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // The expired and unexpired branches differ mainly in whether stopCharging is
                    // called before endBooking.
                    if (!isBookingExpired()) {
                        if (isCharging(bookingData.chargerDetails.charger)) {
                            // STOP THE CHARGING OF THE BOOKING
                            val stopBookingRequestBody = JsonObject()
                            stopBookingRequestBody.addProperty(
                                "energyConsumed",
                                energyConsumed
                            )
                            Timber.d("current energy upload stop booking\nenergy: %f\nbooking ID: %s",energyConsumed,bookingData.booking.id)
                            val stopBookingRequest = stopBookingRequestBody.toString()
                                .toRequestBody("application/json".toMediaTypeOrNull())
                            // bookingData is replaced by each response, so every following check
                            // reads the state the server returned, not the state at the time of
                            // the tap.
                            bookingData =
                                repository.stopCharging(
                                    bookingData.booking.id,
                                    stopBookingRequest,
                                    apiToken,
                                    bearerToken
                                )
                            // endBooking is sent only after the server confirms the charger
                            // stopped. If not, the flow ends here with no event and no disconnect.
                            if (isStopped(bookingData.chargerDetails.charger)) {
                                val endBookingRequestBody = JsonObject()
                                endBookingRequestBody.addProperty(
                                    "energyConsumed",
                                    energyConsumed
                                )
                                Timber.d("current energy upload end booking\nenergy: %f\nbooking ID: %s",energyConsumed,bookingData.booking.id)
                                val endBookingRequest = endBookingRequestBody.toString()
                                    .toRequestBody("application/json".toMediaTypeOrNull())

                                bookingData = repository.endBooking(
                                    bookingData.booking.id,
                                    apiToken,
                                    bearerToken,
                                    endBookingRequest
                                )

                                // The event and the disconnect happen only for an ended or
                                // terminated booking. Any other returned state leaves the screen
                                // connected.
                                if (isEnded(bookingData.booking) || isTerminated(bookingData.booking)) {
                                    // The coroutine runs on Dispatchers.IO, so the event post and
                                    // onDisconnectRequested are moved to the main thread.
                                    withContext(Dispatchers.Main) {
                                        EventBus.getDefault()
                                            .post(EventMessage("Booking Ended Successfully", Gson().toJson(bookingData)))
                                        onDisconnectRequested()
                                    }
                                }
                            }
                        } else {
                            // When the charger is already stopped, stopCharging is skipped and the
                            // booking goes straight to endBooking.
                            if (isStopped(bookingData.chargerDetails.charger)) {
                                val endBookingRequestBody = JsonObject()
                                endBookingRequestBody.addProperty(
                                    "energyConsumed",
                                    energyConsumed
                                )
                                Timber.d("current energy upload end booking\nenergy: %f\nbooking ID: %s",energyConsumed,bookingData.booking.id)
                                val endBookingRequest = endBookingRequestBody.toString()
                                    .toRequestBody("application/json".toMediaTypeOrNull())
                                bookingData = repository.endBooking(
                                    bookingData.booking.id,
                                    apiToken,
                                    bearerToken,
                                    endBookingRequest
                                )
                                if (isEnded(bookingData.booking) || isTerminated(bookingData.booking)) {
                                    withContext(Dispatchers.Main) {
                                        EventBus.getDefault()
                                            .post(EventMessage("Booking Ended Successfully", Gson().toJson(bookingData)))
                                        onDisconnectRequested()
                                    }
                                }
                            } else {
                                // When the charger is neither charging nor stopped, energy decides
                                // the path: with energy it follows the stop-then-end sequence, and
                                // with none the booking is cancelled.
                                if (energyConsumed > 0) {
                                    val stopBookingRequestBody = JsonObject()
                                    stopBookingRequestBody.addProperty(
                                        "energyConsumed",
                                        energyConsumed
                                    )
                                    Timber.d("current energy upload stop booking\nenergy: %f\nbooking ID: %s",energyConsumed,bookingData.booking.id)
                                    val stopBookingRequest = stopBookingRequestBody.toString()
                                        .toRequestBody("application/json".toMediaTypeOrNull())
                                    bookingData =
                                        repository.stopCharging(
                                            bookingData.booking.id,
                                            stopBookingRequest,
                                            apiToken,
                                            bearerToken
                                        )
                                    if (isStopped(bookingData.chargerDetails.charger)) {
                                        val endBookingRequestBody = JsonObject()
                                        endBookingRequestBody.addProperty(
                                            "energyConsumed",
                                            energyConsumed
                                        )
                                        Timber.d("current energy upload end booking\nenergy: %f\nbooking ID: %s",energyConsumed,bookingData.booking.id)
                                        val endBookingRequest = endBookingRequestBody.toString()
                                            .toRequestBody("application/json".toMediaTypeOrNull())

                                        bookingData = repository.endBooking(
                                            bookingData.booking.id,
                                            apiToken,
                                            bearerToken,
                                            endBookingRequest
                                        )

                                        if (isEnded(bookingData.booking) || isTerminated(
                                                bookingData.booking
                                            )
                                        ) {
                                            withContext(Dispatchers.Main) {
                                                EventBus.getDefault()
                                                    .post(EventMessage("Booking Ended Successfully", Gson().toJson(bookingData)))
                                                onDisconnectRequested()
                                            }
                                        }
                                    }
                                } else {
                                    // A cancelled booking sends no energy value, because this
                                    // branch is reached only when energyConsumed is not above
                                    // zero.
                                    bookingData = repository.cancelBooking(
                                        bookingData.booking.id,
                                        apiToken,
                                        bearerToken
                                    )

                                    // cancelBooking reports through the same "Booking Ended
                                    // Successfully" event as the end paths, so subscribers cannot
                                    // tell a cancel from an end.
                                    if (isCancelled(bookingData.booking)) {
                                        withContext(Dispatchers.Main) {
                                            EventBus.getDefault()
                                                .post(EventMessage("Booking Ended Successfully", Gson().toJson(bookingData)))
                                            onDisconnectRequested()
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // On an expired booking stopCharging is never called. Every path here
                        // either calls endBooking directly or makes no request at all.
                        if (!isCharging(bookingData.chargerDetails.charger)) {
                            // Here endBooking is called even if the charger is not stopped,
                            // provided some energy was recorded.
                            if (isStopped(bookingData.chargerDetails.charger) || energyConsumed > 0) {
                                val endBookingRequestBody = JsonObject()
                                endBookingRequestBody.addProperty(
                                    "energyConsumed",
                                    energyConsumed
                                )
                                Timber.d("current energy upload end booking\nenergy: %f\nbooking ID: %s",energyConsumed,bookingData.booking.id)
                                val endBookingRequest = endBookingRequestBody.toString()
                                    .toRequestBody("application/json".toMediaTypeOrNull())
                                bookingData = repository.endBooking(
                                    bookingData.booking.id,
                                    apiToken,
                                    bearerToken,
                                    endBookingRequest
                                )

                                if (isEnded(bookingData.booking) || isTerminated(bookingData.booking)) {
                                    withContext(Dispatchers.Main) {
                                        EventBus.getDefault()
                                            .post(EventMessage("Booking Ended Successfully", Gson().toJson(bookingData)))
                                        onDisconnectRequested()
                                    }
                                }
                            } else {
                                // With no charging, no stop and no energy, no request is made. The
                                // event carries bookingData as last held locally.
                                val message = Gson().toJson(bookingData)
                                EventBus.getDefault()
                                    .post(EventMessage("Booking Ended Successfully", message))
                                onDisconnectRequested()
                            }
                        } else {
                            // An expired booking that is still charging goes straight to
                            // endBooking, with no preceding stopCharging.
                            val endBookingRequestBody = JsonObject()
                            endBookingRequestBody.addProperty(
                                "energyConsumed",
                                energyConsumed
                            )
                            Timber.d("current energy upload end booking\nenergy: %f\nbooking ID: %s",energyConsumed,bookingData.booking.id)
                            val endBookingRequest = endBookingRequestBody.toString()
                                .toRequestBody("application/json".toMediaTypeOrNull())
                            bookingData = repository.endBooking(
                                bookingData.booking.id,
                                apiToken,
                                bearerToken,
                                endBookingRequest
                            )

                            if (isEnded(bookingData.booking) || isTerminated(bookingData.booking)) {
                                withContext(Dispatchers.Main) {
                                    EventBus.getDefault()
                                        .post(EventMessage("Booking Ended Successfully", Gson().toJson(bookingData)))
                                    onDisconnectRequested()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Failures of the booking requests are ignored here
                }
            }

        } catch (e: BoltException) {
            // Both handlers restore the button label that showProgress replaced, so the user can
            // try again.
            Timber.e(e)
            binding.endBooking.hideProgress(R.string.end_booking)
        } catch (e: Exception) {
            Timber.e(e)
            binding.endBooking.hideProgress(R.string.end_booking)
        }
    }

}
