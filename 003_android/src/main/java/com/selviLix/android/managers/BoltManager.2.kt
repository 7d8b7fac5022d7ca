package com.selviLix.android.managers

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.annotation.UiThread
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.selviLix.android.BoltUser
import com.selviLix.android.BuildConfig
import com.selviLix.android.R
import com.selviLix.android.api.v3.data.ChargersModel
import com.selviLix.android.ble.BleDiscoveryService
import com.selviLix.android.ble.BoltBleManager
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.data.ContactInfo
import com.selviLix.android.data.ContactInfoInternal
import com.selviLix.android.repository.BoltRepositoryV3
import com.google.gson.JsonObject
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

// Manages charger lookup, BLE discovery and sync jobs, energy-consumed reporting
// and OTA firmware download.
class BoltManager(
    private val lifecycleOwner: LifecycleOwner,
    callback: Callback
) : LifecycleObserver, BoltScanCallback, BleManagerCallback {

    private var callback: Callback? = callback
    private var otaCallback: OtaCallback? = null

    private val repository: BoltRepositoryV3 = BoltRepositoryV3()

    private var chargerToFind: ChargersModel.ChargerData? = null
    private var boltUser: BoltUser? = null
    private var bleDeviceMatched: Boolean = false

    private var bleManager: BoltBleManager? = null
    private var otaFile: File? = null

    private var handler: Handler? = null
    private val delayMillis: Long = BuildConfig.BLE_DEVICE_TIMEOUT

    private lateinit var bleDiscoveryCallback: BleDiscoveryServiceCallback
    private var bleDiscoveryService: BleDiscoveryService? = null
    private lateinit var otaListener: OtaListener

    private var job: Job? = null
    private var exceptionHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, _ ->
        notifyOtaDownloadStopped()
    }

    private var chargerData: ChargersModel.ChargerData? = null

    private fun mapContactInfo(contactInfoInternal: ContactInfoInternal?) : ContactInfo? {
        return contactInfoInternal?.let {
            // The internal phone field maps to number; a null input gives null.
            ContactInfo(
                city = contactInfoInternal.city,
                name = contactInfoInternal.name,
                email = contactInfoInternal.email,
                state = contactInfoInternal.state,
                address1 = contactInfoInternal.address1,
                address2 = contactInfoInternal.address2,
                pincode = contactInfoInternal.pincode,
                number = contactInfoInternal.phone
            )
        }
    }

    @UiThread
    private fun fetchCharger(chargerId: String, boltUser: BoltUser){
        val userToken = boltUser.context
            .getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
            .getString("user_token_key", null)
        // Without a stored login token, no request is made and the error goes to the callback.
        if(userToken == null){
            callback?.onError(boltUser.context.getString(R.string.no_user_login))
            return
        }

        // job is shared with the OTA download, so a new lookup also cancels any download still
        // running.
        job?.let {
            if(it.isActive){
               it.cancel()
            }
        }

        // This scope is not tied to the lifecycle, so the lookup keeps running after the owner is
        // destroyed.
        job = CoroutineScope(Dispatchers.IO).launch {
            try{
                chargerToFind = repository.getChargerById(boltUser, userToken, chargerId)
                if (chargerToFind == null) {
                    withContext(Dispatchers.Main){
                        notifyChargerNotFound()
                    }
                    // The not-found result has already been delivered on Main, so the coroutine
                    // ends here without notifying found.
                    cancel()
                    return@launch
                }

                withContext(Dispatchers.Main) {
                    notifyChargerFound(boltUser)
                }

            } catch (e: Exception){
                withContext(Dispatchers.Main) {
                    notifyChargerInaccessible()
                }
            }
        }
    }

    private fun startBleDiscovery(boltUser: BoltUser){

        // Cleared before scanning so that a match from an earlier scan does not count.
        bleDeviceMatched = false
            bleDiscoveryService = BleDiscoveryService(
                boltUser.context, this@BoltManager, boltUser, boltUser.apiToken
            )
            // bleDiscoveryCallback is lateinit and must be assigned before discovery starts, or
            // this throws.
            bleDiscoveryService?.setCallback(bleDiscoveryCallback)
            bleDiscoveryService?.startScan()
            bleManager = BoltBleManager(boltUser.context, this)

        scheduleDelayedFetch(boltUser)

    }

    private fun scheduleDelayedFetch(boltUser: BoltUser) {
        handler = Handler(Looper.getMainLooper())
        // Reports not found on the main thread after BLE_DEVICE_TIMEOUT ms unless the posted
        // callback is removed first.
        handler?.postDelayed({
            notifyChargerNotFound()
        }, delayMillis)
    }

    private fun startOtaDownload(boltUser: BoltUser){

        // With no login token the download is skipped silently, with no OTA callback.
        val userToken = boltUser.context
            .getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
            .getString("user_token_key", null) ?: return

        job?.let {
            if(it.isActive) {
                it.cancel()
            }
        }

        otaCallback?.onDownloadStarted()

        // lifecycleScope cancels the download when the owner is destroyed.
        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO){

            try{

                withContext(Dispatchers.Main){
                    notifyOtaDownloadInProgress()
                }

                // A null bleManager or chargerData throws here and is reported as an update
                // failure.
                val otaFileBufer = repository.downloadOtaFileBuffer(bleManager!!.chargerUID, chargerData!!.specification.expectedFirmware, boltUser.apiToken, userToken)

                withContext(Dispatchers.Main){
                    notifyOtaDownloadCompleted()
                }

                otaFile = File(boltUser.context.getExternalFilesDir("ota"), "ota.bin")
                // The server sends the firmware Base64-encoded; it is decoded before being written
                // to ota/ota.bin in external files, replacing any earlier file.
                val bytesToWrite = Base64.decode(otaFileBufer, Base64.DEFAULT)

                // OTA starts only if the write succeeded.
                if(writeFile(bytesToWrite, otaFile!!)){
                    bleManager!!.startOTA(otaFile!!.absolutePath, otaListener)
                }

            } catch (e: Exception){
                withContext(Dispatchers.Main) {
                    notifyOtaUpdateFailed(boltUser)
                }
            }
        }
    }

    private fun startSyncJobs(){

        // Sync runs only while a BLE connection is up.
        if (bleManager != null && bleManager!!.isConnected()) {
            // Uncaught failures in either update go to exceptionHandler, which reports the OTA
            // download as stopped.
            CoroutineScope(Dispatchers.IO + exceptionHandler).launch {
                val job1 = launch {
                    currentBookingEnergyUpdateLambda()
                }

                val job2 = launch {
                    previousBookingEnergyUpdateLambda()
                }

                if (job1.isCompleted && job2.isCompleted) {
                    Timber.d("Both jobs completed")
                }

                withContext(Dispatchers.Main) {
                    syncCompletedLambda()
                }

            }
        }
    }

    private fun stopScanAndDisconnect() {
        bleDiscoveryService?.stopScan()
        if (bleManager != null && bleManager!!.isConnected()) {
            Timber.d("disconnectFromDevice")
            bleManager?.disconnectFromDevice({
            }, {
            })
        }
    }

    private fun sendEnergyConsumed(currentBookingEnergyConsumptionString: String?): Boolean{

        if(currentBookingEnergyConsumptionString.isNullOrEmpty()){
            return false
        }

        val energyConsumed = parseEnergyConsumed(currentBookingEnergyConsumptionString)
        val chargerId = extractChargerId(currentBookingEnergyConsumptionString)

        // Readings with no charger id, or one containing the placeholder "DEFAULTCHARGEID", are
        // never reported.
        if(chargerId.isNullOrEmpty() || chargerId.contains("DEFAULTCHARGEID")){
            return false
        }

        val requestBody: RequestBody =
            JsonObject().apply {
                addProperty("energyConsumed", energyConsumed)
                addProperty("syncComplete", true)
            }.toString().toRequestBody("application/json".toMediaTypeOrNull())

        // boltUser must be set before this runs, or the !! throws.
        val userToken = boltUser!!.context
            .getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
            .getString("user_token_key", null)
            ?: return false

        return false

    }

    private fun extractChargerId(energyConsumedInfoString: String): String? {
        return try {
            val components =
                energyConsumedInfoString.split(",").toTypedArray()
            // split always returns at least one element, so a string with no comma yields the
            // whole string as the id.
            val chargerId = components[0]
            chargerId
        } catch (e: java.lang.Exception) {
            null
        }
    }

    private fun parseEnergyConsumed(bleEnergyConsumedstr: String): Float {
        var energyConsumed = 0.0f
        var tmpEc: Long
        return try {
            val components =
                bleEnergyConsumedstr.split(",").toTypedArray()
            tmpEc = components[1].toLong()
            // Reads the second comma field as a whole number and divides by 100 and then by 1000,
            // so "C1,250000" gives 2.5; a missing or non-numeric field returns 0.0 rather than
            // throwing.
            energyConsumed = tmpEc / 100.0f / 1000
            energyConsumed
        } catch (e: java.lang.Exception) {
            0.0f
        }
    }
}
