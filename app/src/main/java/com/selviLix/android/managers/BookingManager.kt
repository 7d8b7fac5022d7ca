package com.selviLix.android.managers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.annotation.UiThread
import androidx.core.os.bundleOf
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.selviLix.android.BoltUser
import com.selviLix.android.R
import com.selviLix.android.api.REVOSService
import com.selviLix.android.api.v3.data.AddFeedbackRequest
import com.selviLix.android.api.v3.data.BoltCharger
import com.selviLix.android.api.v3.data.BookingLog
import com.selviLix.android.api.v3.data.BookingLogsResponse
import com.selviLix.android.api.v3.data.ChargersModel
import com.selviLix.android.api.v3.data.FeedbackQuestionsByRating
import com.selviLix.android.api.v3.data.FeedbackQuestionsResponse
import com.selviLix.android.ble.BleDiscoveryService
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.data.Booking
import com.selviLix.android.data.BookingData
import com.selviLix.android.data.BookingInternal
import com.selviLix.android.data.Coupon
import com.selviLix.android.data.SubscriptionInternal
import com.selviLix.android.data.SubscriptionOffersInternal
import com.selviLix.android.data.User
import com.selviLix.android.eventbus.EventMessage
import com.selviLix.android.exception.BoltException
import com.selviLix.android.payment.PaymentManager
import com.selviLix.android.payment.PaymentStore
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.repository.MainRepository
import com.selviLix.android.ui.activities.BoltSplashScreenActivity
import com.selviLix.android.ui.activities.ChargerControlActivity
import com.selviLix.android.ui.activities.ChoosePaymentTypeActivity
import com.selviLix.android.utilities.getUserFromPrefs
import com.google.gson.Gson
import com.google.gson.JsonObject
import dev.shreyaspatil.easyupipayment.model.TransactionDetails
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.nordicsemi.android.support.v18.scanner.ScanResult
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.joda.time.DateTime
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * -----------------------------------------------------------------------------------------
 * BookingManager
 * -----------------------------------------------------------------------------------------
 * This class helps with bolt charger booking life cycle
 */
class BookingManager(private val lifecycleOwner: LifecycleOwner) : PaymentManager(),
    LifecycleObserver, BoltScanCallback {

    /**
     * Holds the job of the latest network call started through it. loadCharger, bookCharger,
     * startBooking, cancelBooking, updateBookingStatus and several fetch methods cancel any active
     * job before they assign a new one, so starting one of them stops an earlier request that is
     * still running, along with its callbacks. getPreviousBookings, getAvailableCoupons,
     * payForLastPostpaidBooking and endBookingWithAmount launch without storing their job here, so
     * they are not cancelled this way.
     */
    private var coroutineJob: Job? = null
    /**
     * One service instance per manager, handed to MainRepository, which this class uses for the
     * active subscription and the coupon list.
     */
    private val revosService: REVOSService = REVOSService.create()
    private val mainRepository = MainRepository(revosService)
    /**
     * Repository for chargers, bookings, payments, feedback and booking logs, and also for the
     * locally stored active bookings and end-event ids.
     */
    internal val boltRepository = BoltRepositoryV3()
    /**
     * Recreated by each startBleDiscoveryService call after the previous instance is stopped and
     * cleaned up, so at most one scanner belongs to this manager at a time.
     */
    private var bleDiscoveryService: BleDiscoveryService? = null
    /**
     * Set by searchCharger and openActiveBooking. onEventBusMessage, getPaymentType and isHostApp
     * dereference it with !!, so one of those two entry points has to run before a payment event
     * arrives or before an amount is priced. endBookingWithAmount checks it for null instead.
     */
    private var boltUser: BoltUser? = null
    /**
     * The charger being booked. loadCharger sets it from the server and openActiveBooking sets it
     * from a stored booking; clearSelection clears it once a booking screen opens. The pricing,
     * booking and scan-matching code all read it, and several of them assert it with !!.
     */
    internal var selectedCharger: ChargersModel.ChargerData? = null
    /**
     * Ids of the chargers returned by getMyChargers, rebuilt on each loadCharger. isOwner reads
     * this set: an owner skips the availability check in loadCharger and, through
     * isBookableCharger, is priced at zero.
     */
    private var ownedChargerIds: HashSet<String> = hashSetOf()

    /**
     * The coupon and chargingTimeInMinutes are stored by the price calculations and reused by
     * bookCharger, payAmountToBook and startBooking, so a booking request carries the values from
     * the last price calculation. If no calculation has run, a booking uses a null coupon and zero
     * minutes.
     */
    private var coupon: Coupon? = null
    /**
     * Active subscription fetched in loadCharger. Its first offer drives
     * calculateSubscriptionDiscount, and its id is sent with prepaid bookings.
     */
    private var subscription: SubscriptionInternal? = null
    /**
     * Written only by calculateSubscriptionDiscount for a CREDITS offer. startBooking sends it as
     * creditsUsed whenever a subscription is passed, and it keeps its last value between calls.
     */
    private var creditsUsed: Float = 0f
    private var chargingTimeInMinutes: Int = 0
    private var bookingStatus: String? = null
    /**
     * The server's view of the booking in progress. bookCharger refuses to book while it exists
     * unpaid, payAmountToBook resumes its payment while it is pending, and the payment-success
     * event confirms it by id.
     */
    internal var bookingInternal: BookingInternal? = null
    private var remarks: String? = null
    private var bookingAmount: Int = 0
    /**
     * The amount handed to startBooking. onEventBusMessage reports it when a payment fails and
     * writes it into the confirmation remarks when a payment succeeds.
     */
    internal var payableAmount: Int = 0

    /**
     * Every booking fetched in loadCharger for a kWh-tariff charger, keyed by booking id.
     * payForLastPostpaidBooking and endBookingWithAmount only act on ids found here, so they
     * depend on an earlier loadCharger for such a charger.
     */
    private var myBookingsMap: HashMap<String, BookingData> = hashMapOf()
    /**
     * Active bookings keyed by id. getActiveBooking and postPaidBooking add to it, and
     * startBooking adds a booking once its payment is complete. getActiveBooking persists the
     * whole map, and openActiveBooking and payAmountToBook look bookings up in it.
     */
    private var activeBookingsMap: HashMap<String, BookingData> = hashMapOf()
    /**
     * Main-looper handler that carries the pending scan timeout; calling
     * removeCallbacksAndMessages(null) on it drops that timeout.
     */
    private var handler: Handler? = null
    /**
     * Reset at the start of every scan. The first matching scan result sets it, which limits
     * onChargerFound to one report per scan and stops onScanTimeout from reporting an error.
     */
    private var chargerFound = false
    /**
     * 150,000 ms, that is two and a half minutes of scanning before onScanTimeout runs.
     */
    private val scanTimeoutMillis = 150_000L

    /**
     * Every method has an empty default body, so a listener overrides only the events it needs.
     * All registered listeners receive every event.
     */
    interface Callback {
        fun onChargerFound(chargerId: String, status: String) {}
        fun onError(message: String) {}
        fun onBookingSuccessful() {}
        fun onPaymentPending(message: String, amount: Int) {}
        fun onPaymentDue(booking: Booking, message: String) {}
        fun onPaymentSuccess(transactionId: String, message: String) {}
        fun onBookingsAvailable(bookings: List<Booking>) {}
        fun onChargerById(boltCharger: BoltCharger) {}
        fun onBookingEnded(booking: Booking) {}
        fun onBookingCanceled(bookingId: String) {}
        fun onActiveBooking(bookings: List<Booking>) {}
        fun onFeedbackQuestionsAvailable(feedbackQuestions: HashMap<String, FeedbackQuestionsByRating>) {}
        fun onFeedbackAdded(message: String) {}
        fun onBookingLogsAvailable(bookingLogs: List<BookingLog>) {}
        fun onCouponsAvailable(coupon: List<Coupon>) {}
        fun onRefreshChargers(message: String) {}
    }

    /**
     * A HashSet, so registering the same listener twice keeps one entry, and listeners are
     * notified in no defined order. The set holds strong references until removeCallback is
     * called.
     */
    internal val callbacks: HashSet<Callback> = hashSetOf()
    /**
     * Forwards scanner errors to every listener through notifyListenersForErrorMessage.
     */
    private val bleCallback = object : BleDiscoveryService.Callback {
        override fun onError(message: String) {
            notifyListenersForErrorMessage(message)
        }
    }

    /**
     * Calls each listener on the caller's thread; the coroutine code in this class switches to
     * Dispatchers.Main before calling it.
     */
    internal fun notifyListenersForErrorMessage(message: String) {
        for (callback in callbacks) {
            callback.onError(message)
        }
    }

    /**
     * Registers once per instance so that onEventBusMessage receives payment and booking events;
     * finalize unregisters.
     */
    init {
        Timber.d("init")
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    companion object {
        /**
         * Sorts newest first by comparing the second booking's time with the first's, which
         * reverses the natural order. For bookings at 09:00 and 10:00 on the same day,
         * compare(09:00, 10:00) is positive, so 10:00 comes first. Each bookingTime is parsed by
         * the Joda-Time DateTime constructor on every comparison.
         */
        private val bookingTimeComparator = Comparator<BookingData> { bookingDataOne, bookingDataTwo ->
            val dateTimeOne = DateTime(bookingDataOne.booking.bookingTime)
            val dateTimeTwo = DateTime(bookingDataTwo.booking.bookingTime)
            dateTimeTwo.compareTo(dateTimeOne)
        }
    }

    /**
     * Listeners stay registered until removeCallback is called; none are removed automatically.
     */
    fun addCallback(callback: Callback) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: Callback) {
        callbacks.remove(callback)
    }

    /**
     * Prices a booking of the given length on selectedCharger and returns four whole amounts:
     * payable, charge, coupon discount and subscription discount. It also stores the duration and
     * coupon for bookCharger. All four are zero for an owner, free or private charger, inside the
     * host app, or when the current booking is already paid.
     */
    fun getPayableBookingAmount(
        chargingTimeInMinutes: Int,
        coupon: Coupon?
    ): IntArray {
        try {
            if (selectedCharger == null) {
                throw Exception("Could not retrieve the charger, please scan again !!")
            }
        } catch (exception: Exception) {
            Timber.d(exception)
        }
        // Stored before the zero-price returns below, so a later bookCharger uses these values
        // even when the price is zero.
        this.coupon = coupon
        this.chargingTimeInMinutes = chargingTimeInMinutes

        val amounts = IntArray(4)
        if (isBookableCharger(selectedCharger!!)
            || isHostApp()
        ) {
            return amounts
        }

        // An already paid booking prices at zero, which lets bookCharger proceed without a
        // transaction id.
        if (bookingInternal != null && isPaymentCompleted(bookingInternal!!.paymentStatus)) {
            return amounts
        }
        val chargeAmount: Double
        // kWh tariffs take the Double calculation and the other modes the whole-number one; both
        // return a value already rounded with Math.rint.
        chargeAmount = if (selectedCharger!!.paymentDetails.tariffMode == BoltCharger.TARIFF_MODES.KWH.toString()) {
            calculateChargeAmountDouble(chargingTimeInMinutes)
        }else{
            calculateChargeAmount(chargingTimeInMinutes).toDouble()
        }
        // Both discounts are computed on the integer charge from calculateChargeAmount and
        // truncated to whole units. Example: an HOURLY tariff, 90 minutes, chargePerHour 40 and
        // baseAmount 50 give a charge of max(60, 50) = 60. A 10 % coupon gives 6.0 and a 20 %
        // subscription discount gives 12.0, so the payable amount is rint(60 − 6 − 12) = 42.
        val couponDiscountInt = calculateCouponDiscount(calculateChargeAmount(chargingTimeInMinutes).toFloat(), coupon).toInt()
        val subDiscountFloat = calculateSubscriptionDiscount(calculateChargeAmount(chargingTimeInMinutes).toFloat(), selectedCharger!!)
        val subDiscountInt = subDiscountFloat.toInt()

        // Clamped at zero, so discounts larger than the charge never give a negative amount.
        val payableAmount = max(0, Math.rint(chargeAmount - couponDiscountInt - subDiscountInt).toInt())
        return intArrayOf(payableAmount, chargeAmount.toInt(), couponDiscountInt, subDiscountInt)
    }
    /**
     * Estimates the cost of a postpaid session. Element 0 is the estimate, which is non-zero only
     * for a kWh tariff; element 1 is the rounded time-based charge from
     * calculateChargeAmountDouble. Both are 0.0 for an owner, free or private charger. It also
     * stores the duration for later booking calls.
     */
    fun getPostPaidEstimateAmount(
        chargingTimeInMinutes: Int,
        vehicleType: String
    ): DoubleArray {
        try {
            if (selectedCharger == null) {
                throw Exception("Could not retrieve the charger, please scan again !!")
            }
        } catch (exception: Exception) {
            Timber.d(exception)
        }
        this.chargingTimeInMinutes = chargingTimeInMinutes

        var amountToPay = 0.0
        val chargeAmount: Float = calculateChargeAmount(chargingTimeInMinutes).toFloat()
        val subDiscount = calculateSubscriptionDiscount(chargeAmount, selectedCharger!!)

        if (isBookableCharger(selectedCharger!!)) {
            return doubleArrayOf(amountToPay, 0.0)
        }
        if (selectedCharger?.paymentDetails?.tariffMode == BoltCharger.TARIFF_MODES.KWH.name) {
            // kwh mode postpaid estimation
            var estimatedEnergyConsumed = 0.0
            // Estimated kWh per hour for each vehicle type (0.6, 1.2 and 2.0), with unknown types
            // treated as two-wheelers. For 120 minutes on a FOUR_WHEELER the estimate is 2.0 h ×
            // 2.0 = 4.0 kWh.
            when (vehicleType) {
                BoltCharger.VEHICLE_TYPE.TWO_WHEELER.name -> {
                    estimatedEnergyConsumed = (chargingTimeInMinutes / 60.0) * 0.6
                }
                BoltCharger.VEHICLE_TYPE.THREE_WHEELER.name -> {
                    estimatedEnergyConsumed = (chargingTimeInMinutes / 60.0) * 1.2
                }
                BoltCharger.VEHICLE_TYPE.FOUR_WHEELER.name -> {
                    estimatedEnergyConsumed = (chargingTimeInMinutes / 60.0) * 2.0
                }
                 else -> {
                     estimatedEnergyConsumed = (chargingTimeInMinutes / 60.0) * 0.6 // defaulting to two wheeler
                 }
            }
            // The time part and the energy part are added and then raised by 10 %. Example:
            // chargePerHour 10, costPerkWh 15, 120 minutes and a four-wheeler give 20 + 4.0 × 15 =
            // 80, plus 8, so the estimate is 88.0. Because the !! applies to the whole safe-call
            // chain, a null charger or null rate throws here.
            val hourlyCharge: Double = (chargingTimeInMinutes / 60.0) * selectedCharger?.paymentDetails?.chargePerHour!!
            val energyCharge: Double = estimatedEnergyConsumed * selectedCharger?.paymentDetails?.costPerkWh!!

            var postPaidEstimatedAmount = hourlyCharge + energyCharge

            // adds a surge of 10 percent
            postPaidEstimatedAmount = postPaidEstimatedAmount + (0.10 * postPaidEstimatedAmount)

            amountToPay = postPaidEstimatedAmount

        }
        // Element 1 is computed for every tariff mode; for kWh it counts only chargePerHour time,
        // as in calculateChargeAmountDouble.
        return doubleArrayOf(amountToPay, calculateChargeAmountDouble(chargingTimeInMinutes))
    }

    /**
     * Stops the current scan and releases the discovery service; the instance stays assigned until
     * startBleDiscoveryService replaces it on the next scan.
     */
    fun cleanUp(){
        bleDiscoveryService?.stopScan()
        bleDiscoveryService?.cleanUp()

    }
    /**
     * Loads the charger by chargerId, looks for a pending postpaid booking,
     * refreshes the owned chargers and the active subscription and then starts the BLE search
     *
     * @param chargerId
     * @param boltUser
     */
    @UiThread
    private fun loadCharger(chargerId: String, boltUser: BoltUser) {
        // The user token comes from the "userPrefs" preferences; without it the load stops with
        // the no_user_login message before any request is sent.
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null)
        if (userToken == null) {
            notifyListenersForErrorMessage(boltUser.context.getString(R.string.no_user_login))
            return
        }

        // A second searchCharger call cancels the earlier load, so only the latest one proceeds.
        if (coroutineJob?.isActive == true) {
            coroutineJob?.cancel()
        }

        // A standalone IO scope, so the load is not tied to lifecycleOwner and keeps running after
        // the owner is destroyed unless another call cancels coroutineJob.
        coroutineJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                selectedCharger = boltRepository.getChargerById(boltUser, userToken, chargerId)

                if (selectedCharger == null) {
                    withContext(Dispatchers.Main) {
                        for (callback in callbacks) {
                            callback.onError("Could not retrieve the charger")
                        }
                    }
                    // cancel() marks the job as cancelled and return@launch ends the block at
                    // once; the same pair is used at each early exit below.
                    cancel()
                    return@launch
                }

                // For kWh tariffs an unpaid postpaid booking has to be settled before a new
                // session. The user's bookings are scanned, and the newest postpaid booking whose
                // payment is pending or initialised stops the flow.
                if (isKwhTariff(selectedCharger!!)) {
                    val chargerBookingList = try {
                        boltRepository.getUserBookings(boltUser.apiToken, userToken)
                    } catch (exception: Exception) {
                        // A failed bookings request counts as no bookings, so the flow continues
                        // to the ownership and availability steps.
                        emptyList<BookingData>()
                    }
                    var pendingBookingFound = false
                    var pendingBooking: Booking? = null
                    if (chargerBookingList.isNotEmpty()) {
                        // Sorted newest first, so the loop below picks the latest unpaid postpaid
                        // booking; with two unpaid postpaid bookings, the newer one is reported.
                        val bookings = chargerBookingList.sortedWith(bookingTimeComparator)

                        // All fetched bookings, paid or not, are cached by id for
                        // payForLastPostpaidBooking and endBookingWithAmount.
                        for (myBooking in bookings) {
                            myBookingsMap[myBooking.booking.id] = myBooking
                        }
                        for (booking in bookings) {
                            if (isInstantPostpaid(booking)) {
                                // Postpaid bookings whose payment is neither pending nor
                                // initialised, for example complete, are skipped; prepaid bookings
                                // never stop the flow here.
                                if (!isPaymentPending(booking.booking) && !isPaymentInitialised(booking.booking)) {
                                    continue
                                }
                                pendingBookingFound = true
                                pendingBooking = bookingNetworkMapper(booking)
                                break
                            }
                        }
                    }
                    // Copied into a val so that the null check below smart-casts it to Booking for
                    // use inside the lambda.
                    val bookingLocal = pendingBooking
                    if (pendingBookingFound && bookingLocal != null) {
                        withContext(Dispatchers.Main) {
                            // A pending postpaid booking is reported through onPaymentDue.
                            PaymentDueNotifier(this@BookingManager, Ref.ObjectRef<Booking>().apply { element = bookingLocal }).invokeWithScope(this)
                        }
                        // Returning here means no ownership refresh and no BLE scan while a
                        // postpaid payment is due.
                        cancel()
                        return@launch
                    }
                }

                // The owned set is rebuilt from scratch. If the request fails, the set stays empty
                // and the user is treated as a non-owner.
                ownedChargerIds.clear()
                val myChargers = try {
                    boltRepository.getMyChargers(boltUser.apiToken, userToken)
                } catch (exception: Exception) {
                    emptyList()
                }
                for (myCharger in myChargers) {
                    ownedChargerIds.add(myCharger.charger.chargerId)
                }
                // Cleared first so that a stale subscription is not kept when the lookup throws;
                // that failure falls into the catch at the end and is reported as a charger error.
                subscription = null
                subscription = mainRepository.getActiveSubscription(boltUser.apiToken, userToken)

                // Chargers that are not in the AVAILABLE state are refused unless the user owns
                // them.
                if (!isChargerAvailable(selectedCharger?.charger!!)
                    && !isOwner(selectedCharger!!.charger.chargerId)
                ) {
                    withContext(Dispatchers.Main) {
                        notifyListenersForErrorMessage("Charger is not available")
                    }
                    cancel()
                    return@launch
                }
                // Reached only when the charger exists, no postpaid payment is due, and the
                // charger is available or owned.
                withContext(Dispatchers.Main) {
                    BleDiscoveryStarter(this@BookingManager, boltUser).invokeWithScope(this)
                }
            } catch (exception: Exception) {
                withContext(Dispatchers.Main) {
                    notifyListenersForErrorMessage("Could not retrieve the charger")
                }
            }
        }
    }

    /**
     * Stores boltUser before loading, since the pricing and payment-event paths read this field
     * later.
     */
    @UiThread
    fun searchCharger(
        boltUser: BoltUser,
        chargerId: String
    ) {
        this.boltUser = boltUser
        loadCharger(chargerId, boltUser)
    }

    /**
     * A plain string match against the enum name; any other status, including an empty one, counts
     * as unavailable.
     */
    private fun isChargerAvailable(charger: ChargersModel.ChargerData.Charger): Boolean {
        return charger.chargerStatus == ChargersModel.ChargerData.Charger.STATUS.AVAILABLE.name
    }

    /**
     * Resets the found flag and drops any pending timeout and any previous scanner before
     * starting, so only one scan and one timeout are outstanding at a time.
     */
    internal fun startBleDiscoveryService(boltUser: BoltUser) {
        chargerFound = false
        handler?.removeCallbacksAndMessages(null)
        bleDiscoveryService?.stopScan()
        bleDiscoveryService?.cleanUp()

        // This manager is passed as the BoltScanCallback, so scan results come back through
        // onScanResult.
        bleDiscoveryService = BleDiscoveryService(
            boltUser.context,
            this,
            boltUser,
            boltUser.apiToken
        )
        bleDiscoveryService?.setCallback(bleCallback)
        bleDiscoveryService?.startScan()

        scheduleScanTimeout(boltUser)
    }

    /**
     * Replaces the handler and posts onScanTimeout on the main looper after scanTimeoutMillis.
     */
    private fun scheduleScanTimeout(boltUser: BoltUser) {
        handler = Handler(Looper.getMainLooper())
        handler?.postDelayed({
            onScanTimeout(boltUser)
        }, scanTimeoutMillis)
    }

    /**
     * BoltScanCallback implementation
     *
     * @param callbackType
     * @param result
     * @param boltUser
     */
    override fun onScanResult(
        callbackType: Int,
        result: ScanResult,
        boltUser: BoltUser?
    ) {
        // Both addresses are trimmed and upper-cased with Locale.ROOT before the comparison, so a
        // stored MAC in lower case with a trailing space still matches the scanned one, whatever
        // the device language.
        val deviceAddress = result.device.address.trim().uppercase(Locale.ROOT)
        // With no selected charger this value is null, which never equals a scanned address, so
        // all results are ignored.
        val chargerMacAddress = selectedCharger?.specification?.bleMac?.trim()?.uppercase(Locale.ROOT)
        if (deviceAddress == chargerMacAddress) {
            // Only the first match is reported; later advertisements from the same charger are
            // ignored until the next scan resets the flag.
            if (!chargerFound) {
                chargerFound = true
                for (callback in callbacks) {
                    callback.onChargerFound(
                        selectedCharger!!.charger.chargerId,
                        "Charger ${selectedCharger!!.charger.chargerId} found "
                    )
                }
            }
        }
    }

    /**
     * Builds the public Booking from the API model field by field; the charger details go through
     * toBoltCharger.
     */
    internal fun bookingNetworkMapper(bookingData: BookingData) : Booking {
        val bookingInternal = bookingData.booking
        return Booking(
            id = bookingInternal.id,
            charger = toBoltCharger(bookingData.chargerDetails),
            bookingTime = bookingInternal.bookingTime,
            bookingStatus = bookingInternal.bookingStatus,
            bookingType = bookingInternal.bookingType,
            bookingStart = bookingInternal.bookingStart,
            bookingEnd = bookingInternal.bookingEnd,
            energyConsumed = bookingInternal.energyConsumed,
            bookingDuration = bookingInternal.bookingDuration,
            amount = bookingInternal.amount,
            paymentStatus = bookingInternal.paymentStatus,
            transactionId = bookingInternal.transactionId,
            userFeedback = bookingInternal.userFeedback,
            userRating = bookingInternal.userRating
        )
    }

    /**
     * Copies each nested API section (charger, type, availability, payment details, specification,
     * station and incharge) into its BoltCharger counterpart one field at a time, so a field
     * reaches listeners only if it is copied here.
     */
    private fun toBoltCharger(chargerData: ChargersModel.ChargerData): BoltCharger {
        val charger = BoltCharger.Charger(
            chargerId = chargerData.charger.chargerId,
            chargerName = chargerData.charger.chargerName,
            chargerStatus = chargerData.charger.chargerStatus,
            restrictedFlag = chargerData.charger.restrictedFlag,
            kycStatus = chargerData.charger.kycStatus,
            modelId = chargerData.charger.modelId,
            lastPing = chargerData.charger.lastPing,
            usageType = chargerData.charger.usageType,
            vehicleType = chargerData.charger.vehicleType,
            health = chargerData.charger.health
        )
        val chargerType = BoltCharger.ChargerType(
            modelName = chargerData.chargerType.modelName,
            modelId = chargerData.chargerType.modelId,
            manufacturerName = chargerData.chargerType.manufacturerName,
            powerRating = chargerData.chargerType.powerRating,
            mode = chargerData.chargerType.mode,
            communicationProtocol = chargerData.chargerType.communicationProtocol,
            connectorType = chargerData.chargerType.connectorType,
            current = chargerData.chargerType.current,
            voltage = chargerData.chargerType.voltage,
            connectorTypeName = chargerData.chargerType.connectorTypeName,
            numberOfPins = chargerData.chargerType.numberOfPins
        )
        // The days are converted one by one by toAvailabilityDays, keeping their order.
        val availability = BoltCharger.Availability(
            days = toAvailabilityDays(chargerData.availability.days),
            timeZone = chargerData.availability.timeZone,
            twentyFourSeven = chargerData.availability.twentyFourSeven
        )
        val paymentDetails = BoltCharger.PaymentDetails(
            acceptedPaymentModes = chargerData.paymentDetails.acceptedPaymentModes,
            baseAmount = chargerData.paymentDetails.baseAmount,
            chargePerHour = chargerData.paymentDetails.chargePerHour,
            paymentMethodId = chargerData.paymentDetails.paymentMethodId,
            costPerkWh = chargerData.paymentDetails.costPerkWh,
            ownerCostPerkWh = chargerData.paymentDetails.ownerCostPerkWh,
            currency = chargerData.paymentDetails.currency,
            tariffMode = chargerData.paymentDetails.tariffMode
        )
        val specification = BoltCharger.Specification(
            bleMac = chargerData.specification.bleMac,
            bleName = chargerData.specification.bleName,
            firmware = chargerData.specification.firmware,
            key = chargerData.specification.key,
            expectedFirmware = chargerData.specification.expectedFirmware,
            otaStatus = chargerData.specification.otaStatus,
            powerOutput = chargerData.specification.powerOutput,
            autoCutOff = chargerData.specification.autoCutOff
        )
        val station = BoltCharger.Station(
            address = chargerData.station.address,
            city = chargerData.station.city,
            district = chargerData.station.district,
            location = BoltCharger.Station.Location(
                latitude = chargerData.station.location.latitude,
                longitude = chargerData.station.location.longitude
            ),
            postalCode = chargerData.station.postalCode,
            state = chargerData.station.state,
            stationId = chargerData.station.stationId,
            country = chargerData.station.country,
            stationName = chargerData.station.stationName
        )
        val incharge = BoltCharger.Incharge(
            email = chargerData.incharge.email,
            name = chargerData.incharge.name,
            phoneNumber = chargerData.incharge.phoneNumber
        )
        return BoltCharger(
            availability = availability,
            charger = charger,
            chargerType = chargerType,
            specification = specification,
            incharge = incharge,
            paymentDetails = paymentDetails,
            station = station
        )
    }

    /**
     * Only the Source part of the log entry is read: current, voltage, timestamp and energy.
     */
    private fun toBookingLog(bookingLog: BookingLogsResponse.Data): BookingLog {
        val source = bookingLog.Source
        return BookingLog(
            current = source.current,
            voltage = source.voltage,
            timestamp = source.timestamp,
            energy = source.energy
        )
    }

    /**
     * Keeps the input order; an empty list gives an empty list.
     */
    private fun toAvailabilityDays(days: List<ChargersModel.ChargerData.Availability.Day>) : List<BoltCharger.Availability.Day> {
        val availabilityList = mutableListOf<BoltCharger.Availability.Day>()
        for (day in days) {
            availabilityList.add(
                BoltCharger.Availability.Day(
                    day = day.day,
                    fromTime = day.fromTime,
                    toTime = day.toTime
                )
            )
        }
        return availabilityList
    }

    private fun toFeedbackQuestionsByRating(feedbackData: FeedbackQuestionsResponse.FeedbackData): FeedbackQuestionsByRating {
        return FeedbackQuestionsByRating(
            uniqueRating = feedbackData.uniqueRating,
            questions = toFeedbackQuestions(feedbackData.questions)
        )
    }

    /**
     * Questions keep their order, and each question's options are converted by toFeedbackOptions.
     */
    private fun toFeedbackQuestions(
        questionList: ArrayList<FeedbackQuestionsResponse.FeedbackData.Questions>
    ): ArrayList<FeedbackQuestionsByRating.FeedbackQuestion> {
        val feedbackQuestions = arrayListOf<FeedbackQuestionsByRating.FeedbackQuestion>()
        for (question in questionList) {
            feedbackQuestions.add(FeedbackQuestionsByRating.FeedbackQuestion(
                questionId = question.questionId,
                question = question.question,
                options = toFeedbackOptions(question.options)
            ))
        }

        return feedbackQuestions
    }

    private fun toFeedbackOptions(
        optionList: ArrayList<FeedbackQuestionsResponse.FeedbackData.Questions.Options>
    ): ArrayList<FeedbackQuestionsByRating.FeedbackQuestion.Options> {
        val feedbackOptions = arrayListOf<FeedbackQuestionsByRating.FeedbackQuestion.Options>()
        for (option in optionList) {
            feedbackOptions.add(FeedbackQuestionsByRating.FeedbackQuestion.Options(
                value = option.value
            ))
        }

        return feedbackOptions
    }

    /**
     * Fetches the feedback questions for a product type and reports them keyed by rating. Without
     * a user token it returns silently. It runs in lifecycleOwner's lifecycleScope, so the request
     * is cancelled when that owner is destroyed.
     */
    @UiThread
    fun getFeedbackQuestions(boltUser: BoltUser, productType: String) {
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return

        if (coroutineJob?.isActive == true) {
            coroutineJob?.cancel()
        }
        coroutineJob = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val feedbackQuestionList = boltRepository.getFeedbackQuestions(
                    boltUser.apiToken,
                    userToken,
                    productType
                )
                val feedbackQuestions = hashMapOf<String, FeedbackQuestionsByRating>()
                for (feedback in feedbackQuestionList) {
                    // Keyed by uniqueRating; if two groups share a rating, the later one replaces
                    // the earlier. A null rating throws here, and the catch reports it as an
                    // error.
                    feedbackQuestions[feedback.uniqueRating!!] = toFeedbackQuestionsByRating(feedback)
                }
                withContext(Dispatchers.Main) {
                    FeedbackQuestionsNotifier(this@BookingManager, feedbackQuestions).runSuspend(this)
                }
            } catch (exception: Exception) {
                withContext(Dispatchers.Main) {
                    for (callback in callbacks) {
                        // Listeners get an empty message when the exception has none.
                        callback.onError(exception.message ?: "")
                    }
                }
            }
        }
    }

    /**
     * Sends the user's rating and answers for a booking. The body is built by hand with org.json,
     * so each answer's values go out as a JSON array.
     */
    @UiThread
    fun addUserFeedback(boltUser: BoltUser, feedbackRequest: AddFeedbackRequest) {
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return
        if (coroutineJob?.isActive == true) {
            coroutineJob?.cancel()
        }
        val requestBody = JSONObject().apply {
            put("userRating", feedbackRequest.userRating)
            put("responded", feedbackRequest.responded)
            put("bookingId", feedbackRequest.bookingId)
            put("productType", feedbackRequest.productType)
            put("productId", feedbackRequest.productId)
            val response = JSONArray()
            for (feedback in feedbackRequest.response) {
                response.put(JSONObject().apply {
                    put("questionId", feedback.questionId)
                    put("value", JSONArray(feedback.value))
                })
            }
            put("response", response)
        }
        // The stage string is lower-cased with the default locale and passed to the repository
        // along with the body.
        val stage = boltUser.context.getString(R.string.cf_stage).lowercase(Locale.getDefault())
        val requestBodyString: RequestBody = requestBody
            .toString().toRequestBody("application/json".toMediaTypeOrNull())
        // Also runs in lifecycleScope, so destroying lifecycleOwner cancels the submission.
        coroutineJob = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val responseMessage = boltRepository.addUserFeedback(
                    boltUser.apiToken,
                    stage,
                    userToken,
                    requestBodyString
                )

                withContext(Dispatchers.Main) {
                    FeedbackAddedNotifier(this@BookingManager, responseMessage).runSuspend()
                }
            } catch (exception: BoltException) {
                withContext(Dispatchers.Main) {
                    FeedbackErrorNotifier(this@BookingManager, exception, boltUser).runSuspend()
                }
            }
        }
    }

    /**
     * Hours times chargePerHour, never below zero; for example, 1.5 h at 10 gives 15.0.
     */
    private fun calculateHourlyCharge(
        bookingHrs: Double,
        charger: ChargersModel.ChargerData
    ): Double {
        return max(0.0, bookingHrs * charger.paymentDetails.chargePerHour)
    }

    /**
     * Energy times costPerkWh, never below zero; for example, 3 kWh at 12 gives 36.0.
     */
    private fun calculateEnergyCharge(
        energyConsumed: Double,
        charger: ChargersModel.ChargerData
    ): Double {
        return max(energyConsumed * charger.paymentDetails.costPerkWh, 0.0)
    }

    /**
     * Uses only the first offer of the active subscription. A DISCOUNT offer takes value percent
     * of the amount, capped at the amount and rounded to two decimals, so 20 % of 60 gives 12.0. A
     * CREDITS offer with a positive value covers the whole amount and records it in creditsUsed.
     * With no subscription, no offers or another offer type, the discount is 0.
     */
    private fun calculateSubscriptionDiscount(
        calculatedAmount: Float,
        chargerToBook: ChargersModel.ChargerData
    ): Float {
        var discount = 0.0f
        val offervalue = subscription?.subscriptionPolicyInternal?.offers
        if (offervalue != null && offervalue.size > 0) {
            val subscriptionOffersInternal = offervalue[0]
            if (subscriptionOffersInternal.type
                == SubscriptionOffersInternal.TYPE.DISCOUNT.toString()
            ) {
                discount = if (subscriptionOffersInternal.value > 0) {
                    val `val` = min(calculatedAmount * subscriptionOffersInternal.value * 0.01f, calculatedAmount)
                    val value = (Math.rint(`val`.toDouble() * 100) / 100).toFloat()
                    value
                } else {
                    0.0f
                }
            } else if (subscriptionOffersInternal.type
                == SubscriptionOffersInternal.TYPE.CREDITS.toString()
            ) {
                if (subscriptionOffersInternal.value > 0) {
                    // min with Float.MAX_VALUE leaves calculatedAmount unchanged, so the credit
                    // equals the full amount; for 60 this sets creditsUsed to 60.0.
                    creditsUsed = min(Float.MAX_VALUE, calculatedAmount)
                    val `val` = creditsUsed
                    val value = (Math.rint(`val`.toDouble() * 100.0) / 100.0).toFloat()
                    discount = value
                }
            }
        }
        return discount
    }

    /**
     * Takes the smaller of the percentage discount and the flat discount, using only those that
     * are positive, then caps the result at the amount and rounds it to two decimals. Example on
     * 60: 10 % and a flat 5 give min(6.0, 5.0) = 5.0; 10 % alone gives 6.0; a flat 80 is capped to
     * 60.0. No coupon, or neither value positive, gives 0.
     */
    private fun calculateCouponDiscount(calculatedamount: Float, coupon: Coupon?): Float {
        var minCouponDiscount = 0.0f
        if (coupon != null) {
            var discountPercent = Float.MAX_VALUE
            var discountAmount = Float.MAX_VALUE
            if (coupon.discountPercent > 0) {
                discountPercent = calculatedamount * coupon.discountPercent * 0.01f
            }
            if (coupon.discountAmount > 0) {
                discountAmount = coupon.discountAmount.toFloat()
            }
            // Float.MAX_VALUE marks an unset discount and is far above Int.MAX_VALUE, so this test
            // is true when at least one discount was set.
            if (discountPercent < Int.MAX_VALUE.toFloat() || discountAmount < Int.MAX_VALUE.toFloat()) {
                minCouponDiscount = min(discountPercent, discountAmount)
            }
        }
        return (Math.rint(min(minCouponDiscount, calculatedamount).toDouble() * 100) / 100).toFloat()
    }

    /**
     * Whole-number charge for the duration. kWh tariffs use chargePerHour only; HOURLY and
     * COMBINED apply baseAmount as a minimum; any other mode gives 0, as does an owner, free or
     * private charger. Math.rint rounds halves to even: 45 minutes at 30 per hour is 22.5, which
     * gives 22 for kWh, while HOURLY with baseAmount 25 gives 25.
     */
    private fun calculateChargeAmount(chargingTimeInMinutes: Int): Int {
        if (selectedCharger?.paymentDetails == null) return 0
        var chargeAmount = 0.0f

        val tariffMode = selectedCharger?.paymentDetails?.tariffMode
        if (tariffMode == BoltCharger.TARIFF_MODES.KWH.name){
            chargeAmount = (chargingTimeInMinutes / 60.0f) * selectedCharger!!.paymentDetails.chargePerHour
        }else if (tariffMode == BoltCharger.TARIFF_MODES.HOURLY.name){
            val paymentDetails = selectedCharger!!.paymentDetails
            chargeAmount = max((chargingTimeInMinutes / 60.0f) * paymentDetails.chargePerHour, paymentDetails.baseAmount)
        }else if (tariffMode == BoltCharger.TARIFF_MODES.COMBINED.name){
            val paymentDetails = selectedCharger!!.paymentDetails
            chargeAmount = max((chargingTimeInMinutes / 60.0f) * paymentDetails.chargePerHour, paymentDetails.baseAmount)
        }

        return if (isBookableCharger(selectedCharger!!)) {
            0
        } else {
            Math.rint(chargeAmount.toDouble()).toFloat().toInt()
        }

    }
    /**
     * Same rules as calculateChargeAmount, returned as a Double that Math.rint still rounds to a
     * whole number; for HOURLY and COMBINED the time part is still worked out in Float first.
     */
    private fun calculateChargeAmountDouble(chargingTimeInMinutes: Int): Double {
        if (selectedCharger?.paymentDetails == null) return 0.0
        var chargeAmount = 0.0

        val tariffMode = selectedCharger?.paymentDetails?.tariffMode
        if (tariffMode == BoltCharger.TARIFF_MODES.KWH.name){
            chargeAmount = (chargingTimeInMinutes / 60.0) * selectedCharger!!.paymentDetails.chargePerHour
        }else if (tariffMode == BoltCharger.TARIFF_MODES.HOURLY.name){
            val paymentDetails = selectedCharger!!.paymentDetails
            chargeAmount = max(
                (chargingTimeInMinutes / 60.0f).toDouble() * paymentDetails.chargePerHour,
                paymentDetails.baseAmount.toDouble()
            )
        }else if (tariffMode == BoltCharger.TARIFF_MODES.COMBINED.name){
            val paymentDetails = selectedCharger!!.paymentDetails
            chargeAmount = max(
                ((chargingTimeInMinutes / 60.0f) * paymentDetails.chargePerHour).toDouble(),
                paymentDetails.baseAmount.toDouble()
            )
        }

        return if (isBookableCharger(selectedCharger!!)) {
            0.0
        } else {
            Math.rint(chargeAmount)
        }
    }

    /**
     * Books selectedCharger with status ACTIVE after a series of checks, each of which reports
     * through onError and returns. It stops if an earlier booking is still unpaid, if there is no
     * user token, if the price is positive without a transaction id, or if the transaction id
     * differs from a stored UPI or gateway id.
     */
    @UiThread
    fun bookCharger(
        boltUser: BoltUser,
        chargerId: String,
        transactionId: String?,
        vehicleType: String,
        activity: Activity,
        vehicleModel: String,
        vehicleCompany: String
    ) {
        if (coroutineJob?.isActive == true) {
            coroutineJob?.cancel()
        }

        // A booking that exists but is not PAYMENT_COMPLETE blocks a second booking until its
        // payment completes.
        if (bookingInternal != null && !isPaymentCompleted(bookingInternal!!.paymentStatus)) {
            for (callback in callbacks) {
                callback.onError("Please pay the amount to book the charger !!")
            }
            return
        }
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null)
        if (userToken == null) {
            for (callback in callbacks) {
                callback.onError(boltUser.context.getString(R.string.no_user_login))
            }
            return
        }
        // Recomputed here rather than passed in, using the duration and coupon kept by the last
        // getPayableBookingAmount call.
        val payableAmount = getPayableBookingAmount(chargingTimeInMinutes,coupon)[0];
        // A transaction id is needed only when something is left to pay; a 100 % coupon brings the
        // price to 0, and booking then proceeds without one.
        if (transactionId == null && payableAmount > 0) {
            for (callback in callbacks) {
                callback.onError("Please pay the amount to book the charger !!")
            }
            return
        }
        var transactionDetails: TransactionDetails? = null
        var endCashFreeTransactionId: String? = null
        // A UPI result stored under this charger id is compared with the given transaction id
        // below; when it matches, its details go into the remarks.
        if (PaymentStore.transactionDetailsMap.containsKey(chargerId)) {
            transactionDetails = PaymentStore.transactionDetailsMap[chargerId] as TransactionDetails?
        }
        if (PaymentStore.cashFreeResponseMap.containsKey("transactionId")) {
            endCashFreeTransactionId = PaymentStore.cashFreeResponseMap["transactionId"] as String?
        }
        // A given transaction id must match every stored id that exists; for example, id "T2" with
        // a stored UPI id "T1" is refused.
        if (transactionId != null && ((transactionDetails != null
                    && transactionDetails.transactionId != transactionId)
                    || (endCashFreeTransactionId != null && transactionId != endCashFreeTransactionId))
        ) {
            for (callback in callbacks) {
                callback.onError(" Wrong transactionId ")
            }
            return
        }
        // A stored gateway id means the payment-success event already handled this payment and
        // confirmed the booking through updateBookingStatus, so no new booking request is sent.
        if (endCashFreeTransactionId != null) {
            return
        }
        // The first matching case sets the remarks, so an owner who also applied a coupon is
        // recorded as "Booked by owner".
        val message: String
        if (transactionDetails != null) {
            message = "direct upi payment <RD>$transactionDetails"
        } else if (isOwner(selectedCharger!!.charger.chargerId)) {
            message = "Booked by owner"
        } else if (isPublicFree(selectedCharger!!)) {
            message = "PUBLIC_FREE charger booking"
        } else if (isRestrictedFree(selectedCharger!!)) {
            message = "RESTRICTED_FREE charger booking"
        } else if (payableAmount == 0) {
            message = "FREE charge using coupon or discount"
        } else {
            message = "initiating cashFree pending payment booking"
        }
        // Booked as ACTIVE; startBooking moves on to payment if the server still reports the
        // payment as pending.
        startBooking(
            boltUser,
            BookingInternal.STATUS.ACTIVE,
            chargingTimeInMinutes,
            payableAmount,
            message,
            coupon,
            subscription,
            vehicleType,
            activity,
            vehicleModel,
            vehicleCompany
        )
    }

    /**
     * Starts or resumes payment. If the current booking is still PAYMENT_PENDING, it goes straight
     * to payment when the user has a phone and an email, or asks for them through
     * onPaymentPending. Otherwise a new booking is created with PAYMENT_PENDING status. A charger
     * with no accepted payment modes ends the call silently.
     */
    @UiThread
    fun payAmountToBook(
        boltUser: BoltUser,
        payableAmount: Int,
        vehicleType: String,
        activity: Activity,
        vehicleModel: String,
        vehicleCompany: String
    ) {
        if (selectedCharger == null) return
        if (bookingInternal != null && isPaymentPending(bookingInternal!!)) {
            if (hasContactDetails(getUserFromPrefs(boltUser.context))) {
                // The pending booking is looked up in activeBookingsMap by the id of
                // bookingInternal.
                val bookingDetail = activeBookingsMap[bookingInternal!!.id]
                choosePaymentMethodAndPay(boltUser, payableAmount, activity, bookingDetail!!)
            } else {
                for (callback in callbacks) {
                    callback.onPaymentPending(
                        "Please provide your phone number and email to initiate the payment",
                        payableAmount
                    )
                }
            }
            return
        }
        if (selectedCharger!!.paymentDetails.acceptedPaymentModes.isEmpty()) return
        startBooking(
            boltUser,
            BookingInternal.STATUS.PAYMENT_PENDING,
            chargingTimeInMinutes,
            payableAmount,
            "initiating cashFree pending payment booking",
            coupon,
            subscription,
            vehicleType,
            activity,
            vehicleModel,
            vehicleCompany
        )
    }

    /**
     * Sends the booking request and drives the payment steps from the server's reply. A completed
     * payment records the booking and reports success. A pending payment needs a phone and an
     * email, initialises payment with the type from getPaymentType, and starts payment when the
     * server reports PAYMENT_INITIALISED. Any other reply ends without a callback.
     */
    private fun startBooking(
        boltUser: BoltUser, bookingInternalStatus: BookingInternal.STATUS, durationInMinutes: Int, payableAmount: Int,
        remarks: String, coupon: Coupon?, subscription: SubscriptionInternal?, vehicleType: String,
        activity: Activity, vehicleModel: String, vehicleCompany: String
    ) {
        if (coroutineJob?.isActive == true) {
            coroutineJob?.cancel()
        }
        this.bookingStatus = bookingInternalStatus.name
        this.remarks = remarks
        this.bookingAmount = calculateChargeAmount(durationInMinutes)
        this.payableAmount = payableAmount
        // The duration is sent in hours, so 90 minutes becomes 1.5.
        val durationInHour = durationInMinutes.toDouble() / 60

        val obj = JsonObject()
        obj.addProperty("bookingDuration",durationInHour)
        obj.addProperty("vehicleType",vehicleType)
        obj.addProperty("vehicleModel",vehicleModel)
        obj.addProperty("vehicleCompany",vehicleCompany)

        // The subscription id and credits are sent only with a subscription; creditsUsed carries
        // whatever the last CREDITS calculation left.
        if (subscription != null) {
            obj.addProperty("subscriptionOfferId",subscription.id)
            obj.addProperty("creditsUsed",creditsUsed)
        }
        if (coupon != null) {
            obj.addProperty("coupon", coupon.id)
        }
        val requestBody = obj.toString().toRequestBody("application/json".toMediaTypeOrNull())
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        // The token is checked only after the body is built; without it listeners get
        // no_user_login and nothing is sent.
        val userToken = sharedPreferences.getString("user_token_key", null)
        if (userToken == null) {
            for (callback in callbacks) {
                callback.onError(boltUser.context.getString(R.string.no_user_login))
            }
            return
        }
        val stage = boltUser.context.getString(R.string.cf_stage).lowercase(Locale.getDefault())
        // A standalone IO scope, so the booking is not cancelled with lifecycleOwner, only through
        // coroutineJob.
        coroutineJob = CoroutineScope(Dispatchers.IO).launch {
            val bookingData: BookingData? = try {
                boltRepository.prepaidBooking(
                    boltUser,
                    userToken,
                    stage,
                    selectedCharger!!.charger.chargerId,
                    requestBody
                )
            } catch (exception: Exception) {
                Timber.d(exception)
                null
            }
            // A failed request is reported as a booking failure.
            if (bookingData == null) {
                withContext(Dispatchers.Main) {
                    for (callback in callbacks) {
                        callback.onError("Unable to book the charger")
                    }
                }
                return@launch
            }
            // Stored before branching, so bookCharger and payAmountToBook see the server's latest
            // payment status.
            bookingInternal = bookingData.booking
            // Only bookings whose payment is complete are added to activeBookingsMap here.
            if (isPaymentCompleted(bookingData.booking.paymentStatus)) {
                activeBookingsMap[bookingData.booking.id] = bookingData
                withContext(Dispatchers.Main) {
                    BookingSuccessNotifier(this@BookingManager, bookingData, boltUser, activity).runSuspend()
                }
                return@launch
            }

            if (!isPaymentPending(bookingData.booking)) return@launch

            // Recomputed from the stored duration and coupon rather than taken from the
            // payableAmount parameter.
            val amountToPay = getPayableBookingAmount(chargingTimeInMinutes,coupon)[0]
            // Payment needs both a phone and an email from the saved user; without them listeners
            // are asked for these details, along with the amount.
            if (!hasContactDetails(getUserFromPrefs(boltUser.context))) {
                withContext(Dispatchers.Main) {
                    PaymentPendingNotifier(this@BookingManager, amountToPay).runSuspend()
                }
                return@launch
            }
            val json = JsonObject()
            json.addProperty("paymentType", getPaymentType())
            val orderIdRequestBody = json.toString()
                .toRequestBody("application/json".toMediaTypeOrNull())
            // A failed initialisation ends the flow with an error, and bookingInternal keeps the
            // PAYMENT_PENDING booking from the first reply.
            val initialisedBookingData = try {
                boltRepository.initPayment(
                    boltUser.apiToken,
                    userToken,
                    bookingData.booking.id,
                    orderIdRequestBody
                )
            } catch (exception: Exception) {
                Timber.d(exception)
                withContext(Dispatchers.Main) {
                    notifyListenersForErrorMessage("Unable to initialise the payment")
                }
                return@launch
            }
            // The initialised booking replaces the stored one; payment starts only when the server
            // reports PAYMENT_INITIALISED.
            bookingInternal = initialisedBookingData.booking
            if (initialisedBookingData.booking.paymentStatus == BookingInternal.STATUS.PAYMENT_INITIALISED.name) {
                withContext(Dispatchers.Main) {
                    PaymentStarter(this@BookingManager, boltUser, amountToPay, activity, initialisedBookingData).runSuspend()
                }
            }
        }
    }

    /**
     * Books selectedCharger as postpaid, sending only the duration in hours and the vehicle type,
     * with no price, coupon or subscription. A successful reply is recorded as both the current
     * booking and an active booking before success is reported. It assigns coroutineJob without
     * cancelling an earlier job.
     */
    fun postPaidBooking(
        boltUser: BoltUser,
        durationInMinutes: Int,
        vehicleType: String,
        activity: Activity
    ) {
        val durationInHour = durationInMinutes.toDouble() / 60
        val obj = JsonObject()
        obj.addProperty("bookingDuration", durationInHour)
        obj.addProperty("vehicleType", vehicleType)
        val requestBody = obj.toString().toRequestBody("application/json".toMediaTypeOrNull())
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null)
        if (userToken == null) {
            for (callback in callbacks) {
                callback.onError(boltUser.context.getString(R.string.no_user_login))
            }
            return
        }
        val stage = boltUser.context.getString(R.string.cf_stage).lowercase(Locale.getDefault())
        coroutineJob = CoroutineScope(Dispatchers.IO).launch {
            val bookingData: BookingData? = try {
                boltRepository.postpaidBooking(
                    boltUser,
                    userToken,
                    stage,
                    selectedCharger!!.charger.chargerId,
                    requestBody
                )
            } catch (exception: Exception) {
                Timber.d(exception)
                null
            }
            if (bookingData != null) {
                bookingInternal = bookingData.booking
                activeBookingsMap[bookingData.booking.id] = bookingData
                withContext(Dispatchers.Main) {
                    BookingSuccessNotifier(this@BookingManager, bookingData, boltUser, activity).runSuspend()
                }
            } else {
                withContext(Dispatchers.Main) {
                    for (callback in callbacks) {
                        callback.onError("Unable to book the charger")
                    }
                }
            }
        }
    }

    /**
     * Cancels the booking held in bookingInternal, reading its id inside the coroutine. Listeners
     * are called from the IO dispatcher here, not from the main thread.
     */
    @UiThread
    fun cancelBooking(boltUser: BoltUser) {
        if (coroutineJob?.isActive == true) {
            coroutineJob?.cancel()
        }
        if (bookingInternal == null) return
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return
        coroutineJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                val bookingData = boltRepository.cancelBooking(
                    bookingInternal!!.id,
                    boltUser.apiToken,
                    userToken
                )
                for (callback in callbacks) {
                    callback.onBookingCanceled(bookingData.booking.id)
                }
            } catch (exception: Exception) {
                Timber.e(exception)
                for (callback in callbacks) {
                    callback.onError("Failed to cancel booking")
                }
            }
        }
    }

    /**
     * Reacts to EventBus messages by their status text. With the default posting mode, it runs on
     * the thread that posted the event.
     */
    @Subscribe
    fun onEventBusMessage(event: EventMessage) {
        Timber.d("onEventBusMessage ${event.status}")
        // A failed payment is reported through onPaymentPending with the last amount passed to
        // startBooking.
        if (event.status == "Transaction failed") {
            for (callback in callbacks) {
                callback.onPaymentPending(
                    boltUser!!.context.getString(R.string.payment_failed),
                    payableAmount
                )
            }
        } else if (event.status == "Transaction successful"
            || event.status == "PayFromWalletPrePaidSuccessful"
        ) {
            // While this id is stored, bookCharger returns early at the transaction-id checks;
            // ConfirmBookingHandler removes it once the server confirms this booking as paid.
            PaymentStore.cashFreeResponseMap["transactionId"] = event.message
            // Confirms the current booking as ACTIVE, with remarks that carry the event message
            // and the amount paid. Both boltUser and bookingInternal must be set by then.
            updateBookingStatus(
                boltUser!!,
                bookingInternal!!.id,
                BookingInternal.STATUS.ACTIVE.name,
                "cashfree payment success <RD> + " + event.message + " + <RD> amountPaid= " + payableAmount + " "
            )
        } else if (event.status == "Booking Ended Successfully") {
            // booking has ended
            val booking =
                Gson().fromJson<BookingData>(event.message, BookingData::class.java)
            // The event message is parsed with Gson as BookingData and passed on to listeners as a
            // Booking.
            for (callback in callbacks) {
                callback.onBookingEnded(bookingNetworkMapper(booking))
            }
        } else if (event.status == "PayFromWalletPostPaidSuccessful") {
            if (boltUser == null) return
            if (selectedCharger == null) return
            endBookingWithAmount(event.amount, event.bookingId!!)
        } else if (event.status == "Refresh Chargers") {
            // refresh chargers message
            for (callback in callbacks) {
                callback.onRefreshChargers(event.message)
            }
        }
    }

    /**
     * The payment type sent when initialising payment: CUSTOM for two specific app packages,
     * otherwise WALLET for kWh tariffs and a third fixed value for every other mode.
     */
    private fun getPaymentType(): String {
        return if (isCustomPaymentApp(boltUser!!)) {
            "CUSTOM"
        } else {
            if (selectedCharger?.paymentDetails?.tariffMode == BoltCharger.TARIFF_MODES.KWH.name) {
                "WALLET"
            } else {
                "CASH_FREE_OLD"
            }
        }
    }

    /**
     * Compares the running app's package name against two fixed values.
     */
    private fun isCustomPaymentApp(boltUser: BoltUser): Boolean {
        return boltUser.context.packageName == "com.zyppdelivery" || boltUser.context.packageName == "in.zypp.pawr"
    }

    /**
     * Sends the new status to confirmPayment for the booking, after cancelling any running job. A
     * reply goes to ConfirmBookingHandler on the main thread; a failure produces "Failed to
     * confirm payment".
     */
    @UiThread
    private fun updateBookingStatus(
        boltUser: BoltUser,
        bookingId: String,
        status: String,
        remarks: String
    ) {
        if (coroutineJob?.isActive == true) {
            coroutineJob?.cancel()
        }
        val json = JsonObject()
        json.addProperty("status", status)
        val requestBody = json.toString().toRequestBody("application/json".toMediaTypeOrNull())
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return

        coroutineJob = CoroutineScope(Dispatchers.IO).launch {
            val bookingData: BookingData? = try {
                boltRepository.confirmPayment(bookingId, boltUser.apiToken, userToken, requestBody)
            } catch (exception: Exception) {
                Timber.e(exception)
                null
            }
            withContext(Dispatchers.Main) {
                if (bookingData != null) {
                    ConfirmBookingHandler(bookingData, this@BookingManager, boltUser).runSuspend()
                } else {
                    notifyListenersForErrorMessage("Failed to confirm payment")
                }
            }
        }
    }

    /**
     * Forgets the current booking and charger; it is called after a booking screen opens.
     */
    private fun clearSelection() {
        bookingInternal = null
        selectedCharger = null
    }

    /**
     * Fetches one charger and reports it as a BoltCharger. It runs in lifecycleScope and reports
     * the exception's own message when there is one. Unlike loadCharger, it does not change
     * selectedCharger.
     */
    @UiThread
    fun getChargerDetails(chargerId: String, boltUser: BoltUser) {
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null)
        if (userToken == null) {
            notifyListenersForErrorMessage(boltUser.context.getString(R.string.no_user_login))
            return
        }
        if (coroutineJob?.isActive == true) {
            coroutineJob?.cancel()
        }
        coroutineJob = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val chargerData = boltRepository.getChargerById(boltUser, userToken, chargerId)
                val boltCharger = toBoltCharger(chargerData)
                withContext(Dispatchers.Main) {
                    ChargerByIdNotifier(this@BookingManager, boltCharger).invokeWithScope(this)
                }
            } catch (exception: Exception) {
                withContext(Dispatchers.Main) {
                    for (callback in callbacks) {
                        callback.onError(exception.message ?: "Unable to get charger details")
                    }
                }
            }
        }
    }

    /**
     * Reports the bookings that are TERMINATED, ENDED or CANCELLED. It does not use coroutineJob,
     * so other calls never cancel it, and a missing token makes it return silently.
     */
    @UiThread
    fun getPreviousBookings(boltUser: BoltUser) {
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null)
        if (userToken == null) return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val bookingList = boltRepository.getUserBookings(boltUser.apiToken, userToken)

                val processedBookings = arrayListOf<Booking>()
                for (booking in bookingList) {
                    if (isBookingFinished(booking.booking.bookingStatus)) {
                        processedBookings.add(bookingNetworkMapper(booking))
                    }
                }
                withContext(Dispatchers.Main) {
                    BookingsAvailableNotifier(this@BookingManager, processedBookings).runSuspend(this)
                }
            } catch (exception: BoltException) {
                Timber.d(exception)
                withContext(Dispatchers.Main) {
                    notifyListenersForErrorMessage(exception.message ?: "Unable to get previous bookings")
                }
            }
        }
    }

    /**
     * Reports active bookings (BOOKED, CHARGING or STOPPED) and persists them for offline use.
     */
    @UiThread
    fun getActiveBooking(boltUser: BoltUser) {
        if (coroutineJob?.isActive == true) {
            coroutineJob?.cancel()
        }
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return
        coroutineJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                val bookingsList = boltRepository.getUserBookings(boltUser.apiToken, userToken)
                val activeClone: ArrayList<Booking> = arrayListOf()
                for (bookingData in bookingsList) {
                    if (isBookingActive(bookingData.booking.bookingStatus)) {
                        activeBookingsMap[bookingData.booking.id] = bookingData
                        // Bookings with a recorded end event stay in the map and in the saved copy
                        // but are left out of the report.
                        if (hasEndEvent(boltUser.context, bookingData.booking.id)) {
                            continue
                        }
                        activeClone.add(bookingNetworkMapper(bookingData))
                    }
                }
                // The whole map is saved, including entries added by earlier calls and by bookings
                // made in this session.
                saveActiveBookings(boltUser.context, activeBookingsMap)
                withContext(Dispatchers.Main) {
                    ActiveBookingNotifier(this@BookingManager, activeClone).invokeWithScope(this)
                }
            } catch (exception: BoltException) {
                withContext(Dispatchers.Main) {
                    ActiveBookingErrorNotifier(this@BookingManager).invokeWithScope(this)
                }
            }
        }
    }

    private fun isBookingFinished(bookingStatus: String): Boolean {
        return bookingStatus == BookingInternal.STATUS.TERMINATED.name ||
                bookingStatus == BookingInternal.STATUS.ENDED.name ||
                bookingStatus == BookingInternal.STATUS.CANCELLED.name
    }

    /**
     * The CHARGING and STOPPED names come from the charger status enum but are compared with the
     * booking status.
     */
    private fun isBookingActive(bookingStatus: String): Boolean {
        return bookingStatus == BookingInternal.STATUS.BOOKED.name ||
                bookingStatus == ChargersModel.ChargerData.Charger.STATUS.CHARGING.name ||
                bookingStatus == ChargersModel.ChargerData.Charger.STATUS.STOPPED.name
    }

    internal fun isPaymentCompleted(paymentStatus: String): Boolean {
        return paymentStatus == BookingInternal.STATUS.PAYMENT_COMPLETE.name
    }

    /**
     * End-event ids come from the repository's local storage, not from the server.
     */
    private fun hasEndEvent(context: Context, bookingId: String): Boolean {
        return getEndEventBookingIds(context).contains(bookingId)
    }

    private fun saveActiveBookings(context: Context, bookings: HashMap<String, BookingData>) {
        boltRepository.saveActiveBookingDataMap(context, bookings)
    }

    private fun getActiveBookings(context: Context): HashMap<String, BookingData> {
        return boltRepository.getActiveBookingDataMap(context) ?: hashMapOf()
    }

    private fun getEndEventBookingIds(context: Context): List<String> {
        return boltRepository.getEndEventBookingIds(context)
    }

    /**
     * Reports the available coupons; a BoltException is reported to listeners with an empty
     * message.
     */
    @UiThread
    fun getAvailableCoupons(boltUser: BoltUser) {
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val availableCoupons = mainRepository.getCoupons(boltUser.apiToken, userToken)
                withContext(Dispatchers.Main) {
                    CouponsNotifier(this@BookingManager, availableCoupons).invokeWithScope(this)
                }
            } catch (exception: BoltException) {
                withContext(Dispatchers.Main) {
                    for (callback in callbacks) {
                        callback.onError("")
                    }
                }
                Timber.d(exception)
            }
        }
    }

    /**
     * Starts the booking screen: ChargerControlActivity in one specific package and the splash
     * activity in any other. The booking goes as Gson JSON together with the API token.
     * clearSelection runs afterwards, so selectedCharger and bookingInternal are null once the
     * screen has started.
     */
    internal fun openBookingScreen(bookingData: BookingData, apiToken: String, context: Context) {
        val intent: Intent = if (context.packageName == "com.revos.bolt.android") {
            Intent(context, ChargerControlActivity::class.java)
        } else {
            Intent(context, BoltSplashScreenActivity::class.java)
        }
        intent.putExtras(
            bundleOf(
                "bookingObjectArgKey" to Gson().toJson(bookingData),
                "apiToken" to apiToken
            )
        )
        context.startActivity(intent)
        clearSelection()
    }

    /**
     * True only inside one fixed package; boltUser must be set.
     */
    private fun isHostApp(): Boolean {
        val context: Context = boltUser?.context!!
        return context.packageName.equals("com.otopark.Otopark.oto.park.my.car.vehicle.find.parking.lot.space.host.user")
    }

    /**
     * Opens a booking from activeBookingsMap; unknown ids are ignored. A prepaid booking whose
     * payment is initialised becomes the current charger and booking and goes back to payment. Any
     * other booking opens the booking screen.
     */
    @UiThread
    fun openActiveBooking(boltUser: BoltUser, bookingId: String, activity: Activity) {
        if (activeBookingsMap.isEmpty() || !activeBookingsMap.containsKey(bookingId)) return
        val bookingData = activeBookingsMap[bookingId] ?: return
        if (isInstantPrepaid(bookingData) && isPaymentInitialised(bookingData.booking)) {
            selectedCharger = bookingData.chargerDetails
            bookingInternal = bookingData.booking
            this.boltUser = boltUser
            if (hasContactDetails(getUserFromPrefs(boltUser.context))) {
                choosePaymentMethodAndPay(boltUser, bookingData.booking.amount.toInt(), activity, bookingData)
            } else {
                for (callback in callbacks) {
                    callback.onPaymentPending(
                        "Please provide your phone number and email to initiate the payment",
                        bookingData.booking.amount.toInt()
                    )
                }
            }
            return
        }
        openBookingScreen(bookingData, boltUser.apiToken, boltUser.context)
    }

    /**
     * Opens the booking screen from the copy saved by getActiveBooking, so no network request is
     * made; unknown ids are ignored.
     */
    @UiThread
    fun openActiveBookingOffline(boltUser: BoltUser, bookingId: String) {
        val activeBookings = getActiveBookings(boltUser.context)
        if (activeBookings.isEmpty()) {
            return
        }
        if (activeBookings[bookingId] == null) {
            return
        }
        val bookingObject = activeBookings[bookingId]
        openBookingScreen(bookingObject!!, boltUser.apiToken, boltUser.context)

    }

    private fun isPaymentPending(bookingInternal: BookingInternal): Boolean {
        return bookingInternal.paymentStatus == BookingInternal.STATUS.PAYMENT_PENDING.name
    }

    /**
     * Booking type and payment status checks compare plain strings against enum names.
     */
    private fun isInstantPostpaid(bookingData: BookingData): Boolean {
        return bookingData.booking.bookingType == BookingInternal.BOOKING_TYPE.INSTANT_POSTPAID.name
    }

    private fun isInstantPrepaid(bookingData: BookingData): Boolean {
        return bookingData.booking.bookingType == BookingInternal.BOOKING_TYPE.INSTANT_PREPAID.name
    }

    private fun isPaymentInitialised(bookingInternal: BookingInternal): Boolean {
        return bookingInternal.paymentStatus == BookingInternal.STATUS.PAYMENT_INITIALISED.name
    }

    /**
     * Settles an unpaid postpaid booking, handling only ids found in myBookingsMap. A
     * PAYMENT_PENDING booking is first sent to confirmPayment with no body, and the reply is used;
     * if that call fails, the cached data is used instead. ChoosePaymentTypeActivity then opens
     * with the booking. The token is asserted with !!, so this needs a logged-in user.
     */
    fun payForLastPostpaidBooking(
        boltUser: BoltUser,
        booking: Booking
    ) {
        if (!myBookingsMap.containsKey(booking.id)) return
        var bookingData = myBookingsMap[booking.id]!!
        if (isPaymentPending(bookingData.booking)) {
            val userToken = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
                .getString("user_token_key", null)!!
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    bookingData = boltRepository.confirmPayment(bookingData.booking.id, boltUser.apiToken, userToken, null)
                } catch (exception: Exception) {
                    Timber.d(exception)
                }
                val confirmedBookingData = bookingData
                withContext(Dispatchers.Main) {
                    openChoosePaymentType(boltUser, confirmedBookingData)
                }
            }
            return
        }
        openChoosePaymentType(boltUser, bookingData)
    }

    /**
     * Starts ChoosePaymentTypeActivity with the user id, the API token, the booking as JSON, the
     * energy consumed, and prepaidBooking set to false.
     */
    private fun openChoosePaymentType(boltUser: BoltUser, bookingData: BookingData) {
        val intent: Intent = Intent(
            boltUser.context,
            ChoosePaymentTypeActivity::class.java
        ).apply {
            putExtras(
                bundleOf(
                    "userId" to boltUser.userId,
                    "appToken" to boltUser.apiToken,
                    "prepaidBooking" to false,
                    "bookingObjectArgKey" to Gson().toJson(bookingData),
                    "KeyEnergyConsumed" to bookingData.booking.energyConsumed.toDouble()
                )
            )
        }
        boltUser.context.startActivity(intent)
    }

    /**
     * True when the user owns the charger or its usage type is PUBLIC_FREE, RESTRICTED_FREE or
     * PRIVATE; each price calculation above returns zero in that case.
     */
    private fun isBookableCharger(chargerToBook: ChargersModel.ChargerData): Boolean {
        return isOwner(chargerToBook.charger.chargerId) || isPublicFree(chargerToBook) ||
                isRestrictedFree(chargerToBook) || isPrivateCharger(chargerToBook)
    }

    /**
     * Uses the tariff enum from ChargersModel, while the pricing code compares with the one from
     * BoltCharger.
     */
    private fun isKwhTariff(charger: ChargersModel.ChargerData): Boolean {
        return charger.paymentDetails.tariffMode == ChargersModel.ChargerData.PaymentDetails.TARIFF_MODES.KWH.name
    }

    /**
     * False whenever the owned set is empty, such as before loadCharger has rebuilt it.
     */
    fun isOwner(chargerId: String): Boolean {
        return (ownedChargerIds.isNotEmpty() && ownedChargerIds.contains(chargerId))
    }

    /**
     * Prices a finished session from measured energy and hours on a given charger, returning the
     * payable amount, charge, coupon discount and subscription discount. Unlike the duration-based
     * overload, it applies no base amount and stores nothing. Example: 3 kWh at 12 plus 1.5 h at
     * 10 gives 51.0; a 10 % coupon gives 5.1, truncated to 5, so the payable amount is 46.
     */
    fun getPayableBookingAmount(
        energyConsumed: Double,
        bookingHrs: Double,
        appliedCoupon: Coupon?,
        charger: ChargersModel.ChargerData
    ): IntArray {
        val amounts = IntArray(4)
        if (isBookableCharger(charger)) {
            return amounts
        }
        val chargeAmount = calculateEnergyCharge(energyConsumed, charger) + calculateHourlyCharge(bookingHrs, charger)
        val chargeAmountFloat = chargeAmount.toFloat()
        val couponDiscountInt = calculateCouponDiscount(chargeAmountFloat, appliedCoupon).toInt()
        val subDiscountInt = calculateSubscriptionDiscount(chargeAmountFloat, charger).toInt()
        val payableAmount = max(0, Math.rint(chargeAmount - couponDiscountInt - subDiscountInt).toInt())
        // The charge uses roundToInt, which rounds halves up, while the payable amount uses
        // Math.rint, which rounds halves to even. With no discounts, 50.5 gives a charge of 51 and
        // a payable amount of 50.
        return intArrayOf(payableAmount, chargeAmount.roundToInt(), couponDiscountInt, subDiscountInt)
    }

    /**
     * Each usage check requires a non-empty usage type equal to the enum name.
     */
    private fun isPublicFree(chargerToBook: ChargersModel.ChargerData): Boolean {
        return chargerToBook.charger.usageType.isNotEmpty() && chargerToBook.charger.usageType == ChargersModel.ChargerData.Charger.USAGE.PUBLIC_FREE.name
    }

    private fun isRestrictedFree(chargerToBook: ChargersModel.ChargerData): Boolean {
        return chargerToBook.charger.usageType.isNotEmpty() && chargerToBook.charger.usageType == ChargersModel.ChargerData.Charger.USAGE.RESTRICTED_FREE.name
    }

    private fun isPrivateCharger(chargerToBook: ChargersModel.ChargerData): Boolean {
        return chargerToBook.charger.usageType.isNotEmpty() && chargerToBook.charger.usageType == ChargersModel.ChargerData.Charger.USAGE.PRIVATE.name
    }

    /**
     * Stops the scan when the timeout fires; the unable_to_locate_charger error is sent only if no
     * matching charger was seen.
     */
    private fun onScanTimeout(boltUser: BoltUser) {
        bleDiscoveryService?.stopScan()
        if (!chargerFound) {
            notifyListenersForErrorMessage(boltUser.context.getString(R.string.unable_to_locate_charger))
        }
    }

    /**
     * Pass-through to the repository's offline storage of the active booking list, as are the next
     * two methods.
     */
    fun saveActiveBookingList(context: Context, bookings: List<Booking>) {
        boltRepository.saveActiveBookingList(context, bookings)
    }

    fun clearActiveBookingList(context: Context) {
        boltRepository.clearActiveBookingList(context)
    }

    fun getActiveBookingsOffline(context: Context): List<Booking>? {
        return boltRepository.getActiveBookingsOffline(context)
    }

    /**
     * Fetches the logged samples for a booking and reports them; a BoltException goes to
     * BookingLogsErrorNotifier.
     */
    @UiThread
    fun getBookingsLogs(boltUser: BoltUser, bookingId: String) {
        if (coroutineJob?.isActive == true) {
            coroutineJob?.cancel()
        }
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return
        coroutineJob = CoroutineScope(Dispatchers.IO).launch {
                try {
                    val bookingLogs = boltRepository.getBookingLogs(
                        boltUser.apiToken,
                        userToken,
                        bookingId
                    )
                    val bookingLogsList = arrayListOf<BookingLog>()
                    for (bookingLog in bookingLogs) {
                        bookingLogsList.add(toBookingLog(bookingLog))
                    }
                    withContext(Dispatchers.Main) {
                        BookingLogsNotifier(this@BookingManager, bookingLogsList).invokeWithScope(this)
                    }
                } catch (exception: BoltException) {
                    exception.printStackTrace()
                    withContext(Dispatchers.Main) {
                        BookingLogsErrorNotifier(this@BookingManager).invokeWithScope(this)
                    }
                }
            }
    }

    /**
     * Checks whether the booking has ended
     * @param booking is the booking object
     */
    private fun isBookingEnded(booking: BookingInternal): Boolean {
        return booking.bookingStatus == BookingInternal.STATUS.ENDED.name
    }

    /**
     * Confirms the payment of the booking and, once it is complete, ends the booking with the given amount
     */
    private fun endBookingWithAmount(bookingAmount: Int, bookingId: String) {
        // Runs in its own IO scope, so cancelling coroutineJob does not stop it. It needs
        // boltUser, a token and the booking in myBookingsMap; any failure, including a missing
        // entry, is reported as "Unable to end the booking".
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if(boltUser == null)return@launch
                val userToken = boltUser!!.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
                    .getString("user_token_key", null) ?: return@launch
                var bookingData = myBookingsMap[bookingId]!!
                bookingData = boltRepository.confirmPayment(
                    bookingData.booking.id,
                    boltUser!!.apiToken,
                    userToken,
                    null
                )
                // The booking is ended only after the server reports the payment as complete;
                // otherwise the status is logged and nothing is reported.
                if (!isPaymentCompleted(bookingData.booking.paymentStatus)) {
                    Timber.e(bookingData.booking.paymentStatus)
                    return@launch
                }
                // The end request carries the energy consumed from the confirmed booking and the
                // amount from the event.
                val obj = JsonObject()
                obj.addProperty("energyConsumed",bookingData.booking.energyConsumed)
                obj.addProperty("amount",bookingAmount)

                val requestBody = obj.toString().toRequestBody("application/json".toMediaTypeOrNull())
                bookingData = boltRepository.endBooking(
                    bookingData.booking.id,
                    boltUser!!.apiToken,
                    userToken,
                    requestBody
                )
                // Listeners hear about the end only when the reply's status is ENDED.
                if (!isBookingEnded(bookingData.booking)) return@launch
                val endedBookingData = bookingData
                withContext(Dispatchers.Main) {
                    for (callback in callbacks) {
                        callback.onBookingEnded(bookingNetworkMapper(endedBookingData))
                    }
                }
            } catch (exception: Exception) {
                withContext(Dispatchers.Main) {
                    Timber.e(exception)
                    notifyListenersForErrorMessage("Unable to end the booking")
                }
            }
        }
    }

    /**
     * True only when a saved user has both a non-empty phone and a non-empty email.
     */
    private fun hasContactDetails(user: User?): Boolean {
        return user != null && !user.phone.isNullOrEmpty() && !user.email.isNullOrEmpty()
    }

    /**
     * Runs only if the garbage collector finalizes this object. It cancels the job, the scan
     * timeout and the scanner, then unregisters from EventBus.
     */
    protected fun finalize() {
        if (coroutineJob?.isActive == true) {
            coroutineJob?.cancel()
        }
        handler?.removeCallbacksAndMessages(null)
        bleDiscoveryService?.stopScan()
        bleDiscoveryService?.cleanUp()
        cleanUp()
        Timber.d("finalize")
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }
}
