package com.selviLix.android.ui.activities

import android.os.Handler
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.selviLix.android.BoltUser
import com.selviLix.android.R
import com.selviLix.android.api.v3.data.ChargersModel
import com.selviLix.android.ble.BleDiscoveryService
import com.selviLix.android.ble.BoltBleManager
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.ble.callback.ChargingSyncCallback
import com.selviLix.android.data.BookingData
import com.selviLix.android.managers.BookingManager
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.ui.BottomSheetTimeoutDialog
import com.selviLix.android.utilities.isOnline
import com.github.razir.progressbutton.bindProgressButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import timber.log.Timber

class ChargerControlActivity : AppCompatActivity(), BoltScanCallback, BleManagerCallback, ChargingSyncCallback {
    private var bleDiscoveryService: BleDiscoveryService? = null
    private var handler: Handler? = null
    private val timeoutMillis: Long
    private var chargerFound = false
    internal var boltBleManager: BoltBleManager? = null
    private var startTimeMillis: Long = 0
    private var updateJob: Job? = null
    private var isChargerReady = false
    internal val repository: BoltRepositoryV3
    internal lateinit var apiToken: String
    internal lateinit var bookingObj: BookingData
    internal lateinit var bearerToken: String
    private var chargerIds = HashSet<String>()
    internal var energyConsumed: Float = 0.0F
    private var delayHandler: Handler? = null
    private var retryCount = 0
    private val defaultChargeId: String
    internal var timeoutDialog: BottomSheetTimeoutDialog? = null
    private var isBusy = false
    internal var bookingIdSet = false
    private var lastActionMillis: Long = 0
    private lateinit var userBuilder: BoltUser.Builder
    private val bookingManager: BookingManager
    internal var isScanning = false
    private var commonBtnListener: View.OnClickListener

    private fun populateBookingViews() {

        // This handler is bound to the main looper, so anything posted to it runs on the UI
        // thread.
        delayHandler = Handler(mainLooper)

        // Binding must come before showProgress or hideProgress is used on these buttons.
        bindProgressButton(binding.startStopCharging)
        bindProgressButton(binding.endBooking)

        binding.chargerControlBackButton.setOnClickListener { view ->
            refreshAndFinish(this, view)
        }

        val bookingStart = ISODateTimeFormat.dateTimeParser().parseDateTime(bookingObj.booking.bookingStart)
        val bookingEnd = ISODateTimeFormat.dateTimeParser().parseDateTime(bookingObj.booking.bookingEnd)
        val durationMillis = bookingEnd.millis - bookingStart.millis
        val formattedDuration = formatDuration(durationMillis)
        binding.bookingTimeTextDesc.text = formattedDuration

        // Amounts below 1 show as "₹ 0". Others get two decimals, so 12.5 becomes "₹ 12.50", using
        // the default locale's decimal separator.
        val formattedCost = if (bookingObj.booking.amount < 1) "\u20b9 0" else String.format("\u20b9 %.2f",
            bookingObj.booking.amount)
        binding.totalCostTextDesc.text = formattedCost

        // Label priority: actively charging first, then the BOOKED status shows "start", and any
        // other status counts as paused.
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
            onCallInchargeClicked(this, view)
        }

        // This is negative once the booking end has passed.
        val remainingMillis = bookingEnd.millis - DateTime().millis
        val remainingTimeString = formatDuration(remainingMillis)
        binding.remainingTimeTextDesc.text = remainingTimeString

        val currentTime = DateTime()
        val totalDuration = (bookingEnd.millis - bookingStart.millis).toFloat()
        val elapsedDuration = (bookingEnd.millis - currentTime.millis).toFloat()
        // The ring shows the share of the booking still left, not time used. For example, with 30
        // minutes left of a 2-hour booking, 1,800,000 × 100 / 7,200,000 = 25.
        val remainingProgress = (elapsedDuration * 100) / totalDuration
        binding.boltControlCircleProgressView.setValueAnimated(remainingProgress)

    }

    private fun startChargerScan() {
        // The flag is set before startScan, so repeated calls cannot create a second discovery
        // service or manager.
        if (!isScanning) {
            bleDiscoveryService = BleDiscoveryService(this, this, null, apiToken)
            isScanning = true
            bleDiscoveryService?.startScan()
            boltBleManager = BoltBleManager(this, this)
            binding.startStopCharging.text = getString(R.string.searching_for_charger)
            // The button stays disabled while searching, so it cannot be pressed mid-scan.
            binding.startStopCharging.isEnabled = false
            scheduleRecheck()
        }
    }

    private fun registerEventBus() {
        // EventBus throws if the same subscriber registers twice, so the check is required.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    private fun fetchChargerIds() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val myChargersResponse = repository.getMyChargers(apiToken, bearerToken)
                myChargersResponse.forEach { data ->
                    chargerIds.add(data.charger.chargerId)
                }
            } catch (e: Exception) {
                // On any failure, the ids added so far are dropped, leaving an empty set rather
                // than a partial one.
                chargerIds.clear()
            }
        }
    }

    private fun setupProgressView() {
        // The bar is drawn 4 px wider than the rim.
        binding.boltControlCircleProgressView.setRimWidth(16)
        binding.boltControlCircleProgressView.setBarWidth(20)
        binding.boltControlCircleProgressView.setBarColor(intArrayOf(ContextCompat.getColor(this, R.color.app_color)))
        binding.boltControlCircleProgressView.setRimColor(ContextCompat.getColor(this, R.color.rim_color))
        binding.boltControlCircleProgressView.setOuterContourColor(ContextCompat.getColor(this, R.color.outer_counter_color))
    }

    /**
     * The scope is not tied to the activity lifecycle. The returned Job is the only handle for
     * stopping the loop.
     */
    private fun startPeriodicTask(initialDelay: Long, interval: Long): Job {
        return CoroutineScope(Dispatchers.IO).launch {
            delay(initialDelay)
            // Cancellation is seen here or inside delay, so a tick that has started runs to
            // completion.
            while (isActive) {
                run()
                delay(interval)
            }
        }
    }

    private suspend fun run() {
        // Every tick returns early when there is no booking, so the date parsing below always has
        // input.
        if (bookingObj.booking == null) return
        val bookingStart = ISODateTimeFormat.dateTimeParser().parseDateTime(bookingObj.booking.bookingStart)
        val bookingEnd = ISODateTimeFormat.dateTimeParser().parseDateTime(bookingObj.booking.bookingEnd)
        val currentTime = DateTime()
        val totalDuration = bookingEnd.millis - bookingStart.millis
        val remainingDuration = bookingEnd.millis - currentTime.millis
        // The 100f makes this a Float division. Plain Long division would truncate the percentage
        // to a whole number.
        val remainingProgress = remainingDuration * 100f / totalDuration
        try {
            // If boltBleManager is null, this throws, and the empty catch skips the rest of this
            // tick.
            val energyString = boltBleManager!!.currentBookingEnergyConsumptionString
            val bookingId = extractBookingId(energyString)
            // Energy is taken only when the charger's string carries this booking's id. Otherwise
            // the previous energyConsumed value is kept and shown.
            if (bookingId == bookingObj.booking.id) {
                energyConsumed = parseEnergyConsumed(boltBleManager!!.currentBookingEnergyConsumptionString)
            }
            Timber.d("run method | Current booking energy consumed: %f", energyConsumed)
            val energyText = String.format("%.3f", energyConsumed) + " kWh"
            // Sync with the charger every 600 seconds of remaining time
            if ((remainingDuration / 1000).toInt() % 600 == 0) {
                syncChargerState()
            }
            // The loop runs on IO, so view updates must switch to Main.
            withContext(Dispatchers.Main) { setChargingProgressText(remainingProgress, bookingId, energyText, remainingDuration) }
        } catch (_: Exception) {}
    }

    private fun updateRemainingTime() {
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
                // Progress at or below zero ends the booking even when isBookingExpired() still
                // reports false.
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

    internal fun showChargingUi() {
        binding.startStopCharging.hideProgress(R.string.pause_charging)
        binding.startStopCharging.text = getString(R.string.pause_charging)
        binding.startStopCharging.isEnabled = true
        binding.startStopCharging.setOnClickListener(commonBtnListener)
        binding.boltControlChargingLottieView.visibility = View.VISIBLE
        binding.boltControlDischargingLottieView.visibility = View.GONE
        binding.chargingImgTitle.text = getString(R.string.Charging)
    }

    internal fun showPausedUi() {
        binding.startStopCharging.hideProgress(R.string.start_charging)
        binding.startStopCharging.text = getString(R.string.start_charging)
        binding.boltControlChargingLottieView.visibility = View.GONE
        binding.boltControlDischargingLottieView.visibility = View.VISIBLE
        binding.chargingImgTitle.text = getString(R.string.charging_paused)
    }

    private fun toggleCharging(){
        // The spinner is cleared by hideProgress in showChargingUi or showPausedUi.
        binding.startStopCharging.showProgress { }
        if(isChargerOn()){
            turnOffCharger()
        }else{
            turnOnCharger()
        }
    }

    private fun turnOnCharger() {
        if (isChargerReady()) {
            if (bookingObj.booking == null) return
            val bookingEnd = ISODateTimeFormat.dateTimeParser().parseDateTime(bookingObj.booking.bookingEnd)
            val remainingDuration = bookingEnd.millis - DateTime().millis
            // The charger gets the time left in whole seconds. For example, 45 minutes left sends
            // 2700.
            boltBleManager?.turnChargerOn(bookingObj.booking.id, (remainingDuration / 1000).toInt())
            showChargingUi()
            // The UI switches to charging before the outcome is known. When offline, the action is
            // only recorded as an event instead of calling startCharging().
            if (isOnline(this)) startCharging() else recordBookingEvent("StartCharging")
        } else {
            Timber.d("Turn on charger: Not connected to charger")
        }
    }
}
