/*
 * Runs one booking's session with a Bluetooth charger, from finding it by its MAC address to
 * turning it on and off and reporting energy use to the backend. startBleDiscoveryService starts a
 * scan and a 30-second timeout, and onScanResult connects when the booked MAC shows up.
 * onAuthenticationSuccessful then marks the charger ready and queues WorkManager jobs for the
 * firmware ping and the previous booking's energy. startCharging sends the turn-on command and
 * starts two IO coroutine loops: one stops charging once the booking end passes, and the other
 * posts the current energy reading. stopCharging and cleanUp cancel the timeout and both loops,
 * then disconnect.
 */
package com.selviLix.android.managers

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.UiThread
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.selviLix.android.BoltUser
import com.selviLix.android.R
import com.selviLix.android.api.REVOSService
import com.selviLix.android.ble.BleDiscoveryService
import com.selviLix.android.ble.BoltBleManager
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.data.BookingInternal
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.repository.MainRepository
import com.selviLix.android.worker.PingFirmwareVersionWorker
import com.selviLix.android.worker.UpdatePreviousBookingWorker
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.nordicsemi.android.support.v18.scanner.ScanResult
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import timber.log.Timber

class ChargerControlManager(
    val bookingInternal: BookingInternal,
    val boltUser: BoltUser,
    val callback: BookingManager.Callback?
) : BoltScanCallback,
    BleManagerCallback {

    /**
     * Scan window in milliseconds; if no connection has started when it elapses, the callback gets
     * an error.
     */
    private val discoveryTimeoutMillis = 30_000L
    private val revosService = REVOSService.create()
    private val mainRepository: MainRepository = MainRepository(revosService)
    private val boltRepository = BoltRepositoryV3()
    /**
     * Stays null until startBleDiscoveryService runs, so every use before then is skipped through
     * safe calls.
     */
    private var boltBleManager: BoltBleManager? = null
    private var bleDiscoveryService: BleDiscoveryService? = null

    /**
     * Created when the discovery timeout is scheduled; cancelJobs clears it so the timeout cannot
     * fire after stop or cleanup.
     */
    private var handler: Handler? = null
    private var progressJob: Job? = null
    private var energyJob: Job? = null

    /**
     * Set on the first connect attempt and read by onDiscoveryTimeout to decide whether to report
     * that the charger was not found.
     */
    private var connectStarted: Boolean = false
    /**
     * Set only in onAuthenticationSuccessful and never reset here.
     */
    private var chargerReady: Boolean = false

    private var progressDelayMillis = 100L
    private var progressRepeatMillis = 1_000L

    private val energyDelayMillis = 100L
    /**
     * 15 × 60,000 = 900,000 ms, so the current energy reading is posted every fifteen minutes.
     */
    private val energyRepeatMillis = 15 * 60_000L

    @UiThread
    fun startBleDiscoveryService(boltUser: BoltUser) {
        // The scan starts before boltBleManager is created, so a match reported in between finds a
        // null manager and does not connect.
        bleDiscoveryService = BleDiscoveryService(boltUser.context, this, boltUser, boltUser.apiToken)
        bleDiscoveryService?.startScan()
        boltBleManager = BoltBleManager(boltUser.context, this)
        scheduleDiscoveryTimeout(boltUser = boltUser)
    }

    override fun onScanResult(
        callbackType: Int,
        result: ScanResult,
        boltUser: BoltUser?
    ) {
        // Both addresses are uppercased, so the match ignores case; the !! throws if the booking
        // has no BLE MAC.
        val targetMac = bookingInternal.assetInternal.bleMac!!.uppercase()
        val discoveredMac = result.device.address.uppercase()

        if (targetMac == discoveredMac) {
            // Connect only while the manager is disconnected (state 0)
            boltBleManager?.takeIf { it.connectionState == 0 }
                ?.also {
                    // Flagged before connecting so a timeout firing during the connect attempt
                    // does not report a missing charger.
                    connectStarted = true
                    it.connectToDevice(
                        bookingInternal.assetInternal.bleMac,
                        bookingInternal.assetInternal.key
                    )
                }
        }
    }

    override fun onDeviceConnecting(device: BluetoothDevice?) {
    }

    override fun onDeviceConnected(device: BluetoothDevice?) {
    }

    override fun onDeviceDisconnected(
        device: BluetoothDevice?,
        status: Boolean?
    ) {
    }

    @UiThread
    fun isChargerReady(): Boolean {
        if (!chargerReady) return false
        return true
    }

    @UiThread
    fun isChargerOn() :Boolean {
        if (!isChargerReady()) return false
        // The manager's power state is compared to the ordinal of CHARGER_STATUS_ON; the !! holds
        // once ready, because readiness is set only after the manager exists.
        if (BoltBleManager.ChargerPowerState.CHARGER_STATUS_ON.ordinal != boltBleManager!!.chargerPowerState) {
            return false
        }
        return true
    }

    override fun onAuthenticationSuccessful() {
        // Ensure boltBleManager is initialized before using it
        val manager = boltBleManager ?: return

        // Readiness and the follow-up work happen only when the charger reports a power state
        // other than on.
        if (BoltBleManager.ChargerPowerState.CHARGER_STATUS_ON.ordinal != manager.chargerPowerState) {
            chargerReady = true

            // Process current booking data
            val chargeId = bookingInternal.id!!.substring(16)
            val chargeUID = manager.chargerUID
            val chargerFirmwareVersion = manager.chargerFirmwareVersion
            manager.setCurrentBookingId(bookingInternal.id)

            enqueueFirmwarePing(chargeUID, chargerFirmwareVersion)
            // enqueueEnergyUpload ignores a null or empty string, so no work is queued when the
            // charger holds no previous booking.
            val previousBookingStr = manager.previousBookingEnergyConsumptionString
            enqueueEnergyUpload(previousBookingStr)
        }
    }

    override fun onAuthenticationFailed() {
        // Only reports the failure; connection state and flags are left as they are.
        callback?.onError("Failed to authenticate")
        return
    }

    @UiThread
    fun startCharging() {
        val parser = ISODateTimeFormat.dateTimeParser()
        val endTime = parser.parseDateTime(bookingInternal.bookingEnd)
        val startTime =  org.joda.time.DateTime()
        // For a booking ending two hours from now this is 7,200,000 ms, sent as 7,200 seconds; a
        // past end gives a negative value.
        val finishTimeMs = endTime.millis - startTime.millis

        boltBleManager?.turnChargerOn(bookingInternal.id, (finishTimeMs / 1000).toInt())

        // Start/restart progress loop
        progressJob?.let { if (it.isActive) it.cancel() }
        progressJob = startProgressLoop(
            delayMillis = progressDelayMillis,
            repeatMillis = progressRepeatMillis
        )

        // Start/restart energy consumed loop
        energyJob?.let { if (it.isActive) it.cancel() }
        energyJob = startEnergyLoop(
            delayMillis = energyDelayMillis,
            repeatMillis = energyRepeatMillis
        )
    }

    @UiThread
    fun stopCharging() {
        // Cancelling first also removes the pending discovery timeout and stops the progress loop
        // from calling stopCharging again.
        cancelJobs()
        boltBleManager?.turnChargerOff(bookingInternal.id)
        boltBleManager?.disconnectFromDevice(
        { },
        { _, _ -> }
        )
    }

    /**
     * Unlike stopCharging, this sends no turn-off command; it stops the scan, releases the
     * discovery service and disconnects.
     */
    fun cleanUp() {
        cancelJobs()
        bleDiscoveryService?.stopScan()
        bleDiscoveryService?.cleanUp()
        boltBleManager?.disconnectFromDevice(
            { },
            { _, _ -> }
        )
    }

    private fun scheduleDiscoveryTimeout(boltUser: BoltUser) {
        // Posting on the main looper runs the timeout on the UI thread, where the callback is
        // invoked.
        handler = Handler(Looper.getMainLooper())
        handler?.postDelayed(
            { onDiscoveryTimeout(manager = this, boltUser = boltUser) },
            discoveryTimeoutMillis
        )
    }

    /**
     * Posts nothing when disconnected, when there is no reading, when the booking id is empty or
     * contains DEFAULTCHARGEID, or when no user token is saved. The request runs in its own
     * coroutine, so cancelling energyJob does not stop a request already sent.
     */
    private suspend fun updateCurrentBookingEnergyConsumed() {
        val mgr = boltBleManager
        if (mgr == null || !mgr.isConnected) return

        val infoString = mgr.currentBookingEnergyConsumptionString
        if (infoString.isNullOrEmpty()) return

        val energyKwh = parseEnergyKwh(infoString)
        val bookingId = parseBookingId(infoString)
        if (bookingId.isNullOrEmpty() || bookingId.contains("DEFAULTCHARGEID")) return

        val jsonObject = JsonObject().apply {
            addProperty("energyConsumed", energyKwh)
        }
        // The body has the form {"energyConsumed":1.5}, with the value in kWh from parseEnergyKwh.
        val requestBody = jsonObject.toString().toRequestBody("application/json".toMediaType())

        val sharedPrefs = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val savedToken = sharedPrefs.getString("user_token_key", null)

        savedToken?: return
        CoroutineScope(Dispatchers.IO).launch{
            val response = boltRepository.updateBooking(
                bookingId,
                boltUser.apiToken,
                savedToken,
                requestBody
            )
            if (response != null) {
                Timber.d("Current booking energy consumption updated")
            } else {
                Timber.e("Failed to update current booking energy consumption")
            }
        }
    }


    private fun enqueueEnergyUpload(previousBookingEnergyConsumptionString: String?) {
        if (previousBookingEnergyConsumptionString.isNullOrEmpty()) return

        val energyKwh = parseEnergyKwh(previousBookingEnergyConsumptionString)
        val bookingId = parseBookingId(previousBookingEnergyConsumptionString)

        // Readings tagged with DEFAULTCHARGEID are not uploaded.
        if (bookingId.isNullOrEmpty() || bookingId.contains("DEFAULTCHARGEID")) return

        // WorkManager holds the request until a network connection is available.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresCharging(false)
            .build()

        // Data values are strings, so the energy is passed as its string form and the worker must
        // read it back as text.
        val inputData = Data.Builder().apply {
            mapOf(
                "bookingId" to bookingId,
                "apiToken" to boltUser.apiToken,
                "energyConsumed" to energyKwh.toString()
            ).forEach { (k, v) -> put(k, v) }
        }.build()

        val work = OneTimeWorkRequest.Builder(UpdatePreviousBookingWorker::class.java)
            .setInputData(inputData)
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(boltUser!!.context)
            .beginWith(work)
            .enqueue()
    }

    private fun enqueueFirmwarePing(
        chargerId: String,
        firmwareVersion: String
    ) {
        // Same network-only constraint as the energy upload, so the ping waits for connectivity.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresCharging(false)
            .build()

        val inputData = Data.Builder().apply {
            mapOf(
                "chargerId" to chargerId,
                "apiToken" to boltUser.apiToken,
                "firmwareVersion" to firmwareVersion
            ).forEach { (k, v) -> put(k, v) }
        }.build()

        val work = OneTimeWorkRequest.Builder(PingFirmwareVersionWorker::class.java)
            .setInputData(inputData)
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(boltUser!!.context)
            .beginWith(work)
            .enqueue()
    }

    private suspend fun updateChargingProgress() {
        val startTime = ISODateTimeFormat.dateTimeParser().parseDateTime(bookingInternal.bookingStart)
        val endTime = ISODateTimeFormat.dateTimeParser().parseDateTime(bookingInternal.bookingEnd)
        val currentTime = org.joda.time.DateTime()
        val totalDuration = endTime.millis - startTime.millis
        val remainingTime = endTime.millis - currentTime.millis

        // Start 10:00, end 12:00, now 11:30 gives 1,800,000 × 100 / 7,200,000 = 25%. A zero-length
        // booking gives NaN or ±Infinity.
        val remainingPercentage = remainingTime * 100f / totalDuration

        val mgr = boltBleManager
        // The end-of-booking check runs only while connected; any exception, such as a formatting
        // failure, is swallowed and the loop keeps going.
        if (mgr != null && mgr.isConnected) {
            try {
                val info = mgr.currentBookingEnergyConsumptionString
                val energyKwh: Float = parseEnergyKwh(info)
                val displayText = "${boltUser.context.getString(R.string.energy_dispensed)} : ${String.format("%.3f", energyKwh)} kWh"

                // Stop charging once the booking time has run out
                withContext(Dispatchers.Main) {
                    // Written as a negated comparison so a NaN percentage also counts as run out.
                    if (!(remainingPercentage > 0)) {
                        stopCharging()
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun parseBookingId(energyConsumedInfoString: String) : String? {
        return try {
            // Takes the text before the first comma; a string with no comma is returned whole.
            energyConsumedInfoString.split(",")[0]
        } catch (e: Exception) {
            null
        }
    }

    private fun parseEnergyKwh(energyConsumedInfoString: String): Float {
        return try {
            val info = energyConsumedInfoString.split(",")
            val bookingId = info[0]
            val amount = info[1]
            val digitMilliList = amount.toLong()
            // The second comma field is read as an integer and divided by 100,000, so "X,150000"
            // gives 1.5 kWh. A missing or non-integer field gives 0.
            digitMilliList / 100f / 1000
        } catch (e: Exception) {
            0.0f
        }
    }

    private fun startProgressLoop(
        delayMillis: Long,
        repeatMillis: Long
    ): Job {
        // Runs first after delayMillis and then every repeatMillis until cancelled; cancellation
        // takes effect at each delay. A non-positive repeat runs it once.
        return CoroutineScope(Dispatchers.IO).launch {
            delay(delayMillis)
            if (repeatMillis <= 0L) {
                updateChargingProgress()
                return@launch
            }
            while (true) {
                updateChargingProgress()
                delay(repeatMillis)
            }
        }
    }

    private fun startEnergyLoop(
        delayMillis: Long,
        repeatMillis: Long
    ): Job {
        // Same timing as the progress loop, driving updateCurrentBookingEnergyConsumed.
        return CoroutineScope(Dispatchers.IO).launch {
            delay(delayMillis)
            if (repeatMillis <= 0L) {
                updateCurrentBookingEnergyConsumed()
                return@launch
            }
            while (true) {
                updateCurrentBookingEnergyConsumed()
                delay(repeatMillis)
            }
        }
    }

    private fun cancelJobs() {
        // Passing null removes every pending callback on this handler, including the discovery
        // timeout.
        handler?.removeCallbacksAndMessages(null)
        progressJob?.let { if (it.isActive) it.cancel() }
        energyJob?.let { if (it.isActive) it.cancel() }
    }

    companion object {

        /**
         * The scan stops whether or not a connection started; the error is reported only when no
         * connect attempt was made.
         */
        private fun onDiscoveryTimeout(manager: ChargerControlManager, boltUser: BoltUser) {
            manager.bleDiscoveryService?.stopScan()
            if (!manager.connectStarted) {
                manager.callback?.onError(boltUser.context.getString(R.string.unable_to_locate_charger))
            }
        }

    }
}
