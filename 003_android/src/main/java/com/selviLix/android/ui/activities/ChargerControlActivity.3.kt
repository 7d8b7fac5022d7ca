package com.selviLix.android.ui.activities

import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.selviLix.android.BoltUser
import com.selviLix.android.api.v3.data.ChargersModel
import com.selviLix.android.ble.BleDiscoveryService
import com.selviLix.android.ble.BoltBleManager
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.ble.callback.ChargingSyncCallback
import com.selviLix.android.data.BookingData
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.utilities.isOnline
import com.github.razir.progressbutton.showProgress
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class ChargerControlActivity : AppCompatActivity(),
    BoltScanCallback, BleManagerCallback, ChargingSyncCallback {

    private var bleDiscoveryService: BleDiscoveryService? = null
    private var handler: Handler? = null
    var bleManager: BoltBleManager? = null
    var energyConsumed: Float = 0f
    private var pollingJob: Job? = null
    lateinit var apiToken: String
    lateinit var bearerToken: String
    private var delayHandler: Handler? = null
    private var disconnecting = false
    private lateinit var userBuilder: BoltUser.Builder
    lateinit var bookingObj: BookingData
    private var chargerIds = HashSet<String>()
    val repository: BoltRepositoryV3 = BoltRepositoryV3()


    //***************---------------CHARGING-------------****************//
    private fun startCharging() {
        // The coroutine belongs to lifecycleScope, so destroying the activity cancels the request
        // and skips the result handling.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 1. API request
                val response = repository.startCharging(bookingObj.booking.id,apiToken,bearerToken)

                // 2. Switch to the Main thread to apply the result
                withContext(Dispatchers.Main) {
                    // The response is applied on the Main thread before the status check, even
                    // when it is null or not CHARGING.
                    BookingObjectSetter(this@ChargerControlActivity, response)
                }

                // 3. Status check
                if (response?.chargerDetails?.charger?.chargerStatus ==
                    ChargersModel.ChargerData.Charger.STATUS.CHARGING.name) {
                    Timber.d("Charging Status updated success for booking: ${"charging"}")
                } else {
                    Timber.d("Charging Status updated failed for booking: ${"charging"}")
                }

            } catch (e: Exception) {
                Timber.d("Charging Status updated failed for booking: ${"charging"}")
            }
        }
    }

    // ***************---------------TURN OFF CHARGING-------------****************//
    private fun turnOffCharger() {
        // When no charger is ready, the charger, the UI and the booking all stay unchanged.
        if (isChargerReady) {
            bleManager?.turnChargerOff(bookingObj.booking.id)
            // The paused UI is shown right away, before any server result arrives.
            showPausedUi()

            // When offline, the stop is only recorded as a booking event and no upload is made.
            if (isOnline(this)) {
                stopChargingAndUpload()
            } else {
                // Offline Booking Logic
                recordBookingEvent("StopCharging")
            }
        } else {
            Timber.d("turn off charger: Not connected to charger")
        }
    }

    private fun stopChargingAndUpload() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 1. Create JSON body
                val bodyJsonObject = JsonObject().apply {
                    // energyConsumed is read here, on the IO thread; 12.5 gives the body
                    // {"energyConsumed":12.5}.
                    addProperty("energyConsumed", energyConsumed)
                }

                // 2. Convert to OkHttp RequestBody
                val json = bodyJsonObject.toString()
                val body = json.toRequestBody("application/json".toMediaTypeOrNull())

                Timber.d("current energy upload stop booking\nenergy: %f\nbooking ID: %s",energyConsumed,bookingObj.booking.id)

                // 3. API call
                val response = repository.stopCharging(bookingObj.booking.id,body,apiToken,bearerToken)

                // 4. Switch to the Main thread to apply the result
                withContext(Dispatchers.Main) {
                    BookingObjectUpdater(this@ChargerControlActivity, response)
                }

                // 5. Status check
                if (response.chargerDetails.charger.chargerStatus ==
                    ChargersModel.ChargerData.Charger.STATUS.STOPPED.name) {
                    Timber.d("Charging Status updated success for booking: ${"stopped"}")
                } else {
                    Timber.e("Charging Status update failed for booking: ${"stopped"}")
                }

            } catch (e: Exception) {
                // Any exception is logged and not rethrown, so a failed stop never reaches the
                // caller.
                Timber.e("Charging Status update failed for booking: ${"stopped"}")
            }
        }
    }

    //***************---------------END BOOKING-------------****************//
    fun endBooking() {

        binding.endBooking
            .showProgress {
            }

        syncChargerState()
        // Polling is cancelled before the delayed end is scheduled.
        cancelJob()
        binding.logsInfo.visibility = View.VISIBLE
        // processEndBooking runs 8000 ms later; if delayHandler is null, nothing is posted.
        delayHandler?.postDelayed({
            processEndBooking(this)
        }, 8000)
    }


    // ***************---------------STOPPING POLLING JOB-------------****************//
    private fun resumeJob() {
        // start() only has an effect on a lazily created job that has not begun, and a cancelled
        // or completed job stays inactive.
        if (pollingJob?.isActive == false) {
            pollingJob?.start()
        }
    }

    private fun cancelJob() {
        // Cancellation is cooperative, and a null job is skipped.
        if (pollingJob?.isActive == true) {
            pollingJob?.cancel()
        }
    }


}
/******************************* CHARGER CONTROL ACTIVITY ENDS HERE*****************************/
