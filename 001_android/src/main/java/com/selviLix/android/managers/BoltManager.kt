/*
 * Runs one charger booking session over BLE for a lifecycle owner, starting from a booking given
 * as JSON. connectToDevice starts a coroutine loop that checks once a second whether Bluetooth is
 * on. If it is, the loop scans for the charger whose MAC the booking names, connects and
 * authenticates, and ends the booking once its time is over. Authentication starts a summary log
 * sync, and the sync callbacks chain further packet syncs, each storing its map through the
 * repository and scheduling upload workers. Public actions report through Callback, log an event
 * record, and act only when authenticated and connected. The flags scanning, syncInProgress and
 * bookingEnding are shared across these paths, and handler is created when scanning starts and
 * reused by later delayed steps.
 */
package com.selviLix.android.managers

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.selviLix.android.ble.BleDiscoveryService
import com.selviLix.android.ble.BoltBleManager
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.ble.callback.LogsSyncCallbacks
import com.selviLix.android.data.BookingData
import com.selviLix.android.data.EventLogData
import com.selviLix.android.eventbus.EventMessage
import com.selviLix.android.network.checkBluetoothStatus
import com.selviLix.android.repository.BoltEarthRepository
import com.selviLix.android.storage.database.data.ChargerLogType
import com.selviLix.android.utilities.Version
import com.selviLix.android.utilities.currentTime
import com.selviLix.android.utilities.startUploadEventLogsWorker
import com.selviLix.android.utilities.startUploadLogsWorker
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import no.nordicsemi.android.support.v18.scanner.ScanResult
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import timber.log.Timber
import java.util.HashMap
import java.util.Locale
import java.util.UUID

/**
 * The instance registers itself with EventBus and the lifecycle, and implements the scan,
 * connection and log-sync callbacks it hands to the BLE classes.
 */
class BoltManager(
    private val lifecycleOwner: LifecycleOwner,
    private val context: Context,
    bookingStr: String,
    userId: String,
    apiToken: String,
    appVersion: String?,
    private val appName: String
) : LifecycleObserver, BoltScanCallback, BleManagerCallback, LogsSyncCallbacks {
    /**
     * Only checked and cancelled in onDestroy.
     */
    private var destroyJob: Job? = null
    private var callback: Callback? = null
    /**
     * Thirty seconds after a fresh scan starts, onScanTimeout stops it and reports an error unless
     * a result matched the booked charger.
     */
    private val scanTimeoutMillis: Long = 30000
    private var chargerFound = false
    private var discoveryService: BleDiscoveryService? = null
    private var handler: Handler? = null
    /**
     * Fallback delay: endBooking runs finishBooking 60 s after starting the log sync, even if the
     * sync chain has not reached onDetailSyncComplete.
     */
    private val bookingEndDelayMillis: Long = 60000
    private var bleManager: BoltBleManager? = null
    /**
     * Set only in onAuthenticationSuccessful; every charging command and sync checks it first.
     */
    private var authenticated = false
    /**
     * Initialized only when the constructor receives a non-empty booking string; the periodic loop
     * checks isInitialized before reading it.
     */
    private lateinit var currentBookingObject: BookingData
    private var apiToken: String
    /**
     * Delay before the first loop pass and the period between passes, passed to startPeriodicLoop.
     */
    private var initialDelayMillis: Long = 100
    private var repeatMillis: Long = 1000

    /**
     * Filled only by enableBluetooth, so the first loop pass always takes the enableBluetooth
     * branch.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * True from a scan start until any scan result arrives or startScan throws; it keeps the loop
     * and initBleConnection from starting a second scan.
     */
    private var scanning = false
    private var periodicJob: Job? = null
    /**
     * True from startLogSync until onDetailSyncComplete; onSummarySyncComplete reads it to decide
     * whether the full packet chain follows.
     */
    private var syncInProgress = false
    /**
     * Once true, endBookingIfTimeUp no longer calls endBooking, and onDetailSyncComplete goes on
     * to finishBooking.
     */
    private var bookingEnding = false
    /**
     * Firmware below this version skips the event and power packet syncs, as handled in
     * onSummarySyncComplete.
     */
    private var minFirmwareVersion: String? = "5.0.0"
    private val repository: BoltEarthRepository = BoltEarthRepository()
    /**
     * A single record is reused for every event: its fields are overwritten and then inserted, so
     * the mutex keeps concurrent logEvent coroutines from mixing one event's fields with
     * another's.
     */
    private var eventLog: EventLogData? = null
    private val eventLogMutex = Mutex()


    private var userId = ""

    /**
     * logEvent stores the constant's name as the activity of the event record.
     */
    enum class Events {
        CONNECT_TO_CHARGER,
        START_BOOKING,
        PAUSE_CHARGING,
        END_BOOKING,
        DISCONNECT_FROM_CHARGER
    }

    init {
        // The check keeps a second registration from failing when the same instance is registered
        // already.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Observing the lifecycle is what makes onDestroy run when the owner is destroyed.
        lifecycleOwner.lifecycle.addObserver(this)
        this.userId = userId
        this.apiToken = apiToken

        // With an empty string the lateinit stays unset, so methods that read currentBookingObject
        // directly throw until a booking exists.
        if (bookingStr.isNotEmpty()) {
            currentBookingObject = Gson().fromJson(bookingStr, BookingData::class.java)
        }
        this.eventLog = EventLogData(
            openUserId = userId,
            appVersion = appVersion,
            platform = "android"
        )
        // This must follow the creation of eventLog, because saveUserPreferences writes the
        // persisted bolt user id into it.
        saveUserPreferences()
    }


    @Subscribe
    fun onEventBusMessage(event: EventMessage) {
        if (event.status == "Storage Permission granted") {

        } else if (event.status == "Permission Denied") {

        }
    }

    fun setCallBack(callback: Callback) {
        this.callback = callback
    }

    /**
     * Every method has an empty default except onError, which implementers must supply.
     */
    interface Callback {
        /**
         * Called when the booked charger is found while scanning over BLE.
         *
         * @param chargerId id of the charger that was found
         * @param status BLE name of the charger
         */
        fun onChargerFound(chargerId: String, status: String) {}

        /**
         * Called when the connection with the charger is authenticated over BLE.
         *
         * @param chargerId UID of the connected charger
         * @param bleName BLE name of the charger
         * @param status connection status
         */
        fun onChargerConnected(chargerId: String, bleName: String, status: String) {}

        /**
         * Receives "onAuthenticationFailed" from onAuthenticationFailed.
         */
        fun onChargerConnectionFailed(status: String){}


        /**
         * Called after a request to disconnect from the charger.
         *
         * @param message result of the disconnect request
         */
        fun onDisconnected(message: String) {}

        /**
         * Called after a request to start charging over BLE.
         *
         * @param message result of the start charging request
         */
        fun onChargingStarted(message: String) {}

        /**
         * Called after a request to pause charging over BLE.
         *
         * @param message result of the pause charging request
         */
        fun onChargingPaused(message: String) {}

        /**
         * Called after a request to end the booking over BLE.
         *
         * @param message result of the end booking request
         */
        fun onBleBookingEnded(message: String) {}

        /**
         * startLogSync calls this with false when the charger is not authenticated.
         */
        fun onSyncCompleteLogs(message: String, isSuccess: Boolean) {}

        /**
         * Called when an error occurs.
         *
         * @param status error message
         */
        fun onError(status: String)
    }

    /**
     * The power packet step stores its map as CHARGER logs, then moves on to the detail sync 200
     * ms later.
     */
    override fun onPowerSyncComplete(success: Boolean, summary: String?) {
        val chargerPowerPacketHashMap = bleManager!!.chargerPowerPacketHashMap
        storeLogsAsync(chargerPowerPacketHashMap, false)
        handler!!.postDelayed({ bleManager!!.startChargingDetailSync(this) }, 200)
    }

    /**
     * The detail sync is the last step of every sync chain. It stores booking logs, schedules the
     * upload, and ends a booking that is waiting on the sync.
     */
    override fun onDetailSyncComplete(success: Boolean, summary: String?) {
        val chargingDetailHashMap = bleManager!!.chargingDetailHashMap
        storeLogsAsync(chargingDetailHashMap, true)
        startUploadLogsWorker(context,apiToken)
        syncInProgress = false
        if (bookingEnding) {
            finishBooking()
        }
    }

    /**
     * Writes the user token, the API token and the app name to the private "userPrefs" file each
     * time an instance is created.
     */
    private fun saveUserPreferences() {
        val preferences = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        preferences?.edit()?.putString("user_token_key", userId)?.apply()
        preferences?.edit()?.putString("user_client_api_token_key", apiToken)?.apply()

        // The bolt user id is created once and kept. If the stored value is missing or empty, a
        // random UUID is saved; later instances read that same value back into eventLog.
        var boltUserId = preferences.getString("bolt_user_id_key", "")

        if (boltUserId.isNullOrEmpty()) {
            boltUserId = generateUserId()
            eventLog?.boltUserId = boltUserId
            preferences?.edit()?.putString("bolt_user_id_key", boltUserId)?.apply()
        } else {
            eventLog?.boltUserId =
                preferences?.getString("bolt_user_id_key", "")
        }
        preferences?.edit()?.putString("app_name_key", appName)?.apply()
    }

    private fun generateUserId(): String {
        val uniqueUUID = UUID.randomUUID()
        return uniqueUUID.toString()
    }

    /**
     * Any result clears scanning, so an unmatched result lets the next loop pass restart the scan.
     * MACs are compared after uppercasing, and the device address is also trimmed, so
     * "aa:bb:cc:dd:ee:ff " matches "AA:BB:CC:DD:EE:FF".
     */
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        scanning = false
        val device = result.device
        if (currentBookingObject.chargerDetails.specification.bleMac.uppercase(Locale.ROOT) == device.address.trim()
                .uppercase(Locale.ROOT)
        ) {
            chargerFound = true
            if (currentBookingObject.chargerDetails.specification.bleMac.uppercase(Locale.ROOT) == device.address.trim()
                    .uppercase(Locale.ROOT)
            ) {
                callback?.onChargerFound(currentBookingObject.chargerDetails.charger.chargerId,device.name)
                // A connection is started only when the BLE manager reports it is disconnected, so
                // repeated results during a connection do not start a second one.
                if (bleManager?.connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    chargerFound = true
                    bleManager?.connectToDevice(
                        currentBookingObject.chargerDetails.specification.bleMac,
                        currentBookingObject.chargerDetails.specification.key
                    )
                }
            }
        }
    }

    override fun onDeviceConnecting(device: BluetoothDevice?) {
        // do nothing
    }

    override fun onDeviceConnected(device: BluetoothDevice?) {
        // do nothing
    }

    override fun onDeviceDisconnected(device: BluetoothDevice?, status: Boolean?) {
        // do nothing
    }

    /**
     * These two no-ops are passed as the device and status callbacks to
     * BoltBleManager.disconnectFromDevice.
     */
    private fun ignoreDevice(device: BluetoothDevice) {
        // do nothing
    }

    private fun ignoreDeviceStatus(device: BluetoothDevice, status: Int) {
        // do nothing
    }

    override fun onAuthenticationSuccessful() {
        // If the charger already reports it is on, authenticated stays false and no connected
        // callback is sent.
        if (bleManager != null && bleManager?.chargerPowerState != BoltBleManager.ChargerPowerState.CHARGER_STATUS_ON.ordinal) {
            authenticated = true
            val chargerUID = bleManager!!.chargerUID
            // The booking id is set before the summary sync that is posted 100 ms later. Since
            // syncInProgress is still false here, that sync only stores the summary and schedules
            // an upload.
            bleManager?.currentBookingId = currentBookingObject.booking.id
            Handler(Looper.getMainLooper()).postDelayed(
                { startSummarySync(this) },
                100
            )
            callback?.onChargerConnected(chargerUID, "", "success")
        }
    }

    override fun onAuthenticationFailed() {
        callback?.onChargerConnectionFailed("onAuthenticationFailed")

    }

    /**
     * Called on the main looper by the timeout from startScanTimeout; chargerFound stays true once
     * any result matched the booked MAC.
     */
    private fun onScanTimeout(manager: BoltManager) {
        manager.discoveryService?.stopScan()
        if (!manager.chargerFound) {
            callback?.onError("Unable to locate charger. Either the charger is switched off or you are standing too far from it (more than 10 feet).")
        }
    }

    /**
     * Cancelling the loop afterwards stops ensureConnected from reconnecting right after the
     * disconnect. The disconnect event is logged even when bleManager does not exist and no
     * callback is sent.
     */
    fun disconnectFromDevice(latitude: Double?, longitude: Double?) {
        discoveryService?.stopScan()
        if (bleManager != null) {
            if (bleManager!!.isConnected) {
                Timber.d("disconnectFromDevice")
                bleManager?.disconnectFromDevice(this::ignoreDevice, this::ignoreDeviceStatus)
                callback?.onDisconnected("Disconnected from device successfully")
            } else {
                callback?.onDisconnected("Already disconnected from device.")
            }
        }
        cancelPeriodicJob()
        logEvent(Events.DISCONNECT_FROM_CHARGER, latitude, longitude)

    }

    private fun startSummarySync(manager: BoltManager) {
        manager.bleManager!!.startChargingSummarySync(manager)
    }

    /**
     * Only the event record gets the new id; the value saved in userPrefs is not rewritten.
     */
    fun updateUserId(userId: String) {
        this.userId = userId
        eventLog?.openUserId = userId
    }

    fun startCharging(latitude: Double?, longitude: Double?) {
        // The event is logged before the checks, so failed attempts are recorded too.
        logEvent(Events.START_BOOKING, latitude, longitude)
        if (isAuthenticated()) {
            if (bleManager != null) {
                if (bleManager!!.isConnected) {
                    val formatter = ISODateTimeFormat.dateTimeParser()
                    // The duration is the booking end minus now, sent in whole seconds. An end two
                    // hours away gives 7,200,000 ms, which is 7200 s; a past end time gives a
                    // negative count.
                    val bookingEndTimeMillis = formatter.parseDateTime(currentBookingObject.booking.bookingEnd).getMillis()
                    val currentTimeMillis = DateTime().getMillis()
                    val duration = bookingEndTimeMillis - currentTimeMillis
                    bleManager!!.turnChargerOn(
                        currentBookingObject.booking.id,
                        (duration / 1000).toInt()
                    )
                    callback?.onChargingStarted("Charging has started")
                } else {
                    callback?.onChargingStarted("Not connected to the charger. Please connect to charger to start charging.")
                    Timber.d("Turn on charger: Not connected to charger")
                }
            }
        } else {
            callback?.onChargingStarted("Not connected to the charger. Please connect to charger to start charging.")
            Timber.d("Turn on charger: Not connected to charger")
        }
    }

    fun pauseCharging(latitude: Double?, longitude: Double?) {
        // When authenticated but bleManager is null, no callback is sent here, as with
        // startCharging.
        logEvent(Events.PAUSE_CHARGING, latitude, longitude)
        if (isAuthenticated()) {
            if (bleManager != null) {
                if (bleManager!!.isConnected) {
                    bleManager!!.turnChargerOff(currentBookingObject.booking.id)
                    callback?.onChargingPaused("Charging has stopped")
                } else {
                    Timber.d("turn off charger: Not connected to charger")
                    callback?.onChargingPaused("Not connected to the charger. Please connect to charger to stop charging.")
                }
            }
        } else {
            Timber.d("turn off charger: Not connected to charger")
            callback?.onChargingPaused("Not connected to the charger. Please connect to charger to stop charging.")
        }
    }

    fun endBooking(latitude: Double?, longitude: Double?) {
        // The flag is set before any check, so even a failed attempt stops endBookingIfTimeUp from
        // calling endBooking again.
        bookingEnding = true
        logEvent(Events.END_BOOKING, latitude, longitude)
        if (isAuthenticated()) {
            if (bleManager != null) {
                if (bleManager!!.isConnected) {
                    // Starting the sync sets syncInProgress, so the full packet chain runs. The
                    // booking is finished either by onDetailSyncComplete or by the 60 s delayed
                    // post, whichever comes first.
                    startLogSync(latitude, longitude)
                    handler!!.postDelayed({ finishBooking() }, bookingEndDelayMillis)
                } else {
                    callback?.onBleBookingEnded("Not connected to the charger. Please connect to charger to end charging.")
                }
            }
        } else {
            callback?.onBleBookingEnded("Not connected to the charger. Please connect to charger to end charging.")
        }
    }

    /**
     * Returns 0 when not authenticated. It returns null when bleManager or its energy string is
     * null, and otherwise the parsed kWh value.
     */
    fun getCurrentBookingEnergyConsumption(): Float? {
        if (isAuthenticated()) {
            val energyConsumedInfoString = bleManager?.currentBookingEnergyConsumptionString
            return energyConsumedInfoString?.let { parseEnergyConsumed(it) }
        } else {
            return 0F
        }
    }

    /**
     * Returns true only when connected and the charger power state equals CHARGER_STATUS_ON. Every
     * other path reports the same error and returns false.
     */
    fun isChargerInChargingState(): Boolean {
        if (isAuthenticated()) {
            if (bleManager != null) {
                if (bleManager!!.isConnected) {
                    return bleManager!!.chargerPowerState == BoltBleManager.ChargerPowerState.CHARGER_STATUS_ON.ordinal
                } else {
                    callback?.onError("Please connect to the device for live state")
                    return false
                }
            }
        } else {
            callback?.onError("Please connect to the device for live state")
            return false
        }
        callback?.onError("Please connect to the device for live state")
        return false
    }

    private fun parseEnergyConsumed(energyConsumedInfoString: String): Float {
        // The energy value is the second comma-separated entry; it is divided
        // by 100 and then by 1000 to get kWh
        return try {
            // For "x,123456" the value is 123456 / 100 / 1000, which is 1.23456 kWh. A missing
            // second entry or a non-numeric one falls into the catch and gives 0.
            val energyConsumed: Float =
                (energyConsumedInfoString.split(",").toTypedArray()[1]
                    .toLong() / 100.0f / 1000)
            energyConsumed
        } catch (e: Exception) {
            0f
        }
    }

    fun connectToDevice(latitude: Double?, longitude: Double?) {
        logEvent(Events.CONNECT_TO_CHARGER, latitude, longitude)
        // Each call stops any earlier loop and launches a new one, which periodicJob keeps so
        // that cancelPeriodicJob can stop it.
        cancelPeriodicJob()
        periodicJob = startPeriodicLoop(initialDelayMillis, repeatMillis)
        // A job returned by launch is already active, so this only acts on a job that is not
        // active.
        resumePeriodicJob()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        destroyJob?.let { job ->
            if (job.isActive) {
                job.cancel()
            }
        }
        // Passes null coordinates because no location is known at destroy time, then stops
        // EventBus delivery to this instance.
        disconnectFromDevice(null, null)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Creates the discovery service and BoltBleManager together and starts the scan timeout. The
     * scanning guard keeps a scan already running from being replaced.
     */
    private fun initBleConnection() {
        if (!scanning) {
            discoveryService = BleDiscoveryService(context, this)
            scanning = true
            discoveryService!!.setCallback(bleDiscoveryCallback)
            discoveryService!!.startScan()
            bleManager = BoltBleManager(context, this)
            startScanTimeout()
        }
    }

    private val bleDiscoveryCallback: BleDiscoveryService.Callback =
        object : BleDiscoveryService.Callback {
            override fun onError(message: String) {
                callback?.onError(message)
            }
        }

    /**
     * Each call makes a new main-looper Handler and stores it in handler, which the sync callbacks
     * and endBooking later use for their delayed posts.
     */
    private fun startScanTimeout() {
        handler = Handler(Looper.getMainLooper())
        handler?.postDelayed({ onScanTimeout(this@BoltManager) }, scanTimeoutMillis)
    }

    private fun startPeriodicLoop(initialDelayMillis: Long, repeatMillis: Long): Job {
        // The loop runs on IO but reads and changes state inside withContext(Dispatchers.Main), so
        // BLE and field access stay on the main thread.
        return CoroutineScope(Dispatchers.IO).launch {
            delay(initialDelayMillis)

            // A period of zero or less turns the loop into a single time check.
            if (repeatMillis <= 0L) {
                endBookingIfTimeUp()
                return@launch
            }


            while (true) {
                val hasBooking = withContext(Dispatchers.Main) { ::currentBookingObject.isInitialized }
                if (!hasBooking) {
                    delay(repeatMillis)
                    continue
                }

                // With the defaults, the pass at 0.1 s finds no adapter and calls enableBluetooth.
                // The pass at 1.1 s finds Bluetooth enabled and calls ensureConnected, which
                // creates the BLE objects and starts the scan. Once connected and not scanning,
                // each pass only checks the booking time.
                val shouldEndBooking = withContext(Dispatchers.Main) {
                    bluetoothAdapter != null &&
                            bluetoothAdapter!!.isEnabled &&
                            !scanning &&
                            bleManager?.isConnected == true
                }

                if (shouldEndBooking) {
                    withContext(Dispatchers.Main) { endBookingIfTimeUp() }

                } else {
                    withContext(Dispatchers.Main) {
                        if (bluetoothAdapter != null && bluetoothAdapter!!.isEnabled) {
                            ensureConnected()
                        } else {
                            enableBluetooth()
                        }
                    }
                }

                delay(repeatMillis)
            }

        }
    }

    private fun endBookingIfTimeUp() {
        if (currentBookingObject.booking == null) {
            return
        }

        val formatter = ISODateTimeFormat.dateTimeParser()
        val bookingStartTime = formatter.parseDateTime(currentBookingObject.booking.bookingStart)

        val formatter1 = ISODateTimeFormat.dateTimeParser()
        val bookingEndTime = formatter1.parseDateTime(currentBookingObject.booking.bookingEnd)
        val now = DateTime()
        val totalDuration = bookingEndTime.millis - bookingStartTime.millis
        // Percent of the booking still remaining. For a booking from 10:00 to 12:00 checked at
        // 11:30, this is 30 min × 100 / 120 min = 25. At 12:05 it is negative, so endBooking runs
        // once.
        val endTimeProgress =
            (bookingEndTime.millis - now.millis) * 100.0f / totalDuration
        if (endTimeProgress <= 0f && !bookingEnding) {
            endBooking(null, null)
        }
    }

    private fun finishBooking() {
        if (isAuthenticated()) {
            if (bleManager != null) {
                if (bleManager!!.isConnected) {
                    if (bleManager!!.chargerFirmwareVersion != null && bleManager!!.chargerFirmwareVersion!!.isNotEmpty()) {
                        // Firmware that compares above 2.1.2 (for example "2.2.0") gets the
                        // end-booking command. Firmware at 2.1.2 or below, or with no version, is
                        // turned off instead. Each case reports success.
                        if (Version(bleManager!!.chargerFirmwareVersion).compareTo(Version("2.1.2")) > 0) {
                            bleManager!!.sendEndBookingCommandToCharger(currentBookingObject.booking.id)
                            callback?.onBleBookingEnded("Booking ended successfully.")
                        } else {
                            bleManager!!.turnChargerOff(currentBookingObject.booking.id)
                            callback?.onBleBookingEnded("Booking ended successfully.")
                        }
                    } else {
                        bleManager!!.turnChargerOff(currentBookingObject.booking.id)
                        callback?.onBleBookingEnded("Booking ended successfully.")
                    }
                } else {
                    callback?.onBleBookingEnded("Not connected to the charger. Please connect to charger to end charging.")
                }
            }
        } else {
            callback?.onBleBookingEnded("Not connected to the charger. Please connect to charger to end charging.")
        }
    }

    private fun startLogSync(latitude: Double?, longitude: Double?) {
        // Set before the checks, so onSummarySyncComplete follows the full chain. When
        // authenticated but not connected, it tries to reconnect and sends no sync callback.
        syncInProgress = true
        if (isAuthenticated()) {
            if (bleManager != null) {
                if (bleManager!!.isConnected) {
                    // Device is connected, start the logs sync
                    bleManager!!.startChargingSummarySync(this@BoltManager)
                } else {
                    // Device is not connected, check and potentially re-establish the connection
                    retryBluetoothSetup(latitude, longitude)
                }
            }
        } else {
            callback?.onSyncCompleteLogs(
                "Not connected to the charger. Please connect to charger to sync.",
                false
            )
        }
    }

    private fun enableBluetooth() {
        try {
            // The adapter is cached here for the loop and retryBluetoothSetup;
            // checkBluetoothStatus is called only when the adapter exists but is off.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter != null) {
                if (!bluetoothAdapter!!.isEnabled()) {
                    checkBluetoothStatus()
                }
            }
        } catch (e: Exception) {
            Timber.d(e.message)
        }
    }

    /**
     * Any existing connection stops the reconnect. Otherwise the BLE objects are created on first
     * use, or the scan is restarted; an exception from startScan is logged and clears scanning.
     */
    private fun ensureConnected() {
        //If I am already connected to the booked charger stop the reconnect
        if (bleManager?.isConnected == true && bleManager?.bluetoothDevice != null &&
            bleManager!!.bluetoothDevice!!.address.uppercase(Locale.ROOT) ==
            currentBookingObject.chargerDetails.specification.bleMac.uppercase(Locale.ROOT)
        ) {
            return  // will not reconnect
        }

        //If I am already connected stop the reconnect
        if (bleManager?.isConnected == true) {
            return  // will not reconnect
        }
        if (discoveryService == null || bleManager == null) {
            initBleConnection()
        } else {
            try {
                if (!scanning) {
                    scanning = true
                    discoveryService!!.startScan()
                }
            } catch (e: Exception) {
                scanning = false
                Timber.d(e.message)
            }
        }
    }

    private fun isAuthenticated(): Boolean {
        return authenticated
    }

    /**
     * Uses the same branch as the periodic loop: reconnect when Bluetooth is on, otherwise fetch
     * the adapter and check its status.
     */
    private fun retryBluetoothSetup(latitude: Double?, longitude: Double?) {
        if (bluetoothAdapter != null && bluetoothAdapter!!.isEnabled) {
            // Bluetooth is enabled, proceed with connection
            ensureConnected()
        } else {
            // Bluetooth is off or unavailable
            enableBluetooth()
        }
    }

    private fun resumePeriodicJob() {
        if (periodicJob?.isActive == false) {
            periodicJob?.start()
        }
    }

    private fun cancelPeriodicJob() {
        if (periodicJob?.isActive == true) {
            periodicJob?.cancel()
        }
    }

    /**
     * Booking logs are stored as BOOKING and charger logs as CHARGER. Each map entry is its own
     * insert, so an exception leaves earlier entries stored and skips the rest.
     */
    private suspend fun storeChargerLogs(logHashMap: HashMap<String, String>,isBookingLog: Boolean) {
        val chargerLogType = when (isBookingLog) {
            true -> {
                ChargerLogType.BOOKING
            }
            false -> {
                ChargerLogType.CHARGER
            }
        }
        try {
            for (entry in logHashMap.entries) {
                Timber.d("Log pair: %s", entry.toString())
                repository.insertChargerLogs(
                    context,
                    chargerLogType.toString(),
                    entry.key,
                    entry.value
                ) // Insert the log pair into storage
            }
        } catch (e: Exception) {
            Timber.d("In catch: Error while storing logs in room db")
        }
    }

    /**
     * The insert runs in a new IO scope that is not tied to the lifecycle, and the caller
     * continues without waiting for it.
     */
    private fun storeLogsAsync(logHashMap: HashMap<String, String>,isBookingLog: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                storeChargerLogs(logHashMap,isBookingLog)
                Timber.d("Store Logs in room db")
            } catch (e: Exception) {
                Timber.d("Failed to store Logs in room db")
            }
        }
    }

    private fun logEvent(event: Events, latitude: Double?, longitude: Double?) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Holding the lock from the first field write through the insert makes each stored
                // row hold one event's activity, location and time.
                eventLogMutex.withLock {
                    eventLog?.activity = event.name
                    eventLog?.latitude = latitude
                    eventLog?.longitude = longitude
                    eventLog?.timezone = "UTC"
                    eventLog?.timeStamp = currentTime
                    eventLog?.let { repository.insertEventLogs(context, it) }
                }
            } catch (e: Exception) {

            }
            // The upload worker is scheduled even when the insert threw, because this call sits
            // outside the try.
            apiToken?.let { startUploadEventLogsWorker(context, it) }

        }
    }

    /**
     * With no sync in progress (after authentication), it only uploads. During an end-booking
     * sync, firmware "4.9.0" is below "5.0.0", so the detail sync follows in 1 s. Firmware "5.1.0"
     * instead goes summary → event (200 ms) → power (1 s) → detail (200 ms).
     */
    override fun onSummarySyncComplete(success: Boolean, summary: String?) {
        val chargingSummaryHashMap = bleManager!!.chargingSummaryHashMap
        storeLogsAsync(chargingSummaryHashMap, true)
        if (!syncInProgress) {
            startUploadLogsWorker(context, apiToken)
        } else if (Version(bleManager!!.chargerFirmwareVersion).compareTo(Version(minFirmwareVersion)) < 0) {
            handler!!.postDelayed({ bleManager!!.startChargingDetailSync(this) }, 1000)
        } else {
            handler!!.postDelayed({ bleManager!!.startChargingEventPacketSync(this) }, 200)
        }
    }

    /**
     * Event packets are stored as booking logs, and the power packet sync follows 1 s later.
     */
    override fun onEventSyncComplete(success: Boolean, summary: String?) {
        val chargingEventPacketHashMap = bleManager!!.chargingEventPacketHashMap
        storeLogsAsync(chargingEventPacketHashMap,true)
        handler!!.postDelayed({ bleManager!!.startChargingPowerPacketSync(this) }, 1000)
    }
}
