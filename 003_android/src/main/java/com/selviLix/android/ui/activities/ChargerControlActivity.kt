package com.selviLix.android.ui.activities

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.annotation.UiThread
import androidx.appcompat.app.AppCompatActivity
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
import com.selviLix.android.databinding.ActivityChargerControlBinding
import com.selviLix.android.eventbus.EventMessage
import com.selviLix.android.managers.BookingManager
import com.selviLix.android.network.checkBluetoothStatus
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.ui.BottomSheetTimeoutDialog
import com.selviLix.android.utilities.Version
import com.selviLix.android.utilities.startUploadLogsWorker
import com.github.razir.progressbutton.hideProgress
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import kotlinx.coroutines.Job
import no.nordicsemi.android.support.v18.scanner.ScanResult
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber


/**
 * Screen that finds the booked charger over BLE, authenticates with the booking key and drives
 * charging and log sync for one booking.
 */
class ChargerControlActivity : AppCompatActivity(), BoltScanCallback, BleManagerCallback, ChargingSyncCallback {

    // Bluetooth
    private var bluetoothAdapter: BluetoothAdapter? = null

    // Timers for polling
    private var initialDelayMillis = 100L // Initial delay
    private var endTime = 1000L
    private var startTimeMillis: Long = 0L
    private var elapsedMillis: Long = 0L
    private var handler: Handler? = null
    private var pollingJob: Job? = null
    private var chargingStarted = false
    private var timeoutDialog: BottomSheetTimeoutDialog? = null

    // ble manager and discovery service
    private var bleManager: BoltBleManager? = null
    private var bleDiscoveryService: BleDiscoveryService? = null

    // api token and booking data
    private lateinit var apiToken: String
    internal val repository = BoltRepositoryV3()
    private val bookingManager = BoltSdk.getBookingManager(this)
    private lateinit var bookingObj: BookingData
    private var energyConsumed = 0f

    /**
     * Handler for delaying execution of tasks
     * Specifically used for time delays, such as delaying charging info sync
     */
    private var delayHandler: Handler? = null
    private var chargerFound = false
    @UiThread fun isChargerReady() = chargerReady
    private var chargerReady = false
    /**
     * The && short-circuits, so bleManager!! is only reached once authentication has set
     * chargerReady; before that this returns false without touching the manager.
     */
    @UiThread fun isChargerOn() =
        isChargerReady() && BoltBleManager.ChargerPowerState.CHARGER_STATUS_ON.ordinal == bleManager!!.chargerPowerState

    private lateinit var bearerToken: String

    /**
     * Private data
     */
    private val timeoutMillis = 30_000L
    private val defaultChargeId = "DEFAULTCHARGEID"
    private var chargerIds = HashSet<String>()
    private lateinit var userBuilder: BoltUser.Builder
    lateinit var binding: ActivityChargerControlBinding
    private var retryCount = 0
    private var disconnecting = false

    var isScanning = false
    private var bookingIdSet = false

    /**
     * Lifecycle
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChargerControlBinding.inflate(layoutInflater)
        binding.callback = this
        setContentView(binding.root)

        intent.extras?.also {
            // Both extras are required; finish plus return stops onCreate before any lateinit
            // field is assigned, so nothing below may run in that case.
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
                    // A charger still marked AVAILABLE is not held by this booking, so control is
                    // refused.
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
                        // Only bookings that are not instant postpaid must be paid before
                        // charging; instant postpaid bookings are settled later through the wallet
                        // event below.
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
        // The !! throws if no user token has been stored under this key.
        bearerToken = sharedPrefs.getString("user_token_key", null)!!

        populateBookingViews()

        registerEventBus()

        fetchChargerIds()

        setupProgressView()
        startUploadLogsWorker(this, apiToken)

        // Start a repeating task with a 100 ms delay and a 1-second repetition
        pollingJob = startPeriodicTask(initialDelayMillis, endTime)
    }

    fun showEndBookingConfirmation() {
        // Empty when the charger is not charging, so the confirmation then mentions only ending
        // the booking.
        val stopChargingText = if (isChargerCharging(bookingObj.chargerDetails.charger)) "and stop charging" else ""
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
     * Delivered only between registerEventBus in onCreate and unregisterEventBus in onDestroy.
     */
    @Subscribe
    fun onEventBusMessage(event: EventMessage) {
        Timber.d("onEventBusMessage " + event.status)
        if (event.status == "PayFromWalletPostPaidSuccessful") {
            onWalletPaymentSuccessful(event.amount)
        }
    }

    override fun onBackPressed() {
        // prevent dialog leak
        timeoutDialog?.dismiss()
        stopBleServices()
        super.onBackPressed()
        // Posted after the back navigation starts so that the charger list can refresh.
        EventBus.getDefault().post(EventMessage("Refresh Chargers", "refresh"))
    }

    private fun stopBleServices() {
        binding.progress.visibility = View.GONE
        // stop scanning
        if (bluetoothAdapter != null && bluetoothAdapter!!.isEnabled && bluetoothAdapter!!.bluetoothLeScanner != null && bleDiscoveryService != null) bleDiscoveryService!!.stopScanning()
        // Set before disconnecting so that the booking manager callback finishes the screen once
        // the active bookings arrive; onResume clears it again.
        disconnecting = true
        if (bleManager != null && bleManager!!.isConnected) {
            // device from bleManager is always considered not null
            bleManager!!.disconnect()
        }
    }

    /**
     * Lifecycles
     */

    override fun onDestroy() {
        super.onDestroy()
        // This also runs after onBackPressed; the isConnected check keeps a second disconnect from
        // being issued on a closed link.
        stopBleServices()
        unregisterEventBus()
    }

    override fun onResume() {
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
            // Fill the placeholder only when empty so that a remaining time already shown is kept.
            if (binding.remainingTimeTextDesc.text.isEmpty()) binding.remainingTimeTextDesc.text =
                getString(R.string.calculating)
        }
        updateRemainingTime()
    }

    /**
     * Sync callback
     */

    override fun onSyncComplete(successful: Boolean, message: String?) {
        Timber.d("message:$message")
        if (bleManager == null) return

        when (message) {
            "charging_summary_sync_complete" -> {
                val summary = bleManager!!.chargingSummaryHashMap
                if (summary.isEmpty()) return
                // The detail sync starts only after a non-empty summary has been uploaded, 1 s
                // later; an empty summary ends the chain and no detail sync runs.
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
        // Any result ends the scanning flag, whether or not it matches this charger.
        isScanning = false

        if (bookingObj.chargerDetails == null) return

        // MAC addresses are compared without regard to case, since the stored value and the
        // scanned address may differ in letter case.
        if (bookingObj.chargerDetails.specification.bleMac.uppercase() == result.device.address.uppercase() && bleManager != null) {

            when (bleManager!!.connectionState) {
                // Connect only from STATE_DISCONNECTED, so repeated scan results for the same
                // charger while a link is opening or open do not start a second connection.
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
        binding.startStopCharging.isEnabled = false
        binding.startStopCharging.text = "Charger Error"
    }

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
                    currentBookingId = bookingObj.booking.id
                    updateChargerStatus(
                        chargerId,
                        firmwareVersion,
                        activationState,
                    )

                    val version = Version(firmwareVersion)
                    // for compatibility with firmware versions, sync charging logs only for
                    // firmware versions above 2.0.0
                    val firmwareVersionSyncThreshold = Version("2.0.0")

                    // The comparison is strict, so firmware "2.0.0" itself does not sync while
                    // "2.0.1" does; the summary sync starts 3 s after authentication.
                    if (version.compareTo(firmwareVersionSyncThreshold) > 0) {
                        delayHandler?.postDelayed({ startSummarySync() }, 3000L)
                    }
                }
                if (isChargerOn()) {
                    showChargingUi()
                } else {
                    // Starting is offered only once authentication succeeded and the charger is
                    // not on.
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
        override fun onActiveBooking(bookings: MutableList<Booking>) {
            // An empty result clears the stored list instead of saving an empty one.
            if (bookings.isEmpty()) {
                bookingManager.clearActiveBookingList(this@ChargerControlActivity)
            } else {
                bookingManager.saveActiveBookingList(this@ChargerControlActivity, bookings)
            }
            // Only an ending or leaving screen closes itself; the 1 s delay keeps the "done" label
            // visible before finish.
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
     * getDefaultAdapter returns null on devices without Bluetooth; any exception is only logged,
     * so the adapter may stay null and later Bluetooth calls are skipped.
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
}
