package com.selviLix.android.ui.activities

import android.content.Intent
import android.net.Uri
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.selviLix.android.ble.BleDiscoveryService
import com.selviLix.android.ble.BoltBleManager
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.ble.callback.ChargingSyncCallback
import com.selviLix.android.data.BookingData
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.utilities.Version
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

class ChargerControlActivity : AppCompatActivity(),
    BoltScanCallback,
    BleManagerCallback,
    ChargingSyncCallback {

    companion object {
        private const val PAYMENT_LAUNCH_DELAY = 1000L
    }

    val repository: BoltRepositoryV3 = BoltRepositoryV3()

    /**
     * Must be assigned before stopCharging runs; reading a lateinit var before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bookingObj: BookingData

    var bleManager: BoltBleManager? = null
    private var bleDiscoveryService: BleDiscoveryService? = null

    var energyConsumed = 0f
    var statusFlag = false

    private var handler: Handler? = null
    private val timeoutMillis = 10_000L

    private var chargerFound = false

    private var pollingJob: Job? = null

    private var endTime = 0L
    private var initialDelayMillis = 0L
    private var savedTimeMillis = 0L

    lateinit var bearerToken: String
    lateinit var apiToken: String

    /**
     * A null contact does nothing. ACTION_DIAL opens the dialer with the number filled in and
     * places no call.
     */
    private fun dialNumber(contact: String?) {
        contact?.let {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:$it")
            startActivity(intent)
        }
    }

    private fun stopCharging() {
        try {
            showPausedUi()
            bleManager?.let { ble ->
                ble.chargerFirmwareVersion.let {
                    // Firmware with no reported version, or version 2.1.2 or older, only gets a
                    // plain turn-off; newer firmware is told to end the booking itself.
                    if (it.isNullOrEmpty() || Version(it) <= Version("2.1.2")) {
                        ble.turnChargerOff(bookingObj.booking.id)
                    } else {
                        ble.sendEndBookingCommandToCharger(bookingObj.booking.id)
                    }
                }
            }
            // Server calls run on IO. The branches are tried in order, so an expired booking is
            // ended at once without uploading energy through the stop request.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    when {
                        isBookingExpired() -> endBooking3()
                        isCharging(bookingObj.chargerDetails.charger) -> {
                            val jsonObject = JsonObject()
                            jsonObject.addProperty("energyConsumed", energyConsumed)
                            jsonObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
                                .let { requestBody ->
                                    Timber.d(
                                        "current energy upload stop booking\n" +
                                                "energy: %f\n" +
                                                "booking ID: %s", energyConsumed, bookingObj.booking.id
                                    )
                                    // bookingObj is replaced by the server's reply, so the
                                    // following check reads the charger state after the stop.
                                    bookingObj = repository
                                        .stopCharging(bookingObj.booking.id, requestBody, apiToken, bearerToken)
                                    if (isStopped(bookingObj.chargerDetails.charger)) {
                                        Timber.d("postpaid end booking: stop charging successful")
                                        endBooking3()
                                    }
                                }
                        }
                        // A charger already stopped skips the stop request and goes straight to
                        // ending the booking.
                        isStopped(bookingObj.chargerDetails.charger) -> endBooking3()
                    }
                } catch (error: Exception) {

                }
            }
        } catch (error: Exception) {

        }
    }

    /**
     * Sends the final energy reading with amount 0 and hands the returned booking to payment.
     */
    @Suppress("NestedBlockDepth")
    private fun endBooking3() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val jsonObject = JsonObject()
                jsonObject.addProperty("energyConsumed", energyConsumed)
                jsonObject.addProperty("amount", 0)
                Timber.d(
                    "current energy upload end booking\n" +
                            "energy: %f\n" +
                            "booking ID: %s", energyConsumed, bookingObj.booking.id
                )
                jsonObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
                    .let {
                        bookingObj =
                            repository.endBooking(bookingObj.booking.id, apiToken, bearerToken, it)
                        // Payment only starts once the returned booking is ended or terminated.
                        if (isEnded(bookingObj.booking) || isTerminated(bookingObj.booking)) {
                            processPayment()
                        }
                    }
            } catch (error: Exception) {

            }
        }
    }

    @Suppress("NestedBlockDepth")
    private fun processPayment() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The checks below are separate ifs, not else branches, so a status that
                // initPayment just changed is acted on in the same pass.
                if (isPaymentPending(bookingObj.booking.paymentStatus)) {
                    JsonObject()
                        .apply {
                            addProperty("paymentType", "WALLET")
                        }.let {
                            it.toString().toRequestBody("application/json".toMediaTypeOrNull())
                                .let { requestBody ->
                                    bookingObj =
                                        repository.initPayment(
                                            apiToken,
                                            bearerToken,
                                            bookingObj.booking.id,
                                            requestBody
                                        )
                                }
                        }
                }
                // The dialog is shown on the main thread, then the payment screen opens 1000 ms
                // later so the dialog is seen first.
                if (isPaymentInitialised(bookingObj.booking.paymentStatus)) {
                    withContext(Dispatchers.Main) {
                        ShowPaymentStatusDialog(this@ChargerControlActivity)
                    }
                    delay(PAYMENT_LAUNCH_DELAY)
                    withContext(Dispatchers.Main) {
                        LaunchPaymentTypeActivity(this@ChargerControlActivity)
                    }
                }
                // A completed payment needs no screen and goes straight to disconnecting.
                if (isPaymentComplete(bookingObj.booking.paymentStatus)) {
                    onDisconnectRequested()
                }
            } catch (error: Exception) {

            }
        }
    }

}
