package com.selviLix.android.ui.activities

import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.selviLix.android.R
import com.selviLix.android.api.v3.data.ChargersModel
import com.selviLix.android.ble.BleDiscoveryService
import com.selviLix.android.ble.BoltBleManager
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.ble.callback.ChargingSyncCallback
import com.selviLix.android.data.BookingData
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.utilities.isOnline
import com.selviLix.android.worker.PingFirmwareVersionWorker
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class ChargerControlActivity : AppCompatActivity(), BoltScanCallback, BleManagerCallback,
    ChargingSyncCallback {

    private var bleDiscoveryService: BleDiscoveryService? = null
    private var handler: Handler? = null
    private var boltBleManager: BoltBleManager? = null
    private var pollingJob: Job? = null
    private val repository = BoltRepositoryV3()
    private lateinit var apiToken: String
    private lateinit var bookingObj: BookingData
    private lateinit var bearerToken: String
    private var chargerIds = HashSet<String>()
    private var energyConsumed = 0f
    private val defaultChargerId: String
    private var chargingStarted = false
    private var startTimeMillis: Long = 0L
    private var elapsedTimeMillis: Long = 0L
    private var disconnecting = false
    private lateinit var clickListener: View.OnClickListener

    //============== Upload Energy consumption
    private suspend fun uploadCurrentEnergy() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                if (boltBleManager == null || !boltBleManager!!.isConnected) {
                    return@launch
                }
                val energyConsumedInfoString = boltBleManager!!.currentBookingEnergyConsumptionString
                if (energyConsumedInfoString.isNullOrEmpty()) {
                    return@launch
                }
                // Throttles uploads to one per minute, measured from the last upload the server
                // answered.
                if (System.currentTimeMillis() - startTimeMillis < 1 * 60 * 1000) {
                    return@launch
                }
                // Stored on an IO thread before the booking checks, so the field can hold energy
                // from a reading that is then rejected.
                energyConsumed = parseEnergyConsumed(energyConsumedInfoString)
                val bookingId = extractBookingId(energyConsumedInfoString)
                if (bookingId.isNullOrEmpty()) {
                    return@launch
                }
                // Readings whose id contains the default charger id are never uploaded.
                if (bookingId.contains(defaultChargerId)) {
                    return@launch
                }
                // Only energy for the booking this screen holds is sent; readings from another
                // booking are dropped.
                if (bookingId != bookingObj.booking.id) {
                    return@launch
                }
                Timber.d("\ncurrent energy upload: \nenergy consumption: %f\nbooking id: %s", energyConsumed, bookingId.toString())
                val resultModel = JsonObject()
                resultModel.addProperty("energyConsumed", energyConsumed)
                val requestBody = resultModel.toString().toRequestBody("application/json".toMediaTypeOrNull())
                val response = repository.updateBooking(bookingId, apiToken, bearerToken, requestBody)
                if (response != null) {
                    // The clock resets only on a non-null response, so a failed upload is retried
                    // on the next call instead of waiting another minute.
                    startTimeMillis = System.currentTimeMillis()
                }
            } catch (e1: Exception) {
            }
        }
    }

    fun uploadPreviousEnergy() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                if (boltBleManager == null || !boltBleManager!!.isConnected) {
                    return@launch
                }
                val energyConsumedInfoString = boltBleManager!!.previousBookingEnergyConsumptionString
                if (energyConsumedInfoString.isNullOrEmpty()) {
                    return@launch
                }
                // Previous-booking energy is not sent once chargingStarted is set.
                if (chargingStarted) {
                    return@launch
                }
                val result_energyConsumed = parseEnergyConsumed(energyConsumedInfoString)
                val bookingId = extractBookingId(energyConsumedInfoString)

                if (bookingId.isNullOrEmpty()) {
                    return@launch
                }
                if (bookingId.contains(defaultChargerId)) {
                    return@launch
                }
                Timber.d("\nprevious energy upload: \n energyconsumption: %f\nbooking id: %s", result_energyConsumed, bookingId)
                val resultModel = JsonObject()
                resultModel.addProperty("energyConsumed", result_energyConsumed)
                val requestBody = resultModel.toString().toRequestBody("application/json".toMediaTypeOrNull())
                val response = repository.updateBooking(bookingId, apiToken, bearerToken, requestBody)
                if (response != null) {
                    // Setting this after a successful upload stops the previous booking's energy
                    // from being sent again.
                    chargingStarted = true
                }
            } catch (e1: Exception) {
            }
        }
    }

    //===================Ping Charger
    fun checkAndPingCharger() {
        // Ping charger at most once a minute, if it is connected
        if (!boltBleManager!!.isConnected) {
            return
        }
        boltBleManager!!.bluetoothDevice?.let {
            if (System.currentTimeMillis() - elapsedTimeMillis >= (1 * 60 * 1000)) {
                if (it.name.isNotEmpty()) {
                    // Expected device name: BOLT_<12 character id>
                    val parts = it.name.split("_")
                    // A name with more or fewer than one underscore is not pinged.
                    if (parts.size != 2) {
                        return
                    }
                    val boltPrefix = parts.get(0)
                    if (boltPrefix != "BOLT") {
                        return
                    }
                    val chargerId = parts.get(1)
                    if (chargerId.length != 12) {
                        return
                    }
                    // The full device name, prefix included, is sent as the worker's chargerId,
                    // not only the 12-character part.
                    enqueuePingWorker(it.name)
                }
            }
        }
    }

    private fun enqueuePingWorker(chargerId: String) {
        // The worker waits until a network connection is available, so a ping queued offline still
        // runs later.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresCharging(false)
            .build()
        val data = Data.Builder()
            .putString("chargerId", chargerId)
            .putString("apiToken", apiToken)
            .build()

        val pingWorkRequest = OneTimeWorkRequestBuilder<PingFirmwareVersionWorker>()
            .setInputData(data)
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(this)
            .beginWith(pingWorkRequest)
            .enqueue()
    }

    private fun updateChargerStatus(chargerId: String, firmwareVersion: String, activationState: Int) {
        lifecycleScope.launch(Dispatchers.IO, block = PingConnectedRequest(activationState, firmwareVersion, this, chargerId))
    }

    /**
     * 3,725,000 ms is 1 h 2 min 5 s and shows as hours and minutes only; each part keeps a
     * trailing space.
     */
    private fun formatDuration(time: Long): String {
        val seconds = (time / 1000).toInt() % 60
        val minutes = (time / (1000 * 60)).toInt() % 60
        val hours = (time / (1000 * 60 * 60)).toInt()
        var returnTime = ""
        var hourText = ""
        var minText = ""
        var secText = ""
        if (hours > 0) {
            hourText = "$hours " + if (hours > 1) {
                getString(R.string.hourPlural)
            } else {
                getString(R.string.hourSingle)
            } + " "
        }
        if (minutes > 0) {
            minText = "$minutes " + if (minutes > 1) {
                getString(R.string.minutePlural)
            } else {
                getString(R.string.minuteSingle)
            } + " "
        }
        if (seconds > 0) {
            secText = "$seconds " + if (seconds > 1) {
                getString(R.string.secondPlural)
            } else {
                getString(R.string.secondSingle)
            } + " "
        }
        if (hours > 0) {
            returnTime = hourText + minText
        } else if (minutes > 0) {
            returnTime = minText
        } else {
            // Under one second every part is zero, so this returns "".
            returnTime = secText
        }
        return returnTime
    }

    /**
     * split always returns at least one element, so a string without a comma comes back whole, and
     * "" comes back as "" rather than null.
     */
    private fun extractBookingId(energyConsumedInfoString: String): String? {
        try {
            val splits = energyConsumedInfoString.split(",")
            return splits[0]
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Expects "<bookingId>,<charge>"; the second field is read as a count of hundredths of a
     * watt-hour, so "B1,250000" gives 250000 / 100 / 1000 = 2.5. A missing second field or a
     * non-numeric value yields 0f.
     */
    private fun parseEnergyConsumed(energyConsumedInfoString: String): Float {
        var returnEnergyConsumed = 0f
        try {
            val splits = energyConsumedInfoString.split(",")
            val cumulativeEnergyString = splits[0]
            val chargeEnergyString = splits[1]
            // toLong rejects decimals, so "12.5" lands in the catch and returns 0f.
            returnEnergyConsumed = chargeEnergyString.toLong() / 100f / 1000
        } catch (e: Exception) {
            return 0f
        }
        return returnEnergyConsumed
    }

    private fun isChargerToBook(chargerToBook: ChargersModel.ChargerData): Boolean {
        // With no ids, no charger counts as the one to book.
        if (chargerIds.isEmpty()) {
            return false
        }
        return chargerIds.contains(chargerToBook.charger.chargerId)
    }

    private fun stopBleServices() {
        // The polling job is cancelled first, before scanning stops and the device is
        // disconnected.
        cancelJob()
        bleDiscoveryService?.stopScan()
        bleDiscoveryService?.cleanUp()
        boltBleManager?.disconnectFromDevice(::onDeviceFound, ::onDeviceScanned)
    }

    private fun unregisterEventBus() {
        // Checked first so that unregistering is only done while this activity is registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    //=== Charging log upload

    private fun uploadChargingLog(chargingLogHashMap: HashMap<String, String>) {
        for (entry in chargingLogHashMap) {
            uploadLogEntry(entry);
        }
    }

    /**
     * Each entry goes to its own IO coroutine: online it is handed to UploadChargingLogs, offline
     * to SaveChargerLog.
     */
    private fun uploadLogEntry(pair: MutableMap.MutableEntry<*, *>) {
        if (isOnline(this)) {
            lifecycleScope.launch(Dispatchers.IO, block = UploadChargingLogs(pair, this))
        } else {
            lifecycleScope.launch(Dispatchers.IO, block = SaveChargerLog(pair, this))
        }
    }

    fun onDisconnectRequested() {
        // Set before initBookingManager so the steps that follow can tell this disconnect was
        // asked for.
        disconnecting = true
        initBookingManager()
    }
}
