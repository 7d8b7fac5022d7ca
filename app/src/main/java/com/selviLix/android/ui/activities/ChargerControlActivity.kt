/*
 * Runs one charger booking screen. It reads a booking and an API token from the launching intent,
 * finds the booked charger over BLE, turns charging on and off, and ends the booking. Online it
 * ends the booking through server requests; offline it writes locally stored booking events.
 * onCreate starts a Dispatchers.IO coroutine that hands the activity to chargerPollingLoop with a
 * 100 ms first delay and a 1,000 ms interval, and that coroutine is cancelled on back, on destroy
 * and when a booking end starts. BLE scan, authentication and sync callbacks set the shared flags
 * chargerFound, chargerReady and isScanning, which the button handlers read. Energy read from the
 * charger is kept in energyConsumed and sent with the stop, end and update requests, while
 * bookingObj is replaced by each server response, so later status checks read the state the server
 * last returned.
 */
package com.selviLix.android.ui.activities

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.annotation.UiThread
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.selviLix.android.BoltSdk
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
import com.selviLix.android.data.BookingInternal
import com.selviLix.android.databinding.ActivityChargerControlBinding
import com.selviLix.android.eventbus.EventMessage
import com.selviLix.android.exception.BoltException
import com.selviLix.android.managers.BookingManager
import com.selviLix.android.network.checkBluetoothStatus
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.storage.database.data.ChargerBookingEvents
import com.selviLix.android.ui.BottomSheetTimeoutDialog
import com.selviLix.android.utilities.Version
import com.selviLix.android.utilities.getCurrentTime
import com.selviLix.android.utilities.getUserFromPrefs
import com.selviLix.android.utilities.isOnline
import com.selviLix.android.utilities.startEndBookingsWorker
import com.selviLix.android.utilities.startUploadLogsWorker
import com.selviLix.android.worker.PingFirmwareVersionWorker
import com.github.razir.progressbutton.bindProgressButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.nordicsemi.android.support.v18.scanner.ScanResult
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import timber.log.Timber


/**
 * The activity is its own BLE scan, connection and charging-sync callback. Scan results,
 * authentication outcomes and sync messages therefore arrive as the overrides below and update the
 * same fields that the UI handlers read.
 */
class ChargerControlActivity : AppCompatActivity(), BoltScanCallback, BleManagerCallback, ChargingSyncCallback {

    // Bluetooth
    internal var bluetoothAdapter: BluetoothAdapter? = null

    // Timers for polling
    private var initialDelayMillis = 100L // Initial delay
    /**
     * Passed to startPeriodicTask as the repeat interval, so after the first 100 ms delay the
     * polling loop ticks every 1,000 ms.
     */
    private var endTime = 1000L
    /**
     * Time of the last current-energy upload that got a non-null response. uploadCurrentEnergy
     * skips calls made within 60,000 ms of it, and the starting value of 0 lets the first call
     * through.
     */
    private var startTimeMillis: Long = 0L
    /**
     * Time the ping worker was last enqueued; checkAndPingCharger compares the clock against it.
     */
    private var elapsedMillis: Long = 0L
    /**
     * Created lazily by scheduleRecheck for the charger-not-found check, and its pending posts are
     * removed in onDestroy.
     */
    private var handler: Handler? = null
    /**
     * Polling coroutine from startPeriodicTask. cancelJob stops it when the screen is left or a
     * booking end starts.
     */
    private var pollingJob: Job? = null
    /**
     * Set once the previous booking's energy has been uploaded, after which uploadPreviousEnergy
     * returns early.
     */
    private var chargingStarted = false
    /**
     * Dismissed in onBackPressed before the screen closes.
     */
    internal var timeoutDialog: BottomSheetTimeoutDialog? = null

    // ble manager and discovery service
    internal var bleManager: BoltBleManager? = null
    /**
     * Created together with bleManager in startChargerScan; its matches come back through
     * onScanResult.
     */
    private var bleDiscoveryService: BleDiscoveryService? = null

    // api token and booking data
    internal lateinit var apiToken: String
    internal val repository = BoltRepositoryV3()
    /**
     * Obtained with this activity as context. Its callback is attached and an active-booking
     * request is made in initBookingManager.
     */
    private val bookingManager = BoltSdk.getBookingManager(this)
    /**
     * Parsed from the intent in onCreate, then replaced by each server response in the start, end
     * and payment flows, so later checks read the latest returned state.
     */
    internal lateinit var bookingObj: BookingData
    /**
     * Energy of the current booking in kWh, as produced by parseEnergyConsumed. It is the value
     * sent as energyConsumed in stop, end and update requests.
     */
    internal var energyConsumed = 0f

    /**
     * Handler for delaying execution of tasks
     * Specifically used for time delays, such as delaying charging info sync
     */
    private var delayHandler: Handler? = null
    /**
     * Set when a scan result matches the booked charger's MAC. onChargerNotFound offers the retry
     * button only while it is false.
     */
    private var chargerFound = false
    @UiThread fun isChargerReady() = chargerReady
    /**
     * Set by onAuthenticationSuccessful and syncChargerState when the charger does not report
     * power on. turnOnCharger and turnOffCharger act only while it is true.
     */
    private var chargerReady = false
    /**
     * The && short-circuits, so bleManager!! is evaluated only after chargerReady is true.
     * chargerReady is set only in onAuthenticationSuccessful and syncChargerState, and both check
     * bleManager for null first.
     */
    @UiThread fun isChargerOn() =
        isChargerReady() && BoltBleManager.ChargerPowerState.CHARGER_STATUS_ON.ordinal == bleManager!!.chargerPowerState

    /**
     * Read from the userPrefs store in onCreate and sent with the API token on the repository
     * calls. endCharging rereads it from the same store.
     */
    internal lateinit var bearerToken: String

    /**
     * Private data
     */
    private val timeoutMillis = 30_000L
    /**
     * Energy strings whose booking id contains this marker are not uploaded by either energy
     * upload method.
     */
    private val defaultChargeId = "DEFAULTCHARGEID"
    /**
     * Ids of the chargers returned by getMyChargers. isChargerToBook checks against it, and it is
     * emptied if that request fails.
     */
    private var chargerIds = HashSet<String>()
    /**
     * Rebuilt from the stored user in initBookingManager before each active-booking request.
     */
    private lateinit var userBuilder: BoltUser.Builder
    lateinit var binding: ActivityChargerControlBinding
    private var retryCount = 0
    /**
     * Set while the screen is closing or a booking end has been requested. bookingManagerCallback
     * then finishes the activity, and onResume clears the flag.
     */
    private var disconnecting = false

    /**
     * True from the start of a scan until a scan result arrives or the not-found check runs.
     * startChargerScan and connectToCharger do not start another scan while it is set.
     */
    var isScanning = false
    private var bookingIdSet = false
    internal var isBleBusy = false

    /**
     * Lifecycle
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        // Setup stops early when the extras are missing, when either key is absent, when the
        // charger is still marked AVAILABLE, or when a booking that is not instant postpaid has a
        // payment that is only initialised. Because also and run are inline, each return leaves
        // onCreate itself, so none of the later steps run after finish().
        super.onCreate(savedInstanceState)
        binding = ActivityChargerControlBinding.inflate(layoutInflater)
        binding.callback = this
        setContentView(binding.root)

        intent.extras?.also {
            if (!it.containsKey("bookingObjectArgKey") || !it.containsKey("apiToken")) {
                finish()
                return
            } else {
                apiToken = it.getString("apiToken", null)
                bookingObj = Gson().fromJson(
                    it.getString("bookingObjectArgKey"),
                    BookingData::class.java
                )

                // Check if charger is available or charger booking is paid
                if (bookingObj.chargerDetails.charger.chargerStatus == ChargersModel.ChargerData.Charger.STATUS.AVAILABLE.name) {
                    Toast.makeText(
                        this@ChargerControlActivity,
                        "The charger is not booked under your account.",
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                    return
                } else if (!isInstantPostpaid(bookingObj)) {
                    // instant postpaid is not paid
                    if (isPaymentInitialised(bookingObj.booking.paymentStatus)) {
                        Toast.makeText(
                            this@ChargerControlActivity,
                            "Please pay to book the charger",
                            Toast.LENGTH_SHORT
                        ).show()
                        finish()
                        return
                    }
                }
            }
        } ?: run {
            finish()
            return
        }

        // Get user bearer token from shared preferences
        val sharedPrefs = getSharedPreferences("userPrefs", 0)
        // The !! throws if no token was stored, so a stored user token is a precondition of this
        // screen.
        bearerToken = sharedPrefs.getString("user_token_key", null)!!

        // Must run after bookingObj is set, because it reads the booking. It also creates
        // delayHandler, which the sync callbacks and endBooking post to.
        populateBookingViews()

        registerEventBus()

        // Needs both tokens, so it comes after bearerToken is read. The request runs on
        // Dispatchers.IO and fills chargerIds later.
        fetchChargerIds()

        setupProgressView()
        startUploadLogsWorker(this, apiToken)

        setupBluetoothAdapter()

        // Start a repeating task with a 100 ms delay and a 1-second repetition
        pollingJob = startPeriodicTask(initialDelayMillis, endTime)
    }

    /**
     * The message mentions stopping charging only when the cached charger status is CHARGING. Yes
     * runs endBooking, Cancel only closes the dialog, and setCancelable(false) stops back presses
     * and outside taps from dismissing it.
     */
    fun showEndBookingConfirmation() {
        val stopChargingText = if (isCharging(bookingObj.chargerDetails.charger)) "and stop charging" else ""
        MaterialAlertDialogBuilder(this)
            .setTitle("End Booking")
            .setMessage("Are you sure to end current booking $stopChargingText ? ")
            .setCancelable(false)
            .setPositiveButton("Yes") { _, _ ->
                endBooking()
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. Only the wallet postpaid success
     * status is acted on: its amount goes to endCharging, and every other status is only logged.
     */
    @Subscribe
    fun onEventBusMessage(event: EventMessage) {
        Timber.d("onEventBusMessage " + event.status)
        if (event.status == "PayFromWalletPostPaidSuccessful") {
            endCharging(event.amount)
        }
    }

    /**
     * Tears down BLE and polling before leaving, and onDestroy runs stopBleServices again later.
     * Unlike refreshAndFinish, this path disconnects before the refresh event is posted.
     */
    override fun onBackPressed() {
        // prevent dialog leak
        timeoutDialog?.dismiss()
        stopBleServices()
        super.onBackPressed()
        EventBus.getDefault().post(EventMessage("Refresh Chargers", "refresh"))
    }

    /**
     * disconnecting is set here so that a later active-booking result in bookingManagerCallback
     * finishes the activity. A disconnect is requested only when a manager exists and reports a
     * connection.
     */
    private fun stopBleServices() {
        cancelJob()
        // stop scanning
        if (bluetoothAdapter != null && bluetoothAdapter!!.isEnabled && bluetoothAdapter!!.bluetoothLeScanner != null && bleDiscoveryService != null) bleDiscoveryService!!.stopScan()
        bleDiscoveryService?.cleanUp()
        disconnecting = true
        if (bleManager != null && bleManager!!.isConnected) {
            // device from bleManager is always considered not null
            bleManager!!.disconnectFromDevice(onDeviceFound, onDeviceScanned)
        }
    }

    /**
     * Lifecycles
     */

    override fun onDestroy() {
        // removeCallbacksAndMessages(null) drops any pending charger-not-found check that
        // scheduleRecheck posted on handler.
        super.onDestroy()
        stopBleServices()
        unregisterEventBus()
        handler?.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        // Each resume requests the active bookings again and, while connected, redraws the charge
        // button from the live BLE power state. updateRemainingTime runs whether or not a charger
        // is connected, and it calls endBooking once the booking has expired.
        super.onResume()
        disconnecting = false
        initBookingManager()
        // if charge state shows as on, change the UI to show charging
        if (bleManager != null && bleManager!!.isConnected) {
            if (isChargerOn()) {
                showChargingUi()
                binding.chargingImgTitle.text = getString(R.string.Charging)
                binding.startStopCharging.text = getString(R.string.pause_charging)
            } else {
                showPausedUi()
                binding.chargingImgTitle.text = getString(R.string.start_charging)
                binding.startStopCharging.text = getString(R.string.start_charging)
            }
            if (binding.remainingTimeTextDesc.text.isEmpty()) binding.remainingTimeTextDesc.text =
                getString(R.string.calculating)
        }
        updateRemainingTime()
    }

    /**
     * Sync callback
     */

    override fun onSyncComplete(successful: Boolean, message: String?) {
        // The summary and detail syncs form a chain. A non-empty summary is uploaded and the
        // detail sync starts 1,000 ms later on delayHandler, while an empty map stops the chain
        // there. A null message or any other message is ignored.
        Timber.d("message:$message")
        if (bleManager == null) return

        when (message) {
            "charging_summary_sync_complete" -> {
                val summary = bleManager!!.chargingSummaryHashMap
                if (summary.isEmpty()) return
                uploadChargingLog(summary)
                // start detail sync
                delayHandler!!.postDelayed({ startDetailSync() }, 1000L)
            }
            "charging_detail_sync_complete" -> {
                val detail = bleManager!!.chargingDetailHashMap
                if (detail.isEmpty()) return
                uploadChargingLog(detail)
            }
        }
    }

    /**
     * Scan callback
     */

    override fun onScanResult(callbackType: Int, result: ScanResult, boltUser: BoltUser?) {
        // Any result clears isScanning. A connection starts only when the result's address equals
        // the booked MAC, ignoring case, and the manager reports STATE_DISCONNECTED. Results for
        // the same charger while it is connecting or connected are therefore ignored.
        isScanning = false

        if (bookingObj.chargerDetails == null) return

        if (bookingObj.chargerDetails.specification.bleMac.uppercase() == result.device.address.uppercase() && bleManager != null) {

            when (bleManager!!.connectionState) {
                BluetoothAdapter.STATE_DISCONNECTED -> {
                    chargerFound = true
                    // let's connect it through our manager
                    bleManager!!.connectToDevice(
                        bookingObj.chargerDetails.specification.bleMac,
                        bookingObj.chargerDetails.specification.key
                    )
                }
            }
        }
    }

    /**
     * Ble callbacks
     */

    override fun onAuthenticationFailed() {
        // Disables the button and shows an error label. chargerReady is left as it was, so the
        // toggle still depends on any earlier successful authentication or sync.
        binding.startStopCharging.isEnabled = false
        binding.startStopCharging.text = "Charger Error"
    }

    /**
     * If the charger already reports power on, nothing changes, which keeps the charging UI drawn
     * by onResume. Otherwise the charger becomes ready and gets the current booking id, and its
     * id, firmware and activation state are sent through updateChargerStatus.
     */
    override fun onAuthenticationSuccessful() {
        Timber.d("onAuthenticationSuccessful")
        if (bleManager != null) {
            // avoid overwriting UI if state is on
            if (BoltBleManager.ChargerPowerState.CHARGER_STATUS_ON.ordinal != bleManager!!.chargerPowerState) {
                chargerReady = true
                with(bleManager!!) {
                    val chargerId = chargerUID
                    val firmwareVersion = chargerFirmwareVersion
                    val activationState = chargerActivationState
                    setCurrentBookingId(bookingObj.booking.id)
                    updateChargerStatus(
                        chargerId,
                        firmwareVersion,
                        activationState,
                    )

                    // Version comparison example: firmware 2.0.1 ranks above 2.0.0 and starts the
                    // summary sync after 3,000 ms, while exactly 2.0.0 skips it.
                    val version = Version(firmwareVersion)
                    // for compatibility with firmware versions, sync charging logs only for
                    // firmware versions above 2.0.0
                    val firmwareVersionSyncThreshold = Version("2.0.0")

                    if (version.compareTo(firmwareVersionSyncThreshold) > 0) {
                        delayHandler?.postDelayed({ startSummarySync() }, 3000L)
                    }
                }
                if (isChargerOn()) {
                    showChargingUi()
                } else {
                    binding.startStopCharging.isEnabled = true
                    binding.startStopCharging.text = getString(R.string.start_charging)
                    binding.startStopCharging.setOnClickListener(clickListener)
                }
            }
        }
    }

    override fun onDeviceDisconnected(device: BluetoothDevice?, status: Boolean?) {
        Timber.d("onDeviceDisconnected")
    }

    override fun onDeviceConnected(device: BluetoothDevice?) {
        Timber.d("onDeviceConnected")
    }

    override fun onDeviceConnecting(device: BluetoothDevice?) {
        Timber.d("onDeviceConnecting")
    }


    /**
     * Click listeners
     */
    private val clickListener = View.OnClickListener { v ->
        onStopClicked(v)
    }
    // booking manager callback
    private val bookingManagerCallback = object : BookingManager.Callback {
        // An empty list clears the stored active bookings; otherwise the list replaces them.
        // During a disconnect the end button shows done and the activity finishes 1,000 ms later
        // on the main looper.
        override fun onActiveBooking(bookings: List<Booking>) {
            if (bookings.isEmpty()) {
                bookingManager.clearActiveBookingList(this@ChargerControlActivity)
            } else {
                bookingManager.saveActiveBookingList(this@ChargerControlActivity, bookings)
            }
            if (disconnecting) {
                binding.endBooking.hideProgress(R.string.done)
                Handler(Looper.getMainLooper()).postDelayed({
                    finishActivity()
                }, 1000L)
            }
        }

        private fun finishActivity() {
            finish()
        }

        override fun onError(message: String) {
        }
    }

    /**
     * getDefaultAdapter returns null on devices without Bluetooth, and then checkBluetoothStatus
     * is not called. Any exception is only logged.
     */
    internal fun setupBluetoothAdapter() {
        try {
            // Initialize Bluetooth Adapter
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter != null && !bluetoothAdapter!!.isEnabled) {
                checkBluetoothStatus()
            }
        } catch (e: Exception) {
            Timber.d(e.message)
        }
    }

    /**
     * Draws the screen from the booking as passed in the intent, before any BLE or server state is
     * known. bookingStart and bookingEnd must parse as ISO-8601, or this throws out of onCreate.
     */
    private fun populateBookingViews() {

        delayHandler = Handler(mainLooper)

        bindProgressButton(binding.startStopCharging)
        bindProgressButton(binding.endBooking)

        binding.chargerControlBackButton.setOnClickListener { view ->
            refreshAndFinish(view)
        }

        val bookingStart = ISODateTimeFormat.dateTimeParser().parseDateTime(bookingObj.booking.bookingStart)
        val bookingEnd = ISODateTimeFormat.dateTimeParser().parseDateTime(bookingObj.booking.bookingEnd)
        // Example: a start of 10:00 and an end of 12:00 give 7,200,000 ms, which formatDuration
        // shows as hours and minutes only.
        val durationMillis = bookingEnd.millis - bookingStart.millis
        val formattedDuration = formatDuration(durationMillis)
        binding.bookingTimeTextDesc.text = formattedDuration

        // Amounts below 1 are shown as 0 with no decimals. Other amounts use two decimals, so
        // 149.5 appears as 149.50 after the currency sign.
        val formattedCost = if (bookingObj.booking.amount < 1) "\u20b9 0" else String.format("\u20b9 %.2f",
            bookingObj.booking.amount)
        binding.totalCostTextDesc.text = formattedCost

        // The status from the intent picks the title: CHARGING shows charging, BOOKED shows start
        // charging, and any other status shows paused.
        if (isCharging(bookingObj.chargerDetails.charger)) {
            binding.chargingImgTitle.text = getString(R.string.Charging)
        } else {
            if (bookingObj.chargerDetails.charger.chargerStatus == ChargersModel.ChargerData.Charger.STATUS.BOOKED.name) {
                binding.chargingImgTitle.text = getString(R.string.start_charging)
            } else {
                binding.chargingImgTitle.text = getString(R.string.charging_paused)
            }
        }

        binding.ownerName.text = bookingObj.chargerDetails.incharge.name
        binding.ownerContact.text = bookingObj.chargerDetails.incharge.phoneNumber

        binding.callOwner.setOnClickListener { view ->
            onCallInchargeClicked(view)
        }

        // For a booking that has already ended this value is negative, and formatDuration then
        // returns an empty string.
        val remainingMillis = bookingEnd.millis - DateTime().millis
        val remainingTimeString = formatDuration(remainingMillis)
        binding.remainingTimeTextDesc.text = remainingTimeString

        val currentTime = DateTime()
        val totalDuration = (bookingEnd.millis - bookingStart.millis).toFloat()
        // This holds end minus now, the time left, so the ring shows the share remaining. For
        // example, 30 of 120 minutes left gives 30 * 100 / 120 = 25.
        val elapsedDuration = (bookingEnd.millis - currentTime.millis).toFloat()
        val remainingProgress = (elapsedDuration * 100) / totalDuration
        binding.boltControlCircleProgressView.setValueAnimated(remainingProgress)

    }

    /**
     * Each call made while not scanning builds a new discovery service and a new BoltBleManager,
     * replacing any earlier ones. It then disables the button with a searching label and arms the
     * 30,000 ms not-found check. It is reached from connectToCharger and from the retry button.
     */
    private fun startChargerScan() {
        if (!isScanning) {
            bleDiscoveryService = BleDiscoveryService(this, this, null, apiToken)
            isScanning = true
            bleDiscoveryService?.startScan()
            bleManager = BoltBleManager(this, this)
            binding.startStopCharging.text = getString(R.string.searching_for_charger)
            binding.startStopCharging.isEnabled = false
            scheduleRecheck()
        }
    }

    /**
     * Guarded because greenrobot EventBus throws if the same subscriber registers twice.
     */
    private fun registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Runs on Dispatchers.IO. Until it completes, chargerIds is empty and isChargerToBook returns
     * false, and any failure empties the set with the same effect.
     */
    private fun fetchChargerIds() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val myChargersResponse = repository.getMyChargers(apiToken, bearerToken)
                myChargersResponse.forEach { data ->
                    chargerIds.add(data.charger.chargerId)
                }
            } catch (e: Exception) {
                chargerIds.clear()
            }
        }
    }

    private fun setupProgressView() {
        binding.boltControlCircleProgressView.setRimWidth(16)
        binding.boltControlCircleProgressView.setBarWidth(20)
        binding.boltControlCircleProgressView.setBarColor(intArrayOf(ContextCompat.getColor(this, R.color.app_color)))
        binding.boltControlCircleProgressView.setRimColor(ContextCompat.getColor(this, R.color.rim_color))
        binding.boltControlCircleProgressView.setOuterContourColor(ContextCompat.getColor(this, R.color.outer_counter_color))
    }

    /**
     * Launched in a new CoroutineScope on Dispatchers.IO rather than lifecycleScope, so destroying
     * the activity does not stop it by itself. cancelJob does that from stopBleServices and
     * endBooking.
     */
    private fun startPeriodicTask(initialDelay: Long, interval: Long): Job {
        return CoroutineScope(Dispatchers.IO).launch {
            chargerPollingLoop(this@ChargerControlActivity, initialDelay, interval)
        }
    }

    /**
     * One polling tick. It takes energyConsumed from the charger string only when that string's
     * leading booking id matches this booking. It then hands progress, id, energy text and
     * remaining time to ChargingProgressUpdater on the main thread, with a null id passed as an
     * empty string.
     */
    internal suspend fun run() {
        if (bookingObj.booking == null) return
        val bookingStart = ISODateTimeFormat.dateTimeParser().parseDateTime(bookingObj.booking.bookingStart)
        val bookingEnd = ISODateTimeFormat.dateTimeParser().parseDateTime(bookingObj.booking.bookingEnd)
        val currentTime = DateTime()
        val totalDuration = bookingEnd.millis - bookingStart.millis
        val remainingDuration = bookingEnd.millis - currentTime.millis
        // Example: a 60 minute booking with 15 minutes left gives 15 * 100 / 60 = 25, and a past
        // end time gives a negative value.
        val remainingProgress = remainingDuration * 100f / totalDuration
        try {
            // If bleManager is null, this throws, and the empty catch skips the rest of this
            // tick.
            val energyString = bleManager!!.currentBookingEnergyConsumptionString
            val bookingId = extractBookingId(energyString)
            if (bookingId == bookingObj.booking.id) {
                energyConsumed = parseEnergyConsumed(bleManager!!.currentBookingEnergyConsumptionString)
            }
            Timber.d("run method | Current booking energy consumed: %f", energyConsumed)
            // Three decimals, so 2.5 kWh is shown as 2.500 kWh.
            val energyText = String.format("%.3f", energyConsumed) + " kWh"
            // Sync with the charger every 600 seconds of remaining time
            if ((remainingDuration / 1000).toInt() % 600 == 0) {
                syncChargerState()
            }
            withContext(Dispatchers.Main) { ChargingProgressUpdater(remainingProgress, this@ChargerControlActivity, bookingId ?: "", energyText, remainingDuration)(this) }
        } catch (_: Exception) {}
    }

    /**
     * While the booking has not expired, it resumes polling and redraws the ring and label.
     * Because not expired means the end is at or after now, the zero branch is reached only when
     * the end equals the current millisecond; the expired branch handles past ends. Both branches
     * show 0 and call endBooking, and exceptions, including unparsable dates, are dropped.
     */
    internal fun updateRemainingTime() {
        try {
            if (bookingObj.booking == null) return
            if (isBookingExpired().not()) {
                resumeJob()
                val bookingStart = ISODateTimeFormat.dateTimeParser().parseDateTime(bookingObj.booking.bookingStart)
                val bookingEnd = ISODateTimeFormat.dateTimeParser().parseDateTime(bookingObj.booking.bookingEnd)
                val currentTime = DateTime()
                val totalDuration = bookingEnd.millis - bookingStart.millis
                val remainingDuration = bookingEnd.millis - currentTime.millis
                val remainingProgress = remainingDuration * 100f / totalDuration
                when {
                    remainingProgress > 0f -> {
                        binding.boltControlCircleProgressView.setValueAnimated(remainingProgress)
                        val remainingTimeText = formatDuration(remainingDuration)
                        binding.remainingTimeTextDesc.text = remainingTimeText
                    }
                    remainingProgress <= 0f -> {
                        binding.boltControlCircleProgressView.setValueAnimated(0f)
                        binding.remainingTimeTextDesc.text = "0 Minute"
                        endBooking()
                    }
                }
            } else {
                binding.boltControlCircleProgressView.setValueAnimated(0f)
                binding.remainingTimeTextDesc.text = "0 Minute"
                endBooking()
            }
        } catch (_: Exception) {}
    }

    /**
     * Re-enables the button and restores the toggle listener. This also undoes the disabled state
     * left by scanning or by an authentication error.
     */
    internal fun showChargingUi() {
        binding.startStopCharging.hideProgress(R.string.pause_charging)
        binding.startStopCharging.text = getString(R.string.pause_charging)
        binding.startStopCharging.isEnabled = true
        binding.startStopCharging.setOnClickListener(clickListener)
        binding.boltControlChargingLottieView.visibility = View.VISIBLE
        binding.boltControlDischargingLottieView.visibility = View.GONE
        binding.chargingImgTitle.text = getString(R.string.Charging)
    }

    /**
     * Unlike showChargingUi, this leaves the button's enabled state and click listener as they
     * are.
     */
    internal fun showPausedUi() {
        binding.startStopCharging.hideProgress(R.string.start_charging)
        binding.startStopCharging.text = getString(R.string.start_charging)
        binding.boltControlChargingLottieView.visibility = View.GONE
        binding.boltControlDischargingLottieView.visibility = View.VISIBLE
        binding.chargingImgTitle.text = getString(R.string.charging_paused)
    }

    /**
     * The spinner is shown first. When the charger is ready, showChargingUi or showPausedUi
     * replaces it; when it is not, the turn methods only log.
     */
    private fun toggleCharging(){
        binding.startStopCharging.showProgress { }
        if(isChargerOn()){
            turnOffCharger()
        }else{
            turnOnCharger()
        }
    }

    /**
     * Sends the booking id and the whole seconds left to the charger, so 25 minutes left gives
     * 1,500. The UI switches to charging before any reply. Online, the server is told at once;
     * offline, recordBookingEvent stores a StartCharging event instead.
     */
    private fun turnOnCharger() {
        if (isChargerReady()) {
            if (bookingObj.booking == null) return
            val bookingEnd = ISODateTimeFormat.dateTimeParser().parseDateTime(bookingObj.booking.bookingEnd)
            val remainingDuration = bookingEnd.millis - DateTime().millis
            bleManager?.turnChargerOn(bookingObj.booking.id, (remainingDuration / 1000).toInt())
            showChargingUi()
            if (isOnline(this)) startCharging() else recordBookingEvent("StartCharging")
        } else {
            Timber.d("Turn on charger: Not connected to charger")
        }
    }

    //***************---------------CHARGING-------------****************//
    private fun startCharging() {
        // The response is applied through BookingObjectSetter on the main thread before its status
        // is checked. A null response passes through the ?. calls and is logged as a failure, and
        // exceptions are only logged.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 1. API request
                val response = repository.startCharging(bookingObj.booking.id,apiToken,bearerToken)

                // 2. Switch to the Main thread to apply the result
                withContext(Dispatchers.Main) {
                    BookingObjectSetter(this@ChargerControlActivity, response)(this)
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
        // Mirrors turnOnCharger: the BLE off command goes first, then the paused UI, then the
        // server call when online or a stored StopCharging event when offline.
        if (isChargerReady()) {
            bleManager?.turnChargerOff(bookingObj.booking.id)
            showPausedUi()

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

    /**
     * Sends energyConsumed as the JSON body. The response goes through BookingObjectUpdater on the
     * main thread, and only a STOPPED charger status is logged as success. A null field in the
     * response ends in the catch.
     */
    private fun stopChargingAndUpload() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 1. Create JSON body
                val bodyJsonObject = JsonObject().apply {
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
                    BookingObjectUpdater(this@ChargerControlActivity, response)(this)
                }

                // 5. Status check
                if (response.chargerDetails.charger.chargerStatus ==
                    ChargersModel.ChargerData.Charger.STATUS.STOPPED.name) {
                    Timber.d("Charging Status updated success for booking: ${"stopped"}")
                } else {
                    Timber.e("Charging Status update failed for booking: ${"stopped"}")
                }

            } catch (e: Exception) {
                Timber.e("Charging Status update failed for booking: ${"stopped"}")
            }
        }
    }

    //***************---------------END BOOKING-------------****************//
    fun endBooking() {

        // Every end-of-booking path in this class starts here, except the wallet payment event.
        // syncChargerState may queue a summary sync at 1,000 ms, and polling is cancelled so ticks
        // stop redrawing. processEndBooking then runs 8,000 ms later on delayHandler, after that
        // sync is due.
        binding.endBooking
            .showProgress {
            }

        syncChargerState()
        cancelJob()
        binding.logsInfo.visibility = View.VISIBLE
        delayHandler?.postDelayed({
            processEndBooking()
        }, 8000)
    }


    // ***************---------------STOPPING POLLING JOB-------------****************//
    private fun resumeJob() {
        // Called from updateRemainingTime while the booking is still running. Testing isActive ==
        // false, rather than negating it, means a null pollingJob does nothing.
        if (pollingJob?.isActive == false) {
            pollingJob?.start()
        }
    }

    /**
     * A null pollingJob is skipped the same way through the ?. call.
     */
    private fun cancelJob() {
        if (pollingJob?.isActive == true) {
            pollingJob?.cancel()
        }
    }

    /**
     * Ends the booking in two stages. First the charger is told over BLE, then the server is
     * updated on Dispatchers.IO. Which server calls run depends on whether the booking has
     * expired, the charger state held in bookingObj, and energyConsumed.
     */
    private fun endBookingOnline() {
        try {
            val btn = binding.endBooking
            btn.showProgress { }
            val fwv = bleManager?.chargerFirmwareVersion
            // Missing or empty firmware gives 0, which the check below treats like an old version.
            // For example, 2.1.3 ranks above 2.1.2 and gets the explicit end command, while 2.1.2
            // or 2.0.5 get turnChargerOff.
            val vComparison = if (!fwv.isNullOrEmpty()) {
                val v1 = Version(bleManager?.chargerFirmwareVersion)
                val v2 = Version("2.1.2")
                v1.compareTo(v2)
            } else {
                0
            }
            if ((!fwv.isNullOrEmpty()) && vComparison > 0) {
                bleManager?.sendEndBookingCommandToCharger(bookingObj.booking.id)
            } else {
                bleManager?.turnChargerOff(bookingObj.booking.id)
            }
            // The animations switch to discharging before any server reply arrives.
            binding.boltControlChargingLottieView.visibility = View.GONE
            binding.boltControlDischargingLottieView.visibility = View.VISIBLE
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // Branch outline. Before expiry, a charging booking is stopped then ended, a
                    // stopped one is ended, one with energy is stopped then ended, and one with no
                    // energy is cancelled. After expiry, a charging or stopped booking, or one
                    // with energy, is ended directly, and one with none of these only posts a
                    // success event.
                    if (!isBookingExpired()) {
                        if (isCharging(bookingObj.chargerDetails.charger)) {
                            // STOP THE CHARGING OF THE BOOKING
                            val stopBookingRequestBody = JsonObject()
                            stopBookingRequestBody.addProperty(
                                "energyConsumed",
                                energyConsumed
                            )
                            Timber.d("current energy upload stop booking\nenergy: %f\nbooking ID: %s",energyConsumed,bookingObj.booking.id)
                            val stopBookingRequest = stopBookingRequestBody.toString()
                                .toRequestBody("application/json".toMediaTypeOrNull())
                            // bookingObj is replaced by each response, so every following check
                            // reads the state the server returned, not the state at the time of
                            // the tap.
                            bookingObj =
                                repository.stopCharging(
                                    bookingObj.booking.id,
                                    stopBookingRequest,
                                    apiToken,
                                    bearerToken
                                )
                            // If the server does not report STOPPED, the flow ends here without an
                            // end request, and the spinner stays shown.
                            if (isStopped(bookingObj.chargerDetails.charger)) {
                                val endBookingRequestBody = JsonObject()
                                endBookingRequestBody.addProperty(
                                    "energyConsumed",
                                    energyConsumed
                                )
                                Timber.d("current energy upload end booking\nenergy: %f\nbooking ID: %s",energyConsumed,bookingObj.booking.id)
                                val endBookingRequest = endBookingRequestBody.toString()
                                    .toRequestBody("application/json".toMediaTypeOrNull())

                                bookingObj = repository.endBooking(
                                    bookingObj.booking.id,
                                    apiToken,
                                    bearerToken,
                                    endBookingRequest
                                )

                                // BookingEndFinisher runs as the coroutine block on the main
                                // thread, and only for an ENDED or TERMINATED reply.
                                if (isEnded(bookingObj.booking) || isTerminated(bookingObj.booking)) {
                                    withContext(Dispatchers.Main, BookingEndFinisher(this@ChargerControlActivity))
                                }
                            }
                        } else {
                            if (isStopped(bookingObj.chargerDetails.charger)) {
                                val endBookingRequestBody = JsonObject()
                                endBookingRequestBody.addProperty(
                                    "energyConsumed",
                                    energyConsumed
                                )
                                Timber.d("current energy upload end booking\nenergy: %f\nbooking ID: %s",energyConsumed,bookingObj.booking.id)
                                val endBookingRequest = endBookingRequestBody.toString()
                                    .toRequestBody("application/json".toMediaTypeOrNull())
                                bookingObj = repository.endBooking(
                                    bookingObj.booking.id,
                                    apiToken,
                                    bearerToken,
                                    endBookingRequest
                                )
                                if (isEnded(bookingObj.booking) || isTerminated(bookingObj.booking)) {
                                    withContext(Dispatchers.Main, BookingEndFinisher(this@ChargerControlActivity))
                                }
                            } else {
                                // A booking that is neither charging nor stopped and has no energy
                                // is cancelled rather than ended, and only a CANCELLED reply leads
                                // to BookingEndFinisher.
                                if (energyConsumed > 0) {
                                    val stopBookingRequestBody = JsonObject()
                                    stopBookingRequestBody.addProperty(
                                        "energyConsumed",
                                        energyConsumed
                                    )
                                    Timber.d("current energy upload stop booking\nenergy: %f\nbooking ID: %s",energyConsumed,bookingObj.booking.id)
                                    val stopBookingRequest = stopBookingRequestBody.toString()
                                        .toRequestBody("application/json".toMediaTypeOrNull())
                                    bookingObj =
                                        repository.stopCharging(
                                            bookingObj.booking.id,
                                            stopBookingRequest,
                                            apiToken,
                                            bearerToken
                                        )
                                    if (isStopped(bookingObj.chargerDetails.charger)) {
                                        val endBookingRequestBody = JsonObject()
                                        endBookingRequestBody.addProperty(
                                            "energyConsumed",
                                            energyConsumed
                                        )
                                        Timber.d("current energy upload end booking\nenergy: %f\nbooking ID: %s",energyConsumed,bookingObj.booking.id)
                                        val endBookingRequest = endBookingRequestBody.toString()
                                            .toRequestBody("application/json".toMediaTypeOrNull())

                                        bookingObj = repository.endBooking(
                                            bookingObj.booking.id,
                                            apiToken,
                                            bearerToken,
                                            endBookingRequest
                                        )

                                        if (isEnded(bookingObj.booking) || isTerminated(
                                                bookingObj.booking
                                            )
                                        ) {
                                            withContext(Dispatchers.Main, BookingEndFinisher(this@ChargerControlActivity))
                                        }
                                    }
                                } else {
                                    bookingObj = repository.cancelBooking(
                                        bookingObj.booking.id,
                                        apiToken,
                                        bearerToken
                                    )

                                    if (isCancelled(bookingObj.booking)) {
                                        withContext(Dispatchers.Main, BookingEndFinisher(this@ChargerControlActivity))
                                    }
                                }
                            }
                        }
                    } else {
                        if (!isCharging(bookingObj.chargerDetails.charger)) {
                            // After expiry, no stop request is sent. Energy above 0 is enough on
                            // its own to end the booking: 0.001 kWh ends it, while 0 falls through
                            // to the event below.
                            if (isStopped(bookingObj.chargerDetails.charger) || energyConsumed > 0) {
                                val endBookingRequestBody = JsonObject()
                                endBookingRequestBody.addProperty(
                                    "energyConsumed",
                                    energyConsumed
                                )
                                Timber.d("current energy upload end booking\nenergy: %f\nbooking ID: %s",energyConsumed,bookingObj.booking.id)
                                val endBookingRequest = endBookingRequestBody.toString()
                                    .toRequestBody("application/json".toMediaTypeOrNull())
                                bookingObj = repository.endBooking(
                                    bookingObj.booking.id,
                                    apiToken,
                                    bearerToken,
                                    endBookingRequest
                                )

                                if (isEnded(bookingObj.booking) || isTerminated(bookingObj.booking)) {
                                    withContext(Dispatchers.Main, BookingEndFinisher(this@ChargerControlActivity))
                                }
                            } else {
                                // With no charging, no stop and no energy, no request is made. The
                                // event carries bookingObj as last held locally.
                                val message = Gson().toJson(bookingObj)
                                EventBus.getDefault()
                                    .post(EventMessage("Booking Ended Successfully", message))
                                // Starts the disconnect path, so the active-booking refresh
                                // finishes the activity.
                                onDisconnectRequested()
                            }
                        } else {
                            // A charger still charging after expiry is ended without a stop
                            // request.
                            val endBookingRequestBody = JsonObject()
                            endBookingRequestBody.addProperty(
                                "energyConsumed",
                                energyConsumed
                            )
                            Timber.d("current energy upload end booking\nenergy: %f\nbooking ID: %s",energyConsumed,bookingObj.booking.id)
                            val endBookingRequest = endBookingRequestBody.toString()
                                .toRequestBody("application/json".toMediaTypeOrNull())
                            bookingObj = repository.endBooking(
                                bookingObj.booking.id,
                                apiToken,
                                bearerToken,
                                endBookingRequest
                            )

                            if (isEnded(bookingObj.booking) || isTerminated(bookingObj.booking)) {
                                withContext(Dispatchers.Main, BookingEndFinisher(this@ChargerControlActivity))
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Failures of the booking requests restore the button and show a message
                    Timber.e(e)
                    withContext(Dispatchers.Main) {
                        binding.endBooking.hideProgress(R.string.end_booking)
                        Toast.makeText(this@ChargerControlActivity, e.message ?: "Unable to end booking", Toast.LENGTH_SHORT).show()
                    }
                }
            }

        } catch (e: BoltException) {
            // Reached only by failures in the BLE command or UI steps above. Failures inside the
            // coroutine are handled by its own catch.
            Timber.e(e)
            binding.endBooking.hideProgress(R.string.end_booking)
        } catch (e: Exception) {
            Timber.e(e)
            binding.endBooking.hideProgress(R.string.end_booking)
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in without placing the call. A null
     * contact does nothing.
     */
    private fun dialNumber(contact: String?) {
        contact?.let {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:$it")
            startActivity(intent)
        }
    }

    /**
     * Postpaid end path, used online for an instant-postpaid booking on a charger that is not in
     * chargerIds. The firmware rule matches endBookingOnline: empty firmware, or firmware up to
     * 2.1.2, turns the charger off, and anything newer gets the end command.
     */
    private fun stopCharging() {
        try {
            showPausedUi()
            bleManager?.let { ble ->
                ble.chargerFirmwareVersion.let {
                    if (it.isNullOrEmpty() || Version(it) <= Version("2.1.2")) {
                        ble.turnChargerOff(bookingObj.booking.id)
                    } else {
                        ble.sendEndBookingCommandToCharger(bookingObj.booking.id)
                    }
                }
            }
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // Expired bookings, stopped bookings, and charging bookings that the server
                    // then reports as stopped go on to endBookingForPayment. A status that is
                    // neither CHARGING nor STOPPED before expiry matches no branch, so no request
                    // is made, and failures are dropped.
                    when {
                        isBookingExpired() -> endBookingForPayment()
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
                                    bookingObj = repository
                                        .stopCharging(bookingObj.booking.id, requestBody, apiToken, bearerToken)
                                    if (isStopped(bookingObj.chargerDetails.charger)) {
                                        Timber.d("postpaid end booking: stop charging successful")
                                        endBookingForPayment()
                                    }
                                }
                        }
                        isStopped(bookingObj.chargerDetails.charger) -> endBookingForPayment()
                    }
                } catch (error: Exception) {

                }
            }
        } catch (error: Exception) {

        }
    }

    /**
     * Ends the booking with amount 0 and the current energy. processPayment starts only when the
     * reply is ENDED or TERMINATED, and errors are dropped.
     */
    @Suppress("NestedBlockDepth")
    private fun endBookingForPayment() {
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
                        if (isEnded(bookingObj.booking) || isTerminated(bookingObj.booking)) {
                            processPayment()
                        }
                    }
            } catch (error: Exception) {

            }
        }
    }

    /**
     * The three checks run in order on the latest bookingObj. A PAYMENT_PENDING booking that
     * initPayment moves to PAYMENT_INITIALISED therefore goes on to the dialog in the same pass.
     * The payment type screen opens PAYMENT_LAUNCH_DELAY after the status dialog, and a completed
     * payment starts the disconnect path instead.
     */
    @Suppress("NestedBlockDepth")
    private fun processPayment() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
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
                if (isPaymentInitialised(bookingObj.booking.paymentStatus)) {
                    withContext(Dispatchers.Main) {
                        showPaymentStatusDialog(this@ChargerControlActivity)
                    }
                    delay(PAYMENT_LAUNCH_DELAY)
                    withContext(Dispatchers.Main) {
                        launchPaymentTypeActivity(this@ChargerControlActivity)
                    }
                }
                if (isPaymentComplete(bookingObj.booking.paymentStatus)) {
                    onDisconnectRequested()
                }
            } catch (error: Exception) {

            }
        }
    }

    /**
     * Runs after the wallet postpaid payment event. The user token is reread from preferences, and
     * a missing token ends quietly. Payment is confirmed first; only PAYMENT_COMPLETE leads to
     * updateBooking with the paid amount and energy, and only an ENDED reply runs
     * BookingEndedSuccessHandler on the main thread.
     */
    private fun endCharging(bookingAmount: Int) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val sharedPref = getSharedPreferences("userPrefs", MODE_PRIVATE)
                val userToken = sharedPref.getString("user_token_key", null) ?: return@launch
                bookingObj = repository.confirmPayment(bookingObj.booking.id, apiToken, userToken, null)
                if (isPaymentComplete(bookingObj.booking.paymentStatus)) {
                    val endBookingObj = JsonObject()
                    endBookingObj.addProperty("energyConsumed", energyConsumed)
                    endBookingObj.addProperty("amount", bookingAmount)
                    Timber.d(
                        "current energy upload end booking\nenergy: %f\nbooking ID: %s",
                        energyConsumed,
                        bookingObj.booking.id,
                    )
                    val jsonBody = endBookingObj.toString().toRequestBody("application/json".toMediaTypeOrNull())
                    val updateBooking = repository.updateBooking(
                        bookingObj.booking.id,
                        apiToken,
                        userToken,
                        jsonBody,
                    )
                    if (updateBooking == null || !isEnded(updateBooking)) return@launch
                    withContext(Dispatchers.Main) {
                        // success condition
                        BookingEndedSuccessHandler.runSuspend(this@ChargerControlActivity)
                    }
                } else {
                    Timber.e(bookingObj.booking.paymentStatus)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Timber.e(e)
                }
            }
        }
    }

    /**
     * Reads the type from bookingObj, not from its argument. Each caller here passes bookingObj,
     * so the result is the same.
     */
    private fun isInstantPostpaid(booking: BookingData): Boolean = bookingObj.booking.bookingType == BookingInternal.BOOKING_TYPE.INSTANT_POSTPAID.name

    /**
     * These status helpers compare the server's status string with enum names, so any other or
     * unknown string gives false.
     */
    private fun isCharging(chargerObj: ChargersModel.ChargerData.Charger): Boolean = chargerObj.chargerStatus == ChargersModel.ChargerData.Charger.STATUS.CHARGING.name

    private fun isStopped(chargerObj: ChargersModel.ChargerData.Charger): Boolean = chargerObj.chargerStatus == ChargersModel.ChargerData.Charger.STATUS.STOPPED.name

    private fun isEnded(booking: BookingInternal): Boolean = booking.bookingStatus == BookingInternal.STATUS.ENDED.name

    private fun isTerminated(booking: BookingInternal): Boolean = booking.bookingStatus == BookingInternal.STATUS.TERMINATED.name

    private fun isCancelled(booking: BookingInternal): Boolean = booking.bookingStatus == BookingInternal.STATUS.CANCELLED.name

    /**
     * The payment helpers use the same exact-name match on the booking's paymentStatus.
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

    /**
     * A booking counts as expired only when its end is strictly before now; an end equal to the
     * current millisecond still counts as running.
     */
    private fun isBookingExpired(): Boolean {
        // Parse 'end' string into DateTime object
        val formatter = ISODateTimeFormat.dateTimeParser()
        // bookingEnd must be ISO-8601, or parsing throws.
        val booking = formatter.parseDateTime(bookingObj.booking.bookingEnd)

        // Get current time
        val currentTime = DateTime()

        return booking.millis < currentTime.millis
    }

    /**
     * Returns without action while any connection exists, whether to the booked charger or to
     * another device. Otherwise it restarts scanning with the existing service and manager, or
     * builds both through startChargerScan when either is missing, and a running scan is left
     * alone.
     */
    internal fun connectToCharger() {
        // Check if connected to the correct charger
        bleManager?.let { bleManager ->
            if (bleManager.isConnected && bleManager.bluetoothDevice != null) {
                val connectedAddress = bleManager.bluetoothDevice!!.address.uppercase(Locale.ROOT)
                val targetAddress = bookingObj.chargerDetails.specification.bleMac.uppercase(Locale.ROOT)
                if (connectedAddress == targetAddress) return
            }
        }
        if (bleManager?.isConnected == true) return
        val bleDiscoveryService = bleDiscoveryService
        if (bleDiscoveryService != null && bleManager != null) {
            try {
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

    /**
     * onChargerNotFound runs 30,000 ms after each call, whether or not a connection was made. It
     * changes the button only when chargerFound is still false.
     */
    private fun scheduleRecheck() {
        // One handler is kept, so every posted check can be removed through this field.
        handler = handler ?: Handler(Looper.getMainLooper())
        handler?.postDelayed({
            onChargerNotFound()
        }, timeoutMillis)
    }

    /**
     * Same steps as onAuthenticationSuccessful, without the UI. It is skipped while the charger
     * reports power on. Otherwise it marks the charger ready, sets the booking id, reports status
     * and, for firmware above 2.0.0, restarts the summary sync after 1,000 ms, and exceptions are
     * printed and dropped.
     */
    private fun syncChargerState() {
        try {
            if (bleManager == null) return
            val chargerPowerState = bleManager?.chargerPowerState
            if (BoltBleManager.ChargerPowerState.CHARGER_STATUS_ON.ordinal == chargerPowerState) {
                return
            }
            chargerReady = true

            val uid = bleManager!!.chargerUID
            val firmwareVer = bleManager!!.chargerFirmwareVersion
            val activationStatus = bleManager!!.chargerActivationState
            // do booking related stuff
            bleManager!!.setCurrentBookingId(bookingObj.booking.id)
            updateChargerStatus(uid, firmwareVer, activationStatus)
            if (Version(firmwareVer).compareTo(Version("2.0.0")) > 0) {
                delayHandler?.postDelayed({
                    restartSummarySync()
                }, 1000)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun applyBookingToCharger() {
        if (bookingObj.chargerDetails == null) return
        bleManager?.let {
            if (it.isConnected && it.bluetoothDevice != null) {
                val connectedAddress = it.bluetoothDevice!!.address.uppercase(Locale.ROOT)
                val targetAddress = bookingObj.chargerDetails.specification.bleMac.uppercase(Locale.ROOT)
                if (connectedAddress == targetAddress && it.chargerPowerState != retryCount && !bookingIdSet) {
                    it.setCurrentBookingId(bookingObj.booking.id)
                    bookingIdSet = true
                }
            }
        }
    }

    //============== Upload Energy consumption
    internal suspend fun uploadCurrentEnergy() {
        // The suspend function returns at once, and the work runs in a new lifecycleScope
        // coroutine. After an accepted upload, a call 45 s later returns, while one 61 s later
        // proceeds. A null response leaves startTimeMillis unchanged, so the next call tries
        // again.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                if (bleManager == null || !bleManager!!.isConnected) {
                    return@launch
                }
                val energyConsumedInfoString = bleManager!!.currentBookingEnergyConsumptionString
                if (energyConsumedInfoString.isNullOrEmpty()) {
                    return@launch
                }
                if (System.currentTimeMillis() - startTimeMillis < 1 * 60 * 1000) {
                    return@launch
                }
                val bookingId = extractBookingId(energyConsumedInfoString)
                if (bookingId.isNullOrEmpty()) {
                    return@launch
                }
                if (bookingId.contains(defaultChargeId)) {
                    return@launch
                }
                if (bookingId != bookingObj.booking.id) {
                    return@launch
                }
                // Stored on an IO thread only after the booking checks pass.
                energyConsumed = parseEnergyConsumed(energyConsumedInfoString)
                Timber.d("\ncurrent energy upload: \nenergy consumption: %f\nbooking id: %s", energyConsumed, bookingId.toString())
                val resultModel = JsonObject()
                resultModel.addProperty("energyConsumed", energyConsumed)
                val requestBody = resultModel.toString().toRequestBody("application/json".toMediaTypeOrNull())
                val response = repository.updateBooking(bookingId, apiToken, bearerToken, requestBody)
                if (response != null) {
                    startTimeMillis = System.currentTimeMillis()
                }
            } catch (e1: Exception) {
            }
        }
    }

    /**
     * Sends the energy recorded for the previous booking to whatever booking id the charger string
     * carries, which need not be bookingObj's. After one non-null response chargingStarted is set,
     * and later calls return before parsing.
     */
    fun uploadPreviousEnergy() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                if (bleManager == null || !bleManager!!.isConnected) {
                    return@launch
                }
                val energyConsumedInfoString = bleManager!!.previousBookingEnergyConsumptionString
                if (energyConsumedInfoString.isNullOrEmpty()) {
                    return@launch
                }
                if (chargingStarted) {
                    return@launch
                }
                val result_energyConsumed = parseEnergyConsumed(energyConsumedInfoString)
                val bookingId = extractBookingId(energyConsumedInfoString)

                if (bookingId.isNullOrEmpty()) {
                    return@launch
                }
                if (bookingId.contains(defaultChargeId)) {
                    return@launch
                }
                Timber.d("\nprevious energy upload: \n energyconsumption: %f\nbooking id: %s", result_energyConsumed, bookingId)
                val resultModel = JsonObject()
                resultModel.addProperty("energyConsumed", result_energyConsumed)
                val requestBody = resultModel.toString().toRequestBody("application/json".toMediaTypeOrNull())
                val response = repository.updateBooking(bookingId, apiToken, bearerToken, requestBody)
                if (response != null) {
                    chargingStarted = true
                }
            } catch (e1: Exception) {
            }
        }
    }

    //===================Ping Charger
    fun checkAndPingCharger() {
        // Ping charger at most once a minute, if it is connected
        if (!bleManager!!.isConnected) {
            return
        }
        // elapsedMillis is updated only when a worker is actually queued, so names that fail the
        // checks below do not start the 60,000 ms wait. BOLT_A1B2C3D4E5F6 passes, BOLT_A_B fails
        // with three parts, and BOLT_ABC fails with a short id. The full name, not only the id
        // part, is sent as chargerId.
        bleManager!!.bluetoothDevice?.let {
            if (System.currentTimeMillis() - elapsedMillis >= (1 * 60 * 1000)) {
                if (it.name.isNotEmpty()) {
                    // Expected device name: BOLT_<12 character id>
                    val parts = it.name.split("_")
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
                    enqueuePingWorker(it.name)
                    elapsedMillis = System.currentTimeMillis()
                }
            }
        }
    }

    /**
     * The work waits until any network connection is available. The input data carries the API
     * token, the device name and the firmware version as read from bleManager.
     */
    private fun enqueuePingWorker(chargerId: String) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresCharging(false)
            .build()
        val data = Data.Builder()
            .putString("chargerId", chargerId)
            .putString("apiToken", apiToken)
            .putString("firmwareVersion", bleManager?.chargerFirmwareVersion)
            .build()

        val pingWorkRequest = OneTimeWorkRequestBuilder<PingFirmwareVersionWorker>()
            .setInputData(data)
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(this)
            .beginWith(pingWorkRequest)
            .enqueue()
    }

    /**
     * PingConnectedRequest is run as the coroutine block on Dispatchers.IO within lifecycleScope,
     * so destroying the activity cancels it.
     */
    private fun updateChargerStatus(chargerId: String, firmwareVersion: String, activationState: Int) {
        lifecycleScope.launch(Dispatchers.IO, block = PingConnectedRequest(activationState, firmwareVersion, this, chargerId))
    }

    /**
     * The largest nonzero unit picks the output: with hours present it gives hours and minutes and
     * drops seconds, with only minutes it gives minutes, and otherwise it gives seconds. For
     * example, 3,725,000 ms is 1 h 2 min 5 s and gives the hour and minute parts, while 45,000 ms
     * gives the seconds part. Zero or negative input gives an empty string, and each part keeps a
     * trailing space.
     */
    internal fun formatDuration(time: Long): String {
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
            returnTime = secText
        }
        return returnTime
    }

    /**
     * Returns the text before the first comma, or the whole string when there is none. split
     * always yields at least one element, so index 0 is in range.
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
     * Reads the second comma-separated field as a whole number and divides it by 100 and then
     * 1,000 to get kWh, so B1,250000 gives 2.5. A missing or non-numeric second field returns 0.
     */
    private fun parseEnergyConsumed(energyConsumedInfoString: String): Float {
        var returnEnergyConsumed = 0f
        try {
            val splits = energyConsumedInfoString.split(",")
            val cumulativeEnergyString = splits[0]
            val chargeEnergyString = splits[1]
            returnEnergyConsumed = chargeEnergyString.toLong() / 100f / 1000
        } catch (e: Exception) {
            return 0f
        }
        return returnEnergyConsumed
    }

    /**
     * An empty set, as after a failed fetch, counts as not the user's charger. processEndBooking
     * then sends instant-postpaid bookings down the payment path.
     */
    private fun isChargerToBook(chargerToBook: ChargersModel.ChargerData): Boolean {
        if (chargerIds.isEmpty()) {
            return false
        }
        return chargerIds.contains(chargerToBook.charger.chargerId)
    }

    private fun unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    //=== Charging log upload

    private fun uploadChargingLog(chargingLogHashMap: HashMap<String, String>) {
        // Each entry gets its own coroutine, and the online check is repeated for every entry.
        for (entry in chargingLogHashMap) {
            uploadLogEntry(entry);
        }
    }

    private fun uploadLogEntry(pair: MutableMap.MutableEntry<*, *>) {
        if (isOnline(this)) {
            lifecycleScope.launch(Dispatchers.IO) { uploadChargingLogs(this@ChargerControlActivity, pair) }
        } else {
            lifecycleScope.launch(Dispatchers.IO) { saveChargerLog(this@ChargerControlActivity, pair) }
        }
    }

    /**
     * Setting disconnecting before the refresh makes bookingManagerCallback finish the activity
     * once the active bookings arrive.
     */
    fun onDisconnectRequested() {
        disconnecting = true
        initBookingManager()
    }

    /**
     * Needs a stored user with an id, since both are read with !! and throw otherwise. Each call
     * adds the callback again before requesting the active booking.
     */
    private fun initBookingManager() {
        val user = getUserFromPrefs(this)!!
        userBuilder = BoltUser.Builder(this, apiToken, user.id!!)
        userBuilder.setEmail(user.email)
            .setPhoneNumber(user.phone)
            .setFirstName(user.firstName)
            .setLastName(user.lastName)
        bookingManager.addCallback(bookingManagerCallback)
        bookingManager.getActiveBooking(userBuilder.build())
    }



    /**
     * Used by the offline start, stop and end paths to store a charging event under the given type
     * name.
     */
    private fun recordBookingEvent(evenType: String) {
        // The events written below are recorded against bookingObj, which must already be
        // initialised. Otherwise the lateinit access throws, and ChargingEventSaver only prints it.
        startEndBookingsWorker(this, apiToken)
        this.lifecycleScope.launch(Dispatchers.IO) {
            ChargingEventSaver.runSuspend(evenType, this@ChargerControlActivity)
        }

    }

    /**
     * Offline counterpart of endBookingOnline. It sends the same BLE end or off command and starts
     * the end-bookings worker. It then stores the stop, end or cancel request as
     * ChargerBookingEvents, removes this booking from the offline active list and finishes.
     */
    private fun endBookingSession(paymentPending: Boolean) {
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
                // A charging booking is marked STOPPED locally before the branches below. Unless
                // paymentPending is set, it then takes the isStopped branch and gets an EndBooking
                // event as well.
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
                // A pending payment adds amount 0 to the end request, as endBookingForPayment does
                // online.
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
                    // recordBookingEvent stores a StopCharging event in its own coroutine, next to
                    // the EndBooking event written here.
                    recordBookingEvent("StopCharging")
                    val cb = ChargerBookingEvents()
                    cb.bookingId = bookingObj.booking.id
                    cb.request = endRequest.toString()
                    cb.evenType = "EndBooking"
                    cb.timeStamp = getCurrentTime()
                    repository.insertChargerBookingEvents(this@ChargerControlActivity, cb)
                } else {
                    // A booking that was not charging, not stopped and has no energy is recorded
                    // as a cancel.
                    val cb = ChargerBookingEvents()
                    cb.bookingId = bookingObj.booking.id
                    cb.request = endRequest.toString()
                    cb.evenType = "CancelBooking"
                    cb.timeStamp = getCurrentTime()
                    repository.insertChargerBookingEvents(this@ChargerControlActivity, cb)
                }
                // The booking is removed from the offline list by id and the list is saved back
                // before the screen finishes.
                val activeBookingList =
                    repository.getActiveBookingsOffline(this@ChargerControlActivity) as ArrayList<Booking>
                val iterator = activeBookingList.iterator()
                while (iterator.hasNext()) {
                    val booking = iterator.next()
                    if (booking.id == bookingObj.booking.id) {
                        iterator.remove()
                    }
                }
                repository.saveActiveBookingList(this@ChargerControlActivity, activeBookingList)
                withContext(Dispatchers.Main) { finish() }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * On-screen back button. Unlike onBackPressed, it does not disconnect or cancel polling before
     * finishing; onDestroy does that later.
     */
    private val refreshAndFinish = { _: View ->
        EventBus.getDefault().post(EventMessage("Refresh Chargers", "refresh"))
        finish()
        Unit
    }

    /**
     * Reads the phone number from the booking at click time.
     */
    private val onCallInchargeClicked = { _: View ->
        dialNumber(bookingObj.chargerDetails.incharge.phoneNumber)
        Unit
    }

    /**
     * Shared through clickListener, so every start or pause tap goes through toggleCharging.
     */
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

    /**
     * The status line is updated first. Online, instant-postpaid bookings on a charger not in
     * chargerIds go through stopCharging and payment, and other bookings go through
     * endBookingOnline. Offline, the same split picks endBookingSession with or without a pending
     * payment.
     */
    private fun processEndBooking() {
        binding.logsInfo.text = getString(R.string.end_booking_process)
        // Online, the booking is ended through stopCharging or endBookingOnline. Offline, the
        // events are queued locally through endBookingSession.
        if (isOnline(this)) {
            if (isInstantPostpaid(bookingObj) && !isChargerToBook(bookingObj.chargerDetails)) {
                stopCharging()
            } else endBookingOnline()
        } else {
            if (isInstantPostpaid(bookingObj) && !isChargerToBook(bookingObj.chargerDetails)) {
                endBookingSession(true)
            } else {
                endBookingSession(false)
            }
        }
    }

    /**
     * Retry from the not-found state builds a fresh discovery service and manager and scans again.
     */
    private val onRetryClicked = { view: View? ->
        startChargerScan()
        Unit
    }

    /**
     * Runs 30,000 ms after startChargerScan arms it. It stops the scan and clears isScanning in
     * every case, and offers the retry button only when no matching charger was seen.
     */
    private var onChargerNotFound = {
        bleDiscoveryService?.stopScan()
        isScanning = false
        if (!chargerFound) {
            Toast.makeText(this, getString(R.string.unable_to_locate_charger), Toast.LENGTH_LONG)
                .show()
            binding.startStopCharging.text = getString(R.string.search_again)
            binding.startStopCharging.isEnabled = true
            binding.startStopCharging.setOnClickListener(onRetryClicked)
        }
        Unit
    }

    /**
     * The activity is passed as the sync callback, so completion arrives in onSyncComplete, which
     * chains the detail sync.
     */
    private fun startSummarySync() {
        bleManager!!.startChargingSummarySync(this)
    }

    /**
     * Makes the same call as startSummarySync and is used by syncChargerState.
     */
    private fun restartSummarySync() {
        bleManager!!.startChargingSummarySync(this)
    }

    /**
     * No-op callbacks handed to disconnectFromDevice in stopBleServices.
     */
    private val onDeviceFound = { _: BluetoothDevice ->
        Unit
    }

    private val onDeviceScanned = { _: BluetoothDevice, _: Int ->
        Unit
    }

    /**
     * Reached from onSyncComplete 1,000 ms after a non-empty summary has been uploaded.
     */
    private fun startDetailSync() {
        bleManager!!.startChargingDetailSync(this)
    }

    companion object {
        /**
         * Gap between showing the payment status dialog and opening the payment type screen in
         * processPayment.
         */
        private const val PAYMENT_LAUNCH_DELAY = 1000L
    }
}
