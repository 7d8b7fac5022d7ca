package com.selviLix.android.ui.activities

import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.selviLix.android.api.v3.data.ChargersModel
import com.selviLix.android.ble.BleDiscoveryService
import com.selviLix.android.ble.BoltBleManager
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.ble.callback.ChargingSyncCallback
import com.selviLix.android.data.BookingData
import com.selviLix.android.data.BookingInternal
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.utilities.Version
import com.google.gson.JsonObject
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import timber.log.Timber

// Checks on charger, booking and payment state, the end-of-charging flow, the charger
// connection logic and the routines that sync the charger state and booking to the charger.
class ChargerControlActivity :
    AppCompatActivity(),
    BoltScanCallback,
    BleManagerCallback,
    ChargingSyncCallback {
    private var bleDiscoveryService: BleDiscoveryService? = null

    private var handler: Handler? = null
    private val timeoutMillis: Long = 0
    private var chargerFound = false
    private var bleManager: BoltBleManager? = null
    private var initialDelayMillis: Long = 0
    private var endTime: Long = 0
    private var pollingJob: Job? = null
    private var chargerReady = false
    private val repository = BoltRepositoryV3()
    private lateinit var apiToken: String
    private lateinit var booking: BookingData
    private var chargerLogoId = HashSet<String>()
    private var energyConsumed = 0f
    private var delayHandler: Handler? = null
    private var retryCount = 0
    private var bookingIdSet = false
    private var startTimeMillis: Long = 0

    private var isScanning = false

    private var bookingManagerCallback = object {}

    /**
     * Runs on the IO dispatcher. It quietly stops if no user token is stored, and it closes the
     * screen only once the server reports the booking as ended.
     */
    private fun endCharging(bookingAmount: Int) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val sharedPref = getSharedPreferences("userPrefs", MODE_PRIVATE)
                val userToken = sharedPref.getString("user_token_key", null) ?: return@launch
                // The confirmed booking replaces the field, so the payment check and the update
                // below use the server's latest state.
                booking = repository.confirmPayment(booking.booking.id, apiToken, userToken, null)
                // Energy and amount are sent only after payment is complete. Any other status is
                // only logged.
                if (isPaymentComplete(booking.booking.paymentStatus)) {
                    val endBookingObj = JsonObject()
                    endBookingObj.addProperty("energyConsumed", energyConsumed)
                    endBookingObj.addProperty("amount", bookingAmount)
                    Timber.d(
                        "current energy upload end booking\nenergy: %f\nbooking ID: %s",
                        energyConsumed,
                        booking.booking.id,
                    )
                    val jsonBody = endBookingObj.toString().toRequestBody("application/json".toMediaTypeOrNull())
                    val updateBooking = repository.updateBooking(
                        booking.booking.id,
                        apiToken,
                        userToken,
                        jsonBody,
                    )
                    // A null or not-ended response leaves the activity open with no error shown.
                    if (updateBooking == null || !isEnded(updateBooking)) return@launch
                    withContext(Dispatchers.Main) {
                        // success condition
                        finish()
                    }
                } else {
                    Timber.e(booking.booking.paymentStatus)
                }
            } catch (e: Exception) {
                // Any failure in the payment or update calls ends up here and is only logged.
                withContext(Dispatchers.Main) {
                    Timber.e(e)
                }
            }
        }
    }

    private fun isInstantPostpaid(booking: BookingData): Boolean = booking.booking.bookingType == BookingInternal.BOOKING_TYPE.INSTANT_POSTPAID.name

    private fun isCharging(chargerObj: ChargersModel.ChargerData.Charger): Boolean = chargerObj.chargerStatus == ChargersModel.ChargerData.Charger.STATUS.CHARGING.name

    private fun isStopped(chargerObj: ChargersModel.ChargerData.Charger): Boolean = chargerObj.chargerStatus == ChargersModel.ChargerData.Charger.STATUS.STOPPED.name

    private fun isEnded(booking: BookingInternal): Boolean = booking.bookingStatus == BookingInternal.STATUS.ENDED.name

    private fun isTerminated(booking: BookingInternal): Boolean = booking.bookingStatus == BookingInternal.STATUS.TERMINATED.name

    private fun isCancelled(booking: BookingInternal): Boolean = booking.bookingStatus == BookingInternal.STATUS.CANCELLED.name

    /**
     * Exact, case-sensitive match against the enum name.
     */
    private fun isPaymentComplete(paymentStatus: String): Boolean {
        if (paymentStatus == BookingInternal.STATUS.PAYMENT_COMPLETE.name) {
            return true
        }
        return false
    }

    private fun isPaymentInitialised(paymentStatus: String): Boolean {
        if (paymentStatus == BookingInternal.STATUS.PAYMENT_INITIALISED.name) {
            return true
        }
        return false
    }

    private fun isPaymentPending(paymentStatus: String): Boolean {
        if (paymentStatus == BookingInternal.STATUS.PAYMENT_PENDING.name) {
            return true
        }
        return false
    }

    private fun isBookingExpired(): Boolean {
        // Parse 'end' string into DateTime object
        val formatter = ISODateTimeFormat.dateTimeParser()
        // This local shadows the booking field. bookingEnd must be ISO-8601, or parsing throws.
        val booking = formatter.parseDateTime(booking.booking.bookingEnd)

        // Get current time
        val currentTime = DateTime()

        // Strictly earlier than now. An end time equal to the current millisecond is not yet
        // expired.
        return booking.millis < currentTime.millis
    }

    private fun connectToCharger() {
        // Check if connected to the correct charger
        bleManager?.let { bleManager ->
            if (bleManager.isConnected && bleManager.bluetoothDevice != null) {
                // Both MACs are upper-cased with Locale.ROOT so the match ignores case whatever
                // the device locale.
                val connectedAddress = bleManager.bluetoothDevice!!.address.uppercase(Locale.ROOT)
                val targetAddress = booking.chargerDetails.specification.bleMac.uppercase(Locale.ROOT)
                if (connectedAddress == targetAddress) return
            }
        }
        // Any live connection, even one to a different charger, stops here, so a scan starts only
        // when disconnected.
        if (bleManager?.isConnected == true) return
        val bleDiscoveryService = bleDiscoveryService
        if (bleDiscoveryService != null && bleManager != null) {
            try {
                // The flag is set before startScan, so repeated calls do not start overlapping
                // scans.
                if (!isScanning) {
                    isScanning = true
                    bleDiscoveryService.startScan()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            startChargerScan()
        }
    }

    private fun scheduleRecheck() {
        // Each call replaces the handler, so earlier posted checks can no longer be reached
        // through this field.
        handler = Handler(Looper.getMainLooper())
        handler?.postDelayed({
            onChargerNotFound(this)
        }, timeoutMillis)
    }

    private fun syncChargerState() {
        try {
            if (bleManager == null) return
            val chargerPowerState = bleManager?.chargerPowerState
            // The power state is compared by ordinal. A charger already ON is left untouched and
            // chargerReady stays unchanged.
            if (BoltBleManager.ChargerPowerState.CHARGER_STATUS_ON.ordinal == chargerPowerState) {
                return
            }
            chargerReady = true

            val uid = bleManager!!.chargerUID
            val firmwareVer = bleManager!!.chargerFirmwareVersion
            val activationStatus = bleManager!!.chargerActivationState
            // do booking related stuff
            bleManager!!.setCurrentBookingId(booking.booking.id)
            updateChargerStatus(uid, firmwareVer, activationStatus)
            // Strictly newer than 2.0.0, so 2.0.0 itself skips the summary restart. The restart
            // also needs delayHandler to be non-null.
            if (Version(firmwareVer).compareTo(Version("2.0.0")) > 0) {
                delayHandler?.postDelayed({
                    restartSummarySync(this)
                }, 1000)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun applyBookingToCharger() {
        if (booking.chargerDetails == null) return
        bleManager?.let {
            if (it.isConnected && it.bluetoothDevice != null) {
                val connectedAddress = it.bluetoothDevice!!.address.uppercase(Locale.ROOT)
                val targetAddress = booking.chargerDetails.specification.bleMac.uppercase(Locale.ROOT)
                // bookingIdSet makes this send the booking ID at most once, and only to the booked
                // charger's MAC.
                if (connectedAddress == targetAddress && it.chargerPowerState != retryCount && !bookingIdSet) {
                    it.setCurrentBookingId(booking.booking.id)
                    bookingIdSet = true
                }
            }
        }
    }

}
