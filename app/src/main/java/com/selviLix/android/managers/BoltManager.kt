/*
 * Connects a lifecycle owner to charger work of two kinds: repository calls for chargers,
 * earnings, bookings, subscriptions, payment accounts, KYC, keys and sharing, and a Bluetooth flow
 * that finds a charger, authenticates and then either syncs booking energy or installs new
 * firmware. Most public calls read the user token from the "userPrefs" preferences, cancel the
 * coroutine held in the shared job field, run the request on Dispatchers.IO and report the outcome
 * to Callback or OtaCallback on the main thread. updateCharger and syncBookingData load
 * chargerData, whose MAC and key onScanResult uses once startBleDiscovery has begun a scan.
 * onAuthenticationSuccessful then picks the OTA path when otaCallback is set and the sync path
 * otherwise, while a 30-second timer reports failure if no device matched. Storage permission for
 * the firmware file comes back as an EventBus message, and onDestroy cancels the job, stops
 * Bluetooth work and unregisters.
 */
package com.selviLix.android.managers

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.annotation.UiThread
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.selviLix.android.BoltUser
import com.selviLix.android.R
import com.selviLix.android.api.REVOSService
import com.selviLix.android.api.v3.data.BoltCharger
import com.selviLix.android.api.v3.data.BoltChargersOnMap
import com.selviLix.android.api.v3.data.ChargersModel
import com.selviLix.android.api.v3.data.ChargersModel.ChargerData.Charger.STATUS.BOOKED
import com.selviLix.android.api.v3.data.ChargersModel.ChargerData.Charger.STATUS.CHARGING
import com.selviLix.android.api.v3.data.ChargersModel.ChargerData.Charger.STATUS.STOPPED
import com.selviLix.android.api.v3.data.ChargersOnMapModel
import com.selviLix.android.api.v3.data.KycData
import com.selviLix.android.api.v3.data.NearestChargersListModel
import com.selviLix.android.api.v3.data.NearestChargersListOnMap
import com.selviLix.android.api.v3.data.ShareChargerResponse
import com.selviLix.android.api.v3.data.SharingUser
import com.selviLix.android.ble.BleDiscoveryService
import com.selviLix.android.ble.BoltBleManager
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.ble.callback.OtaStatusListener
import com.selviLix.android.data.AdditionalInfo
import com.selviLix.android.data.BankDetailsInternal
import com.selviLix.android.data.BankInfo
import com.selviLix.android.data.ChargerBooking
import com.selviLix.android.data.ContactInfo
import com.selviLix.android.data.ContactInfoInternal
import com.selviLix.android.data.Earning
import com.selviLix.android.data.EarningInternal
import com.selviLix.android.data.PaymentAccount
import com.selviLix.android.data.PaymentAccountInternal
import com.selviLix.android.data.Subscription
import com.selviLix.android.data.SubscriptionInternal
import com.selviLix.android.data.SubscriptionOffers
import com.selviLix.android.data.SubscriptionOffersInternal
import com.selviLix.android.data.SubscriptionPeriod
import com.selviLix.android.data.SubscriptionPolicy
import com.selviLix.android.data.SubscriptionPolicyInternal
import com.selviLix.android.eventbus.EventMessage
import com.selviLix.android.exception.BoltException
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.repository.MainRepository
import com.selviLix.android.ui.activities.StorageRuntimePermissionActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.nordicsemi.android.support.v18.scanner.ScanResult
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Acts as its own scan callback and BLE manager callback, so the discovery service and
 * BoltBleManager it creates report straight back into onScanResult and the authentication methods
 * below.
 */
class BoltManager(private val lifecycleOwner: LifecycleOwner) : LifecycleObserver,
    BoltScanCallback,
    BleManagerCallback {
    /**
     * Single slot for the latest background request. Most calls cancel whatever is still active
     * here before storing their new job, so only one such request runs at a time. A slow earlier
     * call is dropped once a newer one starts.
     */
    private var job: Job? = null
    private var revosService: REVOSService
    private val mainRepository: MainRepository
    private val repository: BoltRepositoryV3
    internal var callback: Callback? = null
    /**
     * Reset to false when a scan starts and set to true by onScanResult on a MAC match.
     * onScanTimeout reads it to decide whether to report that the charger could not be located.
     */
    private var bleDeviceMatched = false
    private var bleDiscoveryService: BleDiscoveryService? = null
    private var handler: Handler? = null
    /**
     * Scan timeout in milliseconds: 30000 gives 30 seconds between starting discovery and
     * onScanTimeout.
     */
    private val delayMillis: Long = 30000
    /**
     * Replaced on every startBleDiscovery call. The sync, OTA and disconnect paths all read it,
     * and the OTA path dereferences it with !!, so it must be set before an OTA download starts.
     */
    internal var bleManager : BoltBleManager? = null
    /**
     * Filled by updateCharger and syncBookingData from the sync response. onScanResult takes the
     * MAC and key from it, and the OTA download and status update take expectedFirmware from it.
     */
    private var chargerData: ChargersModel.ChargerData? = null
    /**
     * Stored by searchCharger, updateCharger, syncBookingData and the KYC submit and update calls.
     * updateBooking, the EventBus handler and the authentication callback need it and return early
     * or throw when it is still null.
     */
    private var boltUser: BoltUser? = null
    private val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * Compared against the result of checkSelfPermission; 0 is the value of
     * PackageManager.PERMISSION_GRANTED.
     */
    private var permissionGranted = 0
    /**
     * Path of the downloaded firmware image, kept so deleteOtaFile can remove it after the update.
     */
    private var otaFile: File? = null
    /**
     * Charger looked up by fetchCharger. onScanResult compares its MAC with each scanned device to
     * raise onChargerFound, separately from the connect check on chargerData.
     */
    private var chargerToFind: ChargersModel.ChargerData? = null
    /**
     * When set, a successful authentication takes the firmware-update path instead of the sync
     * path, and OTA progress and failures are reported here.
     */
    internal var otaCallback: OtaCallback? = null

    /**
     * Builds the service and both repositories, then subscribes to EventBus and the owner's
     * lifecycle. Property initializers declared below this block run after it, in declaration
     * order.
     */
    init {
        revosService = REVOSService.create()
        mainRepository = MainRepository(revosService)
        repository = BoltRepositoryV3()
        // EventBus throws if the same subscriber is registered twice, so registration is skipped
        // when this instance is already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // Registers for lifecycle events so that onDestroy, marked ON_DESTROY, runs when the owner
        // is destroyed.
        lifecycleOwner.lifecycle.addObserver(this)
    }

    /**
     * Forwards discovery-service errors to the general callback unchanged.
     */
    private var bleDiscoveryServiceCallback = object : BleDiscoveryService.Callback {
        override fun onError(message: String) {
            callback?.onError(message)
        }
    }

    /**
     * Catches uncaught failures from the sync coroutines. A throwable with no message is reported
     * as the text "null", because toString on a null String? gives that.
     */
    private var exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        callback?.onError(throwable.message.toString())
    }

    /**
     * Bridges OTA events from BoltBleManager to otaCallback. Progress values are passed through as
     * the Float the manager reports.
     */
    private val otaListener = object : OtaStatusListener {
        override fun onOtaStarted() {
            otaCallback?.onOtaUpdateStarted()
        }

        override fun onOtaProgress(percentage: Float) {
            otaCallback?.onOtaUpdateInProgress(percentage)
        }

        // A failed update is reported through onOtaUpdateFailed; a successful one reports status
        // through updateOtaStatus. With no user set, completion is dropped silently.
        override fun onOtaComplete(success: Boolean) {
            if (!success) {
                otaCallback?.onOtaUpdateFailed("Ota Failed")
                return
            }
            if (boltUser == null) return
            updateOtaStatus(boltUser!!)
        }

        // A null error message is replaced with the same "Ota Failed" text used for an
        // unsuccessful completion.
        override fun onOtaError(errorMessage: String?) {
            otaCallback?.onOtaUpdateFailed(errorMessage ?: "Ota Failed")
        }
    }

    /**
     * Returns true only for the four charger IDs listed and false for every other value, including
     * an empty string.
     */
    internal fun isRestrictedCharger(chargerId: String): Boolean = when (chargerId) {
        "BOLT_003792",
        "BOLT_004102",
        "BOLT_004187",
        "BOLT_004918" -> true

        else -> false
    }

    /**
     * Keeps only what a map marker needs: the charger's ID, status, usage type and health plus the
     * station's latitude and longitude. All other fields of the source are dropped.
     */
    internal fun mapToChargersOnMap(chargerData: ChargersOnMapModel.ChargerData) = BoltChargersOnMap(
        charger = BoltChargersOnMap.Charger(
            chargerId = chargerData.charger.chargerId,
            chargerStatus = chargerData.charger.chargerStatus,
            usageType = chargerData.charger.usageType,
            health = chargerData.charger.health
        ), station = BoltChargersOnMap.Station(
            location = BoltChargersOnMap.Station.Location(
                latitude = chargerData.station.location.latitude,
                longitude = chargerData.station.location.longitude,
            )
        )
    )

    /**
     * Copies the network model into the public BoltCharger one section at a time, so a field added
     * to either model must be added here too.
     */
    internal fun mapToCharger(chargerData: ChargersModel.ChargerData): BoltCharger {
        // Arguments are positional, so their order must follow the BoltCharger.Charger constructor
        // exactly. Sharings are converted last through mapChargerSharings.
        val charger = BoltCharger.Charger(
            chargerData.charger.chargerId,
            chargerData.charger.chargerName,
            chargerData.charger.chargerStatus,
            chargerData.charger.restrictedFlag,
            chargerData.charger.kycStatus,
            chargerData.charger.modelId,
            chargerData.charger.lastPing,
            chargerData.charger.usageType,
            chargerData.charger.vehicleType,
            chargerData.charger.isRupeeCharger,
            chargerData.charger.isInitialised,
            chargerData.charger.availableAfter,
            chargerData.charger.images,
            chargerData.charger.health,
            mapChargerSharings(chargerData.charger.sharings)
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

        // Days keep their order through toAvilailableDays; timeZone and twentyFourSeven are copied
        // as they are.
        val availability = BoltCharger.Availability(
            days = chargerData.availability.days.toAvilailableDays(),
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

        // The sharing, OTA and power settings in this section are what onScanResult and the OTA
        // path later read from chargerData, not from this mapped copy.
        val specification = BoltCharger.Specification(
            bleMac = chargerData.specification.bleMac,
            bleName = chargerData.specification.bleName,
            firmware = chargerData.specification.firmware,
            key = chargerData.specification.key,
            expectedFirmware = chargerData.specification.expectedFirmware,
            otaStatus = chargerData.specification.otaStatus,
            powerOutput = chargerData.specification.powerOutput,
            autoCutOff = chargerData.specification.autoCutOff,
        )

        // Positional like the Charger section, so the order must follow the BoltCharger.Station
        // constructor.
        val station = BoltCharger.Station(
            chargerData.station.address,
            chargerData.station.city,
            chargerData.station.district,
            BoltCharger.Station.Location(
                chargerData.station.location.latitude,
                chargerData.station.location.longitude
            ),
            chargerData.station.postalCode,
            chargerData.station.state,
            chargerData.station.stationId,
            chargerData.station.country,
            chargerData.station.stationName,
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
            station = station,
        )
    }

    /**
     * This mapping carries fewer fields than mapToCharger: no ownerCostPerkWh, powerOutput,
     * autoCutOff or sharings are set on the result.
     */
    internal fun toNearestChargersListOnMap(chargerData: NearestChargersListModel.ChargersListData) =
        NearestChargersListOnMap(
            charger = NearestChargersListOnMap.Charger(
                chargerData.charger.chargerId,
                chargerData.charger.chargerName,
                chargerData.charger.chargerStatus,
                chargerData.charger.restrictedFlag,
                chargerData.charger.kycStatus,
                chargerData.charger.modelId,
                chargerData.charger.lastPing,
                chargerData.charger.usageType,
                chargerData.charger.vehicleType,
                chargerData.charger.isRupeeCharger,
                chargerData.charger.isInitialised,
                chargerData.charger.availableAfter,
                chargerData.charger.images,
                chargerData.charger.health,
            ),
            chargerType = NearestChargersListOnMap.ChargerType(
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
            ),
            availability = NearestChargersListOnMap.Availability(
                days = chargerData.availability.days.toNearestChargersAvailabilityDays(),
                timeZone = chargerData.availability.timeZone,
                twentyFourSeven = chargerData.availability.twentyFourSeven
            ),
            paymentDetails = NearestChargersListOnMap.PaymentDetails(
                acceptedPaymentModes = chargerData.paymentDetails.acceptedPaymentModes,
                baseAmount = chargerData.paymentDetails.baseAmount,
                chargePerHour = chargerData.paymentDetails.chargePerHour,
                paymentMethodId = chargerData.paymentDetails.paymentMethodId,
                costPerkWh = chargerData.paymentDetails.costPerkWh,
                currency = chargerData.paymentDetails.currency,
                tariffMode = chargerData.paymentDetails.tariffMode
            ),
            specification = NearestChargersListOnMap.Specification(
                bleMac = chargerData.specification.bleMac,
                bleName = chargerData.specification.bleName,
                firmware = chargerData.specification.firmware,
                key = chargerData.specification.key,
                expectedFirmware = chargerData.specification.expectedFirmware,
                otaStatus = chargerData.specification.otaStatus
            ),
            station = NearestChargersListOnMap.Station(
                chargerData.station.address,
                chargerData.station.city,
                chargerData.station.district,
                NearestChargersListOnMap.Station.Location(
                    chargerData.station.location.latitude,
                    chargerData.station.location.longitude
                ),
                chargerData.station.postalCode,
                chargerData.station.state,
                chargerData.station.stationId,
                chargerData.station.country,
                chargerData.station.stationName,
            ),
            incharge = NearestChargersListOnMap.Incharge(
                email = chargerData.incharge.email,
                name = chargerData.incharge.name,
                phoneNumber = chargerData.incharge.phoneNumber
            ),
        )

    /**
     * Keeps only each sharing's name and phone in input order. An empty list gives an empty list.
     */
    internal fun mapShareResponseSharings(sharings: List<ShareChargerResponse.Data.Sharing>): ArrayList<BoltCharger.Charger.Sharing> {
        val sharingsList = ArrayList<BoltCharger.Charger.Sharing>()
        sharings.forEach { sharing ->
            sharingsList.add(BoltCharger.Charger.Sharing(sharing.name,sharing.phone))
        }
        return sharingsList
    }

    /**
     * Builds a new list with one Day per input Day in the same order, copying day, fromTime and
     * toTime.
     */
    private fun List<ChargersModel.ChargerData.Availability.Day>.toAvilailableDays(): List<BoltCharger.Availability.Day> {
        val boltAvailabilityDayList = ArrayList<BoltCharger.Availability.Day>()

        forEach { aDay ->
            val day = BoltCharger.Availability.Day(
                day = aDay.day, fromTime = aDay.fromTime, toTime = aDay.toTime
            )
            boltAvailabilityDayList.add(day)
        }
        return boltAvailabilityDayList
    }

    /**
     * A null input gives an empty list rather than null, so BoltCharger.Charger always gets a
     * list.
     */
    private fun mapChargerSharings(boltChargerSharings: List<ChargersModel.ChargerData.Charger.Sharing>?): List<BoltCharger.Charger.Sharing> {
        val sharingsList =  ArrayList<BoltCharger.Charger.Sharing>()
        boltChargerSharings?.forEach {boltSharings ->
            sharingsList.add(BoltCharger.Charger.Sharing(boltSharings.name,boltSharings.phone))
        }
        return sharingsList
    }

    /**
     * Same copy as toAvilailableDays, for the nearest-chargers model.
     */
    private fun List<NearestChargersListModel.ChargersListData.Availability.Day>.toNearestChargersAvailabilityDays(): List<NearestChargersListOnMap.Availability.Day> {
        val boltAvailabilityDayList = ArrayList<NearestChargersListOnMap.Availability.Day>()

        forEach { aDay ->
            val day = NearestChargersListOnMap.Availability.Day(
                day = aDay.day, fromTime = aDay.fromTime, toTime = aDay.toTime
            )
            boltAvailabilityDayList.add(day)
        }
        return boltAvailabilityDayList
    }


    /**
     * Throws NullPointerException when booking is null. getChargerBookings catches that and
     * reports a fetch failure for the whole list.
     */
    private fun EarningInternal.requireBooking(): ChargerBooking = booking!!

    /**
     * Needs a booking with both start and end times, or the !! throws and getEarnings reports
     * failure for the whole list. Nullable numbers become strings through toString, so a null
     * registrantCost appears as "null" in leasorCost.
     */
    private fun EarningInternal.toEarning(): Earning = Earning(
        startTime = booking?.bookingStart!!,
        endTime = booking?.bookingEnd!!,
        amount = booking!!.amount.toString(),
        leasorCost = booking?.registrantCost.toString(),
        leaseeConsumption = booking?.energyConsumed.toString(),
        clearanceStatus = booking!!.settlementStatus,
        id = booking!!.transactionId
    )

    /**
     * Converts the nested policy through toSubscriptionPolicy and copies the times, id and status.
     */
    internal fun SubscriptionInternal.toSubscription(): Subscription =
        Subscription(
            subscriptionPolicy = subscriptionPolicyInternal.toSubscriptionPolicy(),
            startTime = startTime,
            id = id,
            endTime = endTime,
            status = status
        )

    /**
     * The offers list goes through toSubscriptionOffers, so a null offers list stays null.
     */
    private fun SubscriptionPolicyInternal.toSubscriptionPolicy(): SubscriptionPolicy =
        SubscriptionPolicy(
            name = name,
            description = description,
            id = id,
            offers = offers.toSubscriptionOffers(),
            type = type
        )

    /**
     * Null in gives null out, and an empty list gives an empty list. Each offer gets a
     * SubscriptionPeriod even when its period is null, with all three fields null then, and
     * relatedTo is always null.
     */
    private fun ArrayList<SubscriptionOffersInternal>?.toSubscriptionOffers(): ArrayList<SubscriptionOffers>? {
        val subscriptionOffersList = ArrayList<SubscriptionOffers>()
        if (this == null) return null
        forEach { subOffInternal ->
            with(subOffInternal) {
                subscriptionOffersList.add(
                    SubscriptionOffers(
                        assetType = assetType,
                        id = id,
                        status = status,
                        type = type,
                        value = value,
                        period = SubscriptionPeriod(
                            id = period?.id,
                            unit = period?.unit,
                            value = period?.value
                        ),
                        relatedTo = null
                    )
                )
            }
        }
        return subscriptionOffersList
    }

    /**
     * Contact, bank and additional info are built by the three helpers below, each of which gives
     * null when its source part is null.
     */
    private fun PaymentAccountInternal.toPaymentAccount(): PaymentAccount = PaymentAccount(
        address = address,
        name = name, updatedAt = updatedAt,
        id = id, status = status, createdAt = createdAt,
        type = type,
        contactInfo = contactInfoInternal.mapContactInfo(),
        bankInfo = bankDetailsInternal.toBankInfo(),
        additionalInfo = toAdditionalInfo()
    )

    /**
     * A null receiver gives null. accountNickName is always null in the result.
     */
    private fun BankDetailsInternal?.toBankInfo(): BankInfo? {
        this ?: return null
        return with(this) {
            BankInfo(
                accountNumber = bankAccount, bankName = bankName, accountNickName = null, ifsc = ifsc
            )
        }
    }

    /**
     * A null receiver gives null; the internal name, phone and email become the beneficiary's.
     */
    private fun ContactInfoInternal?.mapContactInfo(): ContactInfo? = this?.let {
        ContactInfo(
            city = city,
            beneficiaryName = name,
            beneficiaryEmail = email,
            state = state,
            address1 = address1,
            address2 = address2,
            pinCode = pincode,
            beneficiaryPhone = phone
        )
    }

    /**
     * PAN, Aadhaar and GSTIN come from the contact part, so a null contact part gives null here
     * rather than an empty AdditionalInfo.
     */
    private fun PaymentAccountInternal.toAdditionalInfo(): AdditionalInfo? {
        val contactInfo = contactInfoInternal ?: return null
        return with(contactInfo) {
            AdditionalInfo(panNo, aadharNo, gstin)
        }
    }

    // Manages charger lookup, BLE discovery and sync jobs, energy-consumed reporting
    // and OTA firmware download.

    @UiThread
    private fun fetchCharger(chargerId: String, boltUser: BoltUser){
        // A missing token is reported through onError with the no-login message before any job is
        // touched.
        val userToken = boltUser.context
            .getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
            .getString("user_token_key", null)
        if(userToken == null){
            callback?.onError(boltUser.context.getString(R.string.no_user_login))
            return
        }

        // Stops the previous request so its result cannot arrive after this lookup's.
        job?.let {
            if(it.isActive){
               it.cancel()
            }
        }

        // Runs in a standalone IO scope, not the owner's lifecycle scope, so onDestroy's cancel of
        // job is what stops it.
        job = CoroutineScope(Dispatchers.IO).launch {
            try{
                // Stored in a field because onScanResult reads it later to recognise this charger
                // during a scan.
                chargerToFind = repository.getChargerById(boltUser, userToken, chargerId)
                // A null result goes to the retry notice, and the coroutine is cancelled so
                // nothing after this block runs.
                if (chargerToFind == null) {
                    withContext(Dispatchers.Main){
                        NotifyChargerInaccessibleRetry(this@BoltManager).runSuspend(this)
                    }
                    cancel()
                    return@launch
                }

                // Reached only when a charger was found; the notice is given the user so discovery
                // can start for it.
                withContext(Dispatchers.Main) {
                    StartBleDiscoveryNotice(this@BoltManager, boltUser).runSuspend(this)
                }

            } catch (e: Exception){
                // Any exception from the lookup, network or otherwise, ends in the inaccessible
                // notice on the main thread.
                withContext(Dispatchers.Main) {
                    NotifyChargerInaccessible(this@BoltManager).runSuspend(this)
                }
            }
        }
    }

    /**
     * Starts a fresh scan and a fresh BLE manager for the given user, then arms the timeout.
     * Calling it again replaces both objects and restarts the 30-second timer.
     */
    internal fun startBleDiscovery(boltUser: BoltUser){

        // Cleared first so a match from an earlier scan cannot hide a failed new one at timeout.
        bleDeviceMatched = false
            // The previous discovery service is stopped and cleaned up before it is replaced, so
            // only one scan reports into onScanResult.
            bleDiscoveryService?.stopScan()
            bleDiscoveryService?.cleanUp()
            // This instance is passed as the scan callback, so results arrive in onScanResult.
            bleDiscoveryService = BleDiscoveryService(
                boltUser.context, this@BoltManager, boltUser, boltUser.apiToken
            )
            bleDiscoveryService?.setCallback(bleDiscoveryServiceCallback)
            bleDiscoveryService?.startScan()
            // This instance is passed as the manager callback, so authentication results arrive in
            // onAuthenticationSuccessful and onAuthenticationFailed.
            bleManager = BoltBleManager(boltUser.context, this)

        scheduleDelayedFetch(boltUser)

    }

    /**
     * Keeps at most one pending timeout. For example, two discovery starts 10 seconds apart leave
     * only the second timer, which fires 30 seconds after the second start.
     */
    private fun scheduleDelayedFetch(boltUser: BoltUser) {
        // Removes every callback still queued on the previous handler before a new one replaces
        // it.
        handler?.removeCallbacksAndMessages(null)
        // Uses the main looper so onScanTimeout and the callbacks it calls run on the main thread.
        handler = Handler(Looper.getMainLooper())
        // Reports not found on the main thread after delayMillis unless the posted
        // callback is removed first.
        handler?.postDelayed({
            onScanTimeout(boltUser)
        }, delayMillis)
    }

    /**
     * Downloads the expected firmware for the connected charger, writes it to a file and hands the
     * file to the BLE manager. Without a stored token it returns before any callback is made.
     */
    private fun startOtaDownload(boltUser: BoltUser){

        val userToken = boltUser.context
            .getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
            .getString("user_token_key", null) ?: return

        // Cancels the running request so the download owns the job slot.
        job?.let {
            if(it.isActive) {
                it.cancel()
            }
        }

        // Fired before the coroutine starts, so the caller hears of the download even if the
        // request then fails.
        otaCallback?.onDownloadStarted()

        // Tied to the lifecycle scope, so destroying the owner also cancels the download.
        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO){

            try{

                withContext(Dispatchers.Main){
                    NotifyOtaDownloadInProgress(this@BoltManager).runSuspend(this)
                }

                // Needs both bleManager and chargerData. If either is null the !! throws inside
                // the try, and the update-failed notice runs on the main thread.
                val otaFileBufer = repository.downloadOtaFileBuffer(bleManager!!.chargerUID, chargerData!!.specification.expectedFirmware, boltUser.apiToken, userToken)

                withContext(Dispatchers.Main){
                    NotifyOtaDownloadCompleted(this@BoltManager).runSuspend(this)
                }

                // Written under the app's external files directory in an "ota" folder, always with
                // the same file name, so each download overwrites the last.
                otaFile = File(boltUser.context.getExternalFilesDir("ota"), "ota.bin")
                // The repository returns the image as Base64 text. Malformed input makes decode
                // throw IllegalArgumentException, which the catch below turns into the failure
                // notice.
                val bytesToWrite = Base64.decode(otaFileBufer, Base64.DEFAULT)

                // startOTA runs only when writeToFile returned true, that is when the whole image
                // was written.
                if(writeToFile(bytesToWrite, otaFile!!)){
                    bleManager!!.startOTA(otaFile!!.absolutePath, otaListener)
                }

            } catch (e: Exception){
                withContext(Dispatchers.Main) {
                    NotifyOtaUpdateFailed(this@BoltManager, boltUser).runSuspend(this)
                }
            }
        }
    }

    /**
     * Runs the two energy updates together once the charger is connected and reports completion
     * afterwards. When the manager is missing or disconnected it does nothing, and it never stores
     * its coroutine in job.
     */
    private fun startSyncJobs(){

        // Checked once at the start; a disconnect after this point is not re-checked here.
        if (bleManager != null && bleManager!!.isConnected()) {
            // Uncaught failures in either update go to exceptionHandler, which reports them
            // through onError.
            CoroutineScope(Dispatchers.IO + exceptionHandler).launch {
                // Both children start at once. If one throws, the parent and the other child are
                // cancelled, the error reaches exceptionHandler, and the completion step below is
                // never reached.
                val job1 = launch {
                    CurrentBookingEnergyUpdateLambda(this@BoltManager)()
                }

                val job2 = launch {
                    PreviousBookingEnergyUpdateLambda(this@BoltManager)()
                }

                // Waits for both children, so completion is reported only after the current and
                // previous booking updates have both finished.
                job1.join()
                job2.join()
                if (job1.isCompleted && job2.isCompleted) {
                    Timber.d("Both jobs completed")
                }

                // Reached only when both updates finished without error, and runs on the main
                // thread.
                withContext(Dispatchers.Main) {
                    SyncCompletedLambda(this@BoltManager)()
                }

            }
        }
    }

    /**
     * Stops scanning and, only when connected, disconnects with callbacks that ignore the outcome.
     */
    internal fun stopScanAndDisconnect() {
        bleDiscoveryService?.stopScan()
        // Disconnect is skipped when there is no manager or it is not connected, so calling this
        // repeatedly is harmless.
        if (bleManager != null && bleManager!!.isConnected()) {
            Timber.d("disconnectFromDevice")
            bleManager?.disconnectFromDevice({
            }, { _, _ ->
            })
        }
    }

    // Uploads one energy reading read from the charger ("bookingId,energy") to that booking.
    internal suspend fun updateBooking(currentBookingEnergyConsumptionString: String?): Boolean{

        // Returns false without a network call for null or empty input.
        if(currentBookingEnergyConsumptionString.isNullOrEmpty()){
            return false
        }

        // Example: for "B7,250000" the energy is 2.5 and the ID is "B7". Input without a comma,
        // such as "B7", gives energy 0.0 and the whole string as the ID, so the request still goes
        // out.
        val energyConsumed = parseEnergyConsumed(currentBookingEnergyConsumptionString)
        val chargerId = extractChargerId(currentBookingEnergyConsumptionString)

        // The literal "DEFAULTCHARGEID" anywhere in the ID blocks the upload, as does an empty ID.
        if(chargerId.isNullOrEmpty() || chargerId.contains("DEFAULTCHARGEID")){
            return false
        }

        // The body always sets syncComplete to true along with the parsed energy.
        val requestBody: RequestBody =
            JsonObject().apply {
                addProperty("energyConsumed", energyConsumed)
                addProperty("syncComplete", true)
            }.toString().toRequestBody("application/json".toMediaTypeOrNull())

        // Requires boltUser to be set beforehand, or the !! throws. A missing token returns false.
        val userToken = boltUser!!.context
            .getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
            .getString("user_token_key", null)
            ?: return false

        // Any exception from the repository propagates to the suspend caller. true is returned
        // only after this call completes without throwing.
        repository.updateBooking(chargerId, boltUser!!.apiToken, userToken, requestBody)
        return true

    }

    /**
     * Returns the text before the first comma, or the whole string when there is no comma. split
     * always yields at least one element, so index 0 never fails.
     */
    private fun extractChargerId(energyConsumedInfoString: String): String? {
        return try {
            val components =
                energyConsumedInfoString.split(",").toTypedArray()
            val chargerId = components[0]
            chargerId
        } catch (e: java.lang.Exception) {
            null
        }
    }

    /**
     * Reads the second comma-separated field as a Long and scales it down by 100 000. A missing or
     * non-numeric field gives 0.0.
     */
    private fun parseEnergyConsumed(bleEnergyConsumedstr: String): Float {
        var energyConsumed = 0.0f
        var tmpEc: Long
        return try {
            val components =
                bleEnergyConsumedstr.split(",").toTypedArray()
            tmpEc = components[1].toLong()
            // Example: 250000 / 100.0 = 2500.0, then / 1000 = 2.5. The first division is in Float,
            // so the result is not truncated.
            energyConsumed = tmpEc / 100.0f / 1000
            energyConsumed
        } catch (e: java.lang.Exception) {
            0.0f
        }
    }

    /**
     * Tells the server the charger now runs the expected firmware. It is called from otaListener
     * only after a successful OTA completion.
     */
    private fun updateOtaStatus(boltUser: BoltUser) {
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return
        // Cancelled only after the token check, so a missing token leaves any running job alone.
        if (job?.isActive == true) job?.cancel()
        val bodyJsonObject = JsonObject()
        // The status is the enum constant's name, and the version is the firmware that was
        // requested for download.
        bodyJsonObject.addProperty("status", ChargersModel.ChargerData.Specification.OTA_STATUS.UPDATED.name)
        // chargerData!! is evaluated here on the calling thread, outside the coroutine's try, so
        // chargerData must still be set when the OTA finishes.
        bodyJsonObject.addProperty("version", chargerData!!.specification.expectedFirmware)
        val requestBody = bodyJsonObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
        // Success goes to OtaUpdateSuccess and any exception goes to the sync-failed message, both
        // through the companion helpers on the main thread.
        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The charger UID is taken from the BLE manager, which must still be set after the
                // update.
                repository.updateDeviceOtaStatus(bleManager!!.chargerUID, boltUser.apiToken, userToken, requestBody)
                withContext(Dispatchers.Main) {
                    onOtaStatusUpdated(this@BoltManager)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    onOtaStatusUpdateFailed(this@BoltManager, boltUser)
                }
            }
        }
    }

    /**
     * Does nothing when no download has happened or the file is already gone.
     */
    internal fun deleteOtaFile() {
        if (otaFile != null && otaFile!!.exists()) {
            otaFile!!.delete()
        }
    }

    /**
     * Overwrites the file with the whole array. Only IOException is turned into false; any other
     * exception propagates.
     */
    private fun writeToFile(data: ByteArray, file: File): Boolean {
        return try {
            // use closes the stream even when write throws.
            FileOutputStream(file).use { stream ->
                stream.write(data)
            }
            true
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Returns true only when the first permission in permissions, write external storage, is
     * granted.
     */
    private fun isPermissionGranted(boltUser: BoltUser): Boolean {
        // Only the first entry of permissions is checked.
        return ActivityCompat.checkSelfPermission(boltUser.context, permissions[0]) == permissionGranted
    }

    /**
     * Always stops scanning; failure is reported only when no scanned device matched chargerData's
     * MAC during this scan.
     */
    private fun onScanTimeout(boltUser: BoltUser) {
        bleDiscoveryService?.stopScan()
        // Both callbacks get the same message, so a screen using either flow hears about the
        // failure.
        if (!bleDeviceMatched) {
            otaCallback?.onOtaUpdateFailed(boltUser.context.getString(R.string.unable_to_locate_charger))
            callback?.onSyncFailed(boltUser.context.getString(R.string.unable_to_locate_charger))
        }
    }

    /**
     * Receives EventBus messages on the posting thread, the library's default, and acts only on
     * the two status strings listed.
     */
    @Subscribe
    fun onEventBusMessage(event: EventMessage) {
        // A granted permission starts the download with the stored user, which must be non-null; a
        // denial and any other status are ignored.
        when (event.status) {
            "Storage Permission granted" -> startOtaDownload(boltUser!!)
            "Permission Denied" -> {}
        }
    }

    /**
     * Replaces the listener for all general results; only one is held at a time.
     */
    fun setCallBack(callback: Callback) {
        this.callback = callback
    }

    /**
     * A non-null OTA callback also switches onAuthenticationSuccessful to the firmware path.
     */
    fun setOtaCallBack(callback: OtaCallback) {
        this.otaCallback = callback
    }

    /**
     * Fetches chargers inside the bounding box given by its four corners and reports them through
     * onChargersAvailable, or an error when none come back.
     */
    @UiThread
    fun getChargers(
        boltUser: BoltUser,
        latTop: Double,
        lngLeft: Double,
        latBottom: Double,
        lngRight: Double,
    ) {
        // Cancelled before the token check, so a missing token still stops the running job.
        if (job?.isActive == true) job?.cancel()
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        // No token ends the call silently, with no callback.
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return
        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Repository exceptions are logged and reported through the sync-failed string.
                val chargers = repository.getAvailableChargers(latTop, lngLeft, latBottom, lngRight, boltUser, userToken)
                withContext(Dispatchers.Main) {
                    onChargersRetrieved(chargers, this@BoltManager)
                }
            } catch (e: Exception) {
                Timber.e(e)
                withContext(Dispatchers.Main) {
                    onChargersRetrieveFailed(this@BoltManager, boltUser)
                }
            }
        }
    }

    /**
     * Fetches chargers near the given point. Results go through NearestChargersNotifier; an empty
     * list becomes the "No charger data found" error.
     */
    @UiThread
    fun getNearestChargers(
        boltUser: BoltUser,
        lat: Double,
        lng: Double,
    ) {
        if (job?.isActive == true) job?.cancel()
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return
        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The last two arguments are passed unchanged on every call.
                val chargers = repository.getNearestAvailableChargers(lat, lng, boltUser, userToken, 20, 0)
                withContext(Dispatchers.Main) {
                    onNearestChargerListRetrieve(chargers, this@BoltManager)
                }
            } catch (e: Exception) {
                Timber.e(e)
                withContext(Dispatchers.Main) {
                    onNearestChargerListRetrieveFailed(this@BoltManager, boltUser)
                }
            }
        }
    }

    /**
     * Main-thread helpers that turn repository results into callback calls. They receive the
     * manager explicitly because the companion has no instance.
     */
    companion object {
        /**
         * Delegates to OtaUpdateSuccess on the main thread after the status update succeeded.
         */
        @UiThread
        private suspend fun onOtaStatusUpdated(bm: BoltManager) {
            OtaUpdateSuccess(bm).run()
        }

        /**
         * Any failure of the status update is reported as the sync-failed string, not the server's
         * message.
         */
        @UiThread
        private fun onOtaStatusUpdateFailed(bm: BoltManager, boltUser: BoltUser) {
            val context: Context = boltUser.context
            bm.otaCallback?.onOtaUpdateFailed(context.getString(R.string.sync_failed))
        }

        @UiThread
        private fun onChargersRetrieved(chargers: List<ChargersOnMapModel.ChargerData>, bm: BoltManager) {
            // An empty result is reported as an error, not as an empty success.
            if (chargers.isNotEmpty()) {
                deliverChargersOnMap(bm, chargers)
            } else {
                bm.callback?.onError("No charger found")
            }
        }

        /**
         * Repository errors become the sync-failed string; the exception itself is logged by the
         * caller.
         */
        @UiThread
        private fun onChargersRetrieveFailed(bm: BoltManager, boltUser: BoltUser) {
            val context: Context = boltUser.context
            bm.callback?.onError(context.getString(R.string.sync_failed))
        }

        /**
         * Hands a non-empty list to NearestChargersNotifier with the owner's lifecycle scope.
         */
        @UiThread
        private suspend fun onNearestChargerListRetrieve(chargers: List<NearestChargersListModel.ChargersListData>, bm: BoltManager) {
            if (chargers.isNotEmpty()) {
                NearestChargersNotifier(chargers, bm)(bm.lifecycleOwner.lifecycleScope)
            } else {
                bm.callback?.onError("No charger data found")
            }
        }

        /**
         * Same message as onChargersRetrieveFailed, so a caller cannot tell the two failures apart
         * by text.
         */
        @UiThread
        private fun onNearestChargerListRetrieveFailed(bm: BoltManager, boltUser: BoltUser) {
            val context: Context = boltUser.context
            bm.callback?.onError(context.getString(R.string.sync_failed))
        }
    }


    /**
     * Fetches one charger by ID and delivers it as a one-element list through
     * onMyChargersAvailable. A missing token is reported through onError.
     */
    fun getChargerDetails(chargerId: String, boltUser: BoltUser) {
        val prefs = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val authToken = prefs.getString("user_token_key", null)

        // The job is cancelled only when a token exists, so a logged-out call leaves any running
        // request alone.
        if (authToken == null) {
            callback?.onError(boltUser.context.getString(R.string.no_user_login))
            return
        } else {
            // Cancel any previously running job
            job?.takeIf { it.isActive }?.cancel()

            // Start a fresh coroutine tied to the owner's lifecycle
            job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // Named arguments; the lookup is the same repository call fetchCharger uses.
                    val networkCharger = repository.getChargerById(
                        token = authToken,
                        id = chargerId,
                        boltUser = boltUser
                    )

                    // Converted to the public model on the IO thread before switching to main.
                    val boltCharger =
                        mapToCharger(networkCharger)

                    // Switch back to Main thread to notify the caller
                    withContext(Dispatchers.Main) {
                        // Delivered as a list so the same callback serves this and the my-chargers
                        // flow.
                        callback?.onMyChargersAvailable(listOf(boltCharger))
                    }
                }catch (boltException: BoltException){
                    // A BoltException with no message is reported as an empty string.
                    withContext(Dispatchers.Main) {
                        callback?.onError(boltException.message.orEmpty())
                    }
                } catch (e: Exception) {
                    // Other exceptions use their own message, falling back to the
                    // fetch-chargers-failed string when it is null.
                    withContext(Dispatchers.Main) {
                        callback?.onError(
                            e.message ?: boltUser.context.getString(R.string.fetch_chargers_failed)
                        )
                    }
                }
            }
        }
    }

    /**
     * Fetches earnings for all of the user's chargers, since chargerId is null. A missing token
     * returns with no callback.
     */
    @UiThread
    fun getEarnings(boltUser: BoltUser) {
        val prefs = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val authToken = prefs.getString("user_token_key", null)

        // Silent return, unlike getChargerDetails, which reports no-login.
        if (authToken == null) {
            return
        } else {
            // Cancel any previously running job
            job?.takeIf { it.isActive }?.cancel()

            // Start a fresh coroutine tied to the owner's lifecycle
            job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // Same endpoint getChargerBookings uses, here without a charger filter.
                    val earnings : List<EarningInternal> = repository.getEarnings(boltUser.apiToken, bearerToken = authToken, chargerId = null)
                    val requiredEarningModel = arrayListOf<Earning>()
                    // Each entry goes through toEarning; one entry without a complete booking
                    // fails the whole call and reaches the catch.
                    earnings.forEach {
                        requiredEarningModel.add(
                            it.toEarning()
                        )
                    }
                    // Switch back to Main thread to notify the caller
                    withContext(Dispatchers.Main) {
                        deliverEarnings(this@BoltManager, requiredEarningModel)
                    }
                } catch (e: Exception) {
                    // Every failure, network or mapping, gives the same fixed message, then the
                    // exception is logged.
                    withContext(Dispatchers.Main) {
                        callback?.onError(
                            "charger/user earnings fetch Failed"
                        )
                    }
                    Timber.d(e)
                }
            }
        }
    }

    /**
     * Fetches earnings for the given charger and delivers only their booking parts. A null
     * chargerId is passed through unchanged.
     */
    @UiThread
    fun getChargerBookings(boltUser: BoltUser, chargerId: String?) {
        val prefs = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val authToken = prefs.getString("user_token_key", null)

        if (authToken == null) {
            return
        } else {
            // Cancel any previously running job
            job?.takeIf { it.isActive }?.cancel()

            // Start a fresh coroutine tied to the owner's lifecycle
            job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // Shares its repository call with getEarnings; only the chargerId argument
                    // differs.
                    val earnings : List<EarningInternal> = repository.getEarnings(boltUser.apiToken, bearerToken = authToken, chargerId = chargerId)
                    val requiredEarningModel = arrayListOf<ChargerBooking>()
                    // requireBooking throws for an entry without a booking, which fails the whole
                    // list.
                    earnings.forEach {
                        requiredEarningModel.add(
                            it.requireBooking()
                        )
                    }
                    // Switch back to Main thread to notify the caller
                    withContext(Dispatchers.Main) {
                        deliverChargerBookings(this@BoltManager, requiredEarningModel)
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        callback?.onError(
                            "charger/user earnings fetch Failed"
                        )
                    }
                    Timber.d(e)
                }
            }
        }
    }

    /**
     * Fetches the user's own chargers and passes the raw result to MyChargersNotifier on the main
     * thread.
     */
    @UiThread
    fun getMyChargers(boltUser: BoltUser) {
        val prefs = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val authToken = prefs.getString("user_token_key", null)

        if (authToken == null) {
            return
        } else {
            // Cancel any previously running job
            job?.takeIf { it.isActive }?.cancel()

            // Start a fresh coroutine tied to the owner's lifecycle
            job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // The result is named earnings but is the my-chargers response.
                    val earnings = repository.getMyChargers(boltUser.apiToken, bearerToken = authToken)
                    withContext(Dispatchers.Main) {
                        // Invoked with the main-thread coroutine scope as its argument.
                        MyChargersNotifier(
                            earnings, this@BoltManager
                        )(this)
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        callback?.onError("charger/my chargers fetch Failed")
                    }
                }
            }
        }
    }

    /**
     * Fetches the active subscriptions through the main repository. Success and failure each go to
     * a notifier on the main thread; a missing token returns silently.
     */
    @UiThread
    fun getMySubscriptions(boltUser: BoltUser) {

        val userToken: String?
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val retrievedToken = sharedPreferences.getString("user_token_key", null)
        // The token is copied into a val only when present, so the coroutine below captures a
        // non-null String.
        if (retrievedToken != null) {
            userToken = retrievedToken
        } else return

        // Cancelled after the token check here, unlike getChargers.
        if (job != null && job!!.isActive) {
            job?.cancel()
        }

        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Uses mainRepository, not the v3 repository used for charger calls.
                val response = mainRepository.getActiveSubscription(boltUser.apiToken, userToken)
                withContext(Dispatchers.Main) {
                    // Receives the raw response; any conversion happens in the notifier.
                    SubscriptionsNotifier(response, this@BoltManager)(this)
                }

            } catch (exception: Exception) {
                withContext(Dispatchers.Main) {
                    SubscriptionsErrorNotifier(this@BoltManager, boltUser)(this)
                }
            }
        }
    }


    /**
     * Sends a new payout account built from the three info objects and delivers the created
     * account converted to PaymentAccount.
     */
    @UiThread
    fun addPayment(
        boltUser: BoltUser,
        bankInfo: BankInfo,
        contactInfo: ContactInfo,
        additionalInfo: AdditionalInfo
    ) {

        // The JSON body is built before the token check, so it is built even when the call then
        // returns for lack of a token.
        val paymentObject = JsonObject()
        // stage comes from the cf_stage resource, the same value getPaymentAccounts filters on, so
        // an account added here passes that filter later.
        paymentObject.addProperty("stage", boltUser.context.getString(R.string.cf_stage))
        paymentObject.addProperty("name", contactInfo.beneficiaryName)
        paymentObject.addProperty("phone", contactInfo.beneficiaryPhone)
        paymentObject.addProperty("email", contactInfo.beneficiaryEmail)
        paymentObject.addProperty("bankAccount", bankInfo.accountNumber)
        // accountHolder reuses the beneficiary name; there is no separate holder field in the
        // inputs.
        paymentObject.addProperty("accountHolder", contactInfo.beneficiaryName)
        paymentObject.addProperty("ifsc", bankInfo.ifsc)
        paymentObject.addProperty("address1", contactInfo.address1)
        paymentObject.addProperty("address2", contactInfo.address2)
        paymentObject.addProperty("city", contactInfo.city)
        paymentObject.addProperty("state", contactInfo.state)
        paymentObject.addProperty("pincode", contactInfo.pinCode)
        paymentObject.addProperty("bankName", bankInfo.bankName)
        paymentObject.addProperty("panNo", additionalInfo.pan)
        paymentObject.addProperty("aadharNo", additionalInfo.adhaar)
        paymentObject.addProperty("gstin", additionalInfo.gst)


        // A missing token returns silently, with no callback.
        val userToken: String?
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val retrievedToken = sharedPreferences.getString("user_token_key", null)
        if (retrievedToken != null) {
            userToken = retrievedToken
        } else return

        if (job != null && job!!.isActive) {
            job?.cancel()
        }


        // Uses toMediaType, which throws on an invalid type string, unlike the toMediaTypeOrNull
        // used elsewhere.
        val requestBody = paymentObject.toString().toRequestBody("application/json".toMediaType())

        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = mainRepository.addPaymentAccount(boltUser.apiToken, userToken, requestBody)
                // Converted on the IO thread; a conversion exception is reported through the
                // add-error notice like a network one.
                val paymentAccount = response.toPaymentAccount()
                withContext(Dispatchers.Main) {
                    NotifyPaymentAccountAdded(this@BoltManager, paymentAccount).runSuspend(this)
                }

            } catch (exception: Exception) {
                withContext(Dispatchers.Main) {
                    NotifyPaymentAccountAddError(this@BoltManager, exception).runSuspend(this)
                }
            }
        }
    }


    /**
     * Fetches payout accounts for the cf_stage value and keeps only those that are usable for it.
     */
    @UiThread
    fun getPaymentAccounts(boltUser: BoltUser) {

        val userToken: String?
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val retrievedToken = sharedPreferences.getString("user_token_key", null)
        if (retrievedToken != null) {
            userToken = retrievedToken
        } else return

        if (job != null && job!!.isActive) {
            job?.cancel()
        }

        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The stage is passed to the repository and also checked again on each returned
                // account below.
                val response = mainRepository.getPaymentAccounts(
                    boltUser.apiToken, userToken, boltUser.context.getString(
                        R.string.cf_stage))
                // Keep only accounts that are not deleted and belong to the current stage
                val paymentAccounts = ArrayList<PaymentAccount>()
                // Example: accounts (ACTIVE, stage equal to cf_stage), (DELETED, same stage) and
                // (ACTIVE, blank stage) leave only the first in the result.
                for (paymentAccount in response) {
                    val status = paymentAccount.status
                    // A null status is not "DELETED", so such an account continues to the stage
                    // check.
                    if (status != "DELETED") {
                        val stage = paymentAccount.stage
                        // Null or blank stages are dropped before the comparison.
                        if (!stage.isNullOrBlank()) {
                            if (stage == boltUser.context.getString(R.string.cf_stage)) {
                                paymentAccounts.add(paymentAccount.toPaymentAccount())
                            }
                        }
                    }
                }
                withContext(Dispatchers.Main) {
                    PaymentAccountsNotifier(this@BoltManager, paymentAccounts)(this)
                }

            } catch (exception: Exception) {
                withContext(Dispatchers.Main) {
                    PaymentAccountsFailure(this@BoltManager, boltUser).run()
                }
            }
        }
    }


    /**
     * Deletes one payout account by ID and reports success or failure through the main-thread
     * notices.
     */
    @UiThread
    fun deletePaymentAccount(boltUser: BoltUser, accountId: String) {

        val userToken: String?
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val retrievedToken = sharedPreferences.getString("user_token_key", null)
        if (retrievedToken != null) {
            userToken = retrievedToken
        } else return

        if (job != null && job!!.isActive) {
            job?.cancel()
        }

        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The repository result is not used; success is assumed when no exception is
                // thrown.
                mainRepository.deletePaymentAccount(accountId, boltUser.apiToken, userToken)

                withContext(Dispatchers.Main) {
                    NotifyPaymentAccountDeleted(this@BoltManager, boltUser).runSuspend(this)

                }

            } catch (exception: Exception) {
                withContext(Dispatchers.Main) {
                    NotifyPaymentAccountDeleteError(this@BoltManager, boltUser).runSuspend(this)
                }
            }

        }
    }

    /**
     * Edit the details of publish charger
     * @param charger
     */
    @UiThread
    fun editChargerDetails(boltUser: BoltUser, charger: BoltCharger) {
        //  Cancel job, if any running in background
        if (job?.isActive == true) {
            // Cancelled before the token read, so a missing token still stops the running job.
            job?.cancel()
        }

        // Open the user preferences
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)

        // Retrieve the user token from shared preferences
        val mToken = sharedPreferences.getString("user_token_key", null) ?: return

        // Building the json object from charger data
        val chargerJson = JsonObject().apply {
            // station
            val stationJson = JsonObject().apply {
                // Station fields are written even when null; Gson's addProperty stores a JSON null
                // for them.
                addProperty("stationName", charger.station?.stationName)
                addProperty("country", charger.station?.country)
                addProperty("address", charger.station?.address)
                addProperty("postalCode", charger.station?.postalCode)
                addProperty("state", charger.station?.state)
                addProperty("district", charger.station?.district)
                addProperty("city", charger.station?.city)

                // Location is nested inside station, with latitude and longitude as numbers.
                val location = JsonObject().apply {
                    addProperty("latitude", charger.station?.location?.latitude)
                    addProperty("longitude", charger.station?.location?.longitude)
                }
                add("location", location)
            }

            add("station", stationJson)

            // incharge
            val inchargeJson = JsonObject().apply {
                addProperty("name", charger.incharge?.name)
                addProperty("phoneNumber", charger.incharge?.phoneNumber)
                addProperty("email", charger.incharge?.email)
            }

            add("incharge", inchargeJson)

            // charger
            val chargerJson = JsonObject().apply {
                addProperty("chargerId", charger.charger?.chargerId)
                addProperty("chargerName", charger.charger?.chargerName)
                addProperty("usageType", charger.charger?.usageType)
                addProperty("kycStatus", charger.charger?.kycStatus)
                addProperty("modelId", charger.charger?.modelId)
                // Inside this apply, chargerJson names the inner charger object, which shadows the
                // outer val being built. The add("charger", chargerJson) below therefore adds this
                // inner object.
                val vehicleTypes = JsonArray().apply {
                    // vehicleType must be non-null, or the !! throws on the calling thread before
                    // any request is sent.
                    charger.charger?.vehicleType!!.forEach { vehicleType ->
                        add(vehicleType)
                    }
                }
                add("vehicleType", vehicleTypes)
                addProperty("chargerStatus", charger.charger?.chargerStatus)

                // This `if` has no braces, so it guards only the next statement. restrictedFlag is
                // written only when usageType equals one of the two restricted usage strings;
                // otherwise the key is left out of the body.
                if (charger.charger?.usageType == BoltCharger.USAGE.RESTRICTED_PAID.toString() ||
                    charger.charger?.usageType == BoltCharger.USAGE.RESTRICTED_FREE.toString())

                addProperty("restrictedFlag", charger.charger?.restrictedFlag)
            }

            // Adds the inner charger object; the outer object is the one later turned into the
            // request body.
            add("charger", chargerJson)

            // payment details
            val paymentMethods = JsonArray().apply {
                // paymentDetails must be non-null here, or the call throws before any request is
                // sent.
                charger.paymentDetails!!.acceptedPaymentModes.forEach { modes ->
                    add(modes)
                }
            }

            val paymentDetails = JsonObject().apply {
                add("acceptedPaymentModes", paymentMethods)
                addProperty("baseAmount", charger.paymentDetails?.baseAmount)
                addProperty("costPerkWh", charger.paymentDetails?.costPerkWh)
                addProperty("ownerCostPerkWh", charger.paymentDetails?.ownerCostPerkWh)
                addProperty("chargePerHour", charger.paymentDetails?.chargePerHour)
                addProperty("paymentMethodId", charger.paymentDetails?.paymentMethodId)
                addProperty("tariffMode", charger.paymentDetails?.tariffMode)
            }

            add("paymentDetails", paymentDetails)

            // availability
            val availability = JsonObject().apply {
                addProperty("twentyFourSeven", charger.availability?.twentyFourSeven)
                addProperty("timeZone", charger.availability?.timeZone)

                val daysArray = JsonArray().apply {
                    // days must be non-null, or the call throws; each day becomes an object with
                    // day, fromTime and toTime in list order.
                    charger.availability?.days!!.forEach { day ->
                        val dayObject = JsonObject().apply {
                            addProperty("day", day.day)
                            addProperty("fromTime", day.fromTime)
                            addProperty("toTime", day.toTime)
                        }
                        add(dayObject)
                    }
                }
                add("days", daysArray)
            }

            add("availability", availability)

            // specification
            val specificationJson = JsonObject().apply {
                // Only the wrapped values of powerOutput and autoCutOff are sent; the other
                // specification fields are left out of the body.
                addProperty("powerOutput", charger.specification?.powerOutput?.value)
                addProperty("autoCutOff", charger.specification?.autoCutOff?.value)
            }

            add("specification", specificationJson)
        }

        // Convert JsonObject to RequestBody
        val requestBody = chargerJson.toString().toRequestBody("application/json".toMediaTypeOrNull())

        // Runs in a standalone IO scope rather than the lifecycle scope; only onDestroy's cancel
        // of job stops it early.
        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                // Send the update request with the Json body

                val data = repository.updateCharger(charger.charger?.chargerId!!, boltUser.apiToken, mToken, requestBody)

                // Deliver the updated charger on the main thread
                withContext(Dispatchers.Main) {
                    // The updated charger returned by the repository goes to the main-thread
                    // notice.
                    NotifyChargerUpdated(this@BoltManager, data).runSuspend(this)
                }
            } catch (exception: BoltException) {
                // A BoltException is logged and the caller is told the update failed.
                Timber.e(exception)
                withContext(Dispatchers.Main) {
                    ChargerUpdateFailure(this@BoltManager, boltUser).run()
                }

                // Exit the background job
                cancel()
            }
        }
    }

    // Charger update and booking sync: both read the user's stored token, cancel any running job,
    // send the energy consumed to the repository in a coroutine and then report the resulting
    // charger status on the main thread.

    @UiThread
    fun updateCharger(boltUser: BoltUser, chargerId: String, energyConsumed: Long) {
        // Mode 0 is the value of Context.MODE_PRIVATE, so this opens the same preferences the
        // other calls read.
        val sharedPreferences =
            boltUser.context.getSharedPreferences("userPrefs", 0)
        val token = sharedPreferences.getString("user_token_key", null) ?: return
        // The running job is cancelled only after a token was found.
        if (job != null && job!!.isActive) job!!.cancel()
        // Stored before the request so updateBooking, the EventBus handler and the authentication
        // callback can use this user later.
        this.boltUser = boltUser
        val bodyJson = JsonObject()
        bodyJson.addProperty("energyConsumed", energyConsumed)
        val requestBody =
            bodyJson.toString().toRequestBody("application/json".toMediaTypeOrNull())
        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The response is kept in chargerData for the later scan and OTA steps, even when
                // it shows the charger in use.
                chargerData =
                    repository.syncBookingData(chargerId, boltUser.apiToken, token, requestBody)
                // A charger that is BOOKED, STOPPED or CHARGING goes to the in-use failure. Any
                // other status, or a null result, goes on to discovery.
                if (chargerData?.charger?.chargerStatus == BOOKED.name ||
                    chargerData?.charger?.chargerStatus == STOPPED.name ||
                    chargerData?.charger?.chargerStatus == CHARGING.name
                )
                    withContext(Dispatchers.Main) {
                        OtaChargerInUseFailedLambda(this@BoltManager, boltUser)()
                    }
                else
                    withContext(Dispatchers.Main) {
                        // Taken for every status other than the three checked above, including a
                        // null chargerData.
                        OtaStartBleDiscoveryLambda(this@BoltManager, boltUser)()
                    }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    OtaUpdateFailedLambda(this@BoltManager, boltUser)()
                }
            }
        }
    }

    /**
     * Same request as updateCharger, but routes its outcome to the sync callbacks and announces
     * onSyncStarted first.
     */
    @UiThread
    fun syncBookingData(boltUser: BoltUser, chargerId: String, energyConsumed: Long) {
        val sharedPreferences =
            boltUser.context.getSharedPreferences("userPrefs", 0)
        val token = sharedPreferences.getString("user_token_key", null) ?: return
        if (job != null && job!!.isActive) job!!.cancel()
        this.boltUser = boltUser
        // Fired synchronously before the request, so the caller hears of the sync even if it
        // returns immediately after.
        callback?.onSyncStarted()
        val bodyJson = JsonObject()
        bodyJson.addProperty("energyConsumed", energyConsumed)
        val requestBody =
            bodyJson.toString().toRequestBody("application/json".toMediaTypeOrNull())
        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                chargerData =
                    repository.syncBookingData(chargerId, boltUser.apiToken, token, requestBody)
                // The same three statuses as in updateCharger mark the charger as in use and end
                // the sync.
                if ((chargerData?.charger?.chargerStatus == BOOKED.name ||
                            chargerData?.charger?.chargerStatus == STOPPED.name ||
                            chargerData?.charger?.chargerStatus == CHARGING.name)
                )
                    withContext(Dispatchers.Main) {
                        ChargerInUseSyncFailedLambda(this@BoltManager, boltUser)()
                    }
                else
                    withContext(Dispatchers.Main) {
                        SyncInProgressLambda(this@BoltManager, boltUser)()
                    }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    ChargerUpdateSyncFailedLambda(this@BoltManager, boltUser)()
                }
            }
        }
    }

    // The KYC requests read the user's token, cancel any running job, build the multipart
    // request where needed and run the network call on the lifecycle scope.

    @UiThread
    fun submitChargerKyc(
        boltUser: BoltUser,
        productId: String,
        type: String,
        productImages: ArrayList<File>,
        supportImages: ArrayList<File>,
        miscsImages: ArrayList<File>
    ) {
        // Sends KYC data as a multipart form with fields productId and type and one file part per
        // image. A missing token returns with no callback.
        val prefs = boltUser.context.getSharedPreferences(
            "userPrefs", Context.MODE_PRIVATE
        )
        val userToken = prefs.getString("user_token_key", null)

        if (userToken == null) {
            return
        }
        // Cancelled only after a token was found.
        job?.let {
            if (it.isActive)
                it.cancel()
        }
        // Stored for later steps that need the current user.
        this.boltUser = boltUser

        // Create a MultipartBody builder for your request
        val requestBodyBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)

        // Add other parameters

        requestBodyBuilder.addFormDataPart("productId", productId)
        // Part order is productId, type, product images, support images, then misc images.
        requestBodyBuilder.addFormDataPart("type", type)
        // Product parts keep each file's own name. An empty list adds no parts.
        var count = productImages.size
        if (count > 0) {
            for (i in 0 until count) {
                requestBodyBuilder.addFormDataPart(
                    "product",
                    productImages[i].name,
                    RequestBody.create("image/jpeg".toMediaTypeOrNull(), productImages[i])
                )
            }
        }
        count = supportImages.size
        if (count > 0) {
            for (i in 0 until count) {
                // Support file names get the prefix "support" plus the index, so index 0 with
                // "a.jpg" becomes "support0a.jpg". Every image is labelled image/jpeg whatever its
                // real type.
                requestBodyBuilder.addFormDataPart(
                    "support",
                    "support$i" + supportImages[i].name,
                    RequestBody.create("image/jpeg".toMediaTypeOrNull(), supportImages[i])
                )

            }
        }
        count = miscsImages.size
        if (count > 0) {
            for (i in 0 until count) {
                // Misc parts use the field name "misc" but the file prefix "miscs" plus the index.
                requestBodyBuilder.addFormDataPart(
                    "misc",
                    "miscs$i" + miscsImages[i].name,
                    RequestBody.create("image/jpeg".toMediaTypeOrNull(), miscsImages[i])
                )
            }
        }


        // Build the multipart request

        val requestBody = requestBodyBuilder.build()

        // The response string goes to SubmitResultHandler; any exception goes to
        // SubmitErrorHandler, both on the main thread.
        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = repository.submitChargerKyc(boltUser.apiToken, userToken, requestBody)
                withContext(Dispatchers.Main) {
                    submitResultHandler(response)
                }
            } catch (ex: Exception) {
                withContext(Dispatchers.Main) {
                    submitErrorHandler()
                }
            }
        }
    }

    /**
     * Wraps SubmitErrorHandler so the coroutine in submitChargerKyc has a single call to make.
     */
    private suspend fun submitErrorHandler() {
        SubmitErrorHandler(this).run()
    }

    /**
     * Passes the repository's response string on unchanged.
     */
    private suspend fun submitResultHandler(response: String) {
        SubmitResultHandler(this, response).run()
    }

    /**
     * Builds the same multipart form as submitChargerKyc but sends it to the update endpoint and
     * reports through the KYC-updated handlers.
     */
    @UiThread
    fun updateChargerKyc(
        boltUser: BoltUser,
        productId: String,
        type: String,
        productImages: ArrayList<File>, supportImages: ArrayList<File>,
        miscsImages: ArrayList<File>
    ) {
        // Same preferences and key as every other call in this class.
        val prefs: SharedPreferences = boltUser.context.getSharedPreferences(
            "userPrefs",
            Context.MODE_PRIVATE
        )
        val userToken: String? = prefs.getString("user_token_key", null)
        if (userToken == null) {
            // No user token available
            return
        }

        job?.let {
            if (it.isActive) {
                it.cancel()
            }
        }

        this.boltUser = boltUser

        // Create a MultipartBody builder for your request
        val requestBodyBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM);

        // Add other parameters
        requestBodyBuilder.addFormDataPart("productId", productId)
        requestBodyBuilder.addFormDataPart("type", type)
        var count = productImages.size
        if (count > 0) {
            for (i in 0 until count) {
                requestBodyBuilder.addFormDataPart(
                    "product",
                    productImages[i].name,
                    RequestBody.create("image/jpeg".toMediaTypeOrNull(), productImages[i])
                )
            }
        }
        count = supportImages.size
        if (count > 0) {
            for (i in 0 until count) {
                requestBodyBuilder.addFormDataPart(
                    "support",
                    "support$i" + supportImages[i].name,
                    RequestBody.create("image/jpeg".toMediaTypeOrNull(), supportImages[i])
                );

            }
        }
        count = miscsImages.size
        if (count > 0) {
            for (i in 0 until count) {
                requestBodyBuilder.addFormDataPart(
                    "misc",
                    "miscs$i" + miscsImages[i].name,
                    RequestBody.create("image/jpeg".toMediaTypeOrNull(), miscsImages[i])
                );
            }
        }


        // Build the multipart request
        val requestBody = requestBodyBuilder.build()

        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Any exception goes to the update-failed handler; the response string goes to the
                // updated handler.
                val response = repository.updateChargerKyc(boltUser.apiToken, userToken, requestBody)
                withContext(Dispatchers.Main) {
                    kycUpdatedLambda(response)
                }
            } catch (ex: Exception) {
                withContext(Dispatchers.Main) {
                    kycUpdateFailedLambda()
                }
            }
        }
    }

    /**
     * Wraps KycUpdateFailedLambda for the main-thread call in updateChargerKyc.
     */
    private suspend fun kycUpdateFailedLambda() {
        KycUpdateFailedLambda(this)()
    }

    /**
     * Passes the response string on to KycUpdatedLambda unchanged.
     */
    private suspend fun kycUpdatedLambda(response: String) {
        KycUpdatedLambda(this, response)()
    }

    /**
     * Fetches KYC data for one product. Only BoltException is caught and delivered as an error; a
     * missing token returns silently.
     */
    @UiThread
    fun getChargerKyc(boltUser: BoltUser, productId: String) {
        val prefs: SharedPreferences = boltUser.context.getSharedPreferences(
            "userPrefs",
            Context.MODE_PRIVATE
        )
        val userToken: String? = prefs.getString("user_token_key", null)
        if (userToken == null) {
            // No user token available
            return
        }

        job?.let {
            if (it.isActive) {
                it.cancel()
            }
        }

        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = repository.getChargerKyc(boltUser.apiToken, userToken, productId)
                withContext(Dispatchers.Main) {
                    fetchResultHandler(response)
                }
            } catch (ex: BoltException) {
                // The BoltException itself is delivered, so the caller gets the exception and not
                // just a message.
                withContext(Dispatchers.Main) {
                    fetchErrorHandler(ex)
                }
            }
        }
    }

    /**
     * Hands the exception to deliverError with this manager.
     */
    private fun fetchErrorHandler(ex: BoltException) {
        deliverError(this, ex)
    }

    /**
     * Hands the KYC data to deliverKyc with this manager.
     */
    private fun fetchResultHandler(response: KycData) {
        deliverKyc(this, response)
    }


    /**
     * Fetches a key for the user and delivers it through KeyAvailableNotifier. Only BoltException
     * failures reach KeyErrorNotifier.
     */
    @UiThread
    fun getKey(boltUser: BoltUser) {

        val userToken = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE).getString("user_token_key", null)
            ?: return

        job?.run {
            if (isActive) {
                cancel()
            }
        }

        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {

                // The key is returned from the repository; savePlacesKey and getPlacesKey below
                // are separate calls.
                val key = repository.getKey(boltUser.apiToken, userToken)

                withContext(Dispatchers.Main) {
                    KeyAvailableNotifier(this@BoltManager, key)(this)
                }
            } catch (e: BoltException) {
                withContext(Dispatchers.Main) {
                    KeyErrorNotifier(this@BoltManager, e)(this)
                }
            }
        }
    }

    /**
     * Shares a charger with the listed people. The body has chargerId and a sharings array of name
     * and phone objects.
     */
    @UiThread
    fun shareCharger(boltUser: BoltUser, chargerId: String, sharingUserList: ArrayList<SharingUser>) {

        val userToken = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE).getString("user_token_key", null)
            ?: return

        job?.run {
            if (isActive) {
                cancel()
            }
        }

        // Built with org.json rather than Gson, unlike most request bodies in this class.
        val json = JSONObject()
        json.put("chargerId", chargerId)

        // Entries keep list order; an empty list sends an empty array.
        val sharings = JSONArray()
        for (sharingUser: SharingUser in sharingUserList) {
            sharings.put(JSONObject().apply {
                put("name", sharingUser.name)
                put("phone", sharingUser.phone)
            })
        }
        json.put("sharings", sharings)

        val body: RequestBody = json.toString().toRequestBody("application/json".toMediaTypeOrNull())

        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {

                // Only BoltException is caught; the result goes to ChargerShareResult along with
                // the user.
                val response = repository.shareCharger(boltUser.apiToken, userToken, body)

                withContext(Dispatchers.Main) {
                    ChargerShareResult(response, this@BoltManager, boltUser).run()
                }

            } catch (e: BoltException) {
                withContext(Dispatchers.Main) {
                    ChargerShareFailure(this@BoltManager, e).run()
                }
            }
        }
    }

    /**
     * Stores the user for later BLE steps, then starts the charger lookup that leads to discovery.
     */
    @UiThread
    fun searchCharger(boltUser: BoltUser, chargerId: String) {

        // Set before fetchCharger so callbacks triggered by the lookup find a user.
        this.boltUser = boltUser

        fetchCharger(chargerId, boltUser)
    }

    /**
     * Asks the server to ping the charger with the given BLE name. A missing token is reported
     * through onError with the no-login message.
     */
    @UiThread
    fun pingCharger(bleName: String, boltUser: BoltUser) {
        val userToken =
            boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE).getString("user_token_key", null)

        if (userToken == null) {
            callback?.run {
                onError(boltUser.context.getString(R.string.no_user_login))
            }
            return
        }

        job?.run {
            if (isActive) {
                cancel()
            }
        }

        // Standalone IO scope, not the lifecycle scope; onDestroy stops it through the job field.
        job = CoroutineScope(Dispatchers.IO).launch {
            try {

                val pingResult = repository.ping(boltUser.apiToken, userToken, bleName)

                withContext(Dispatchers.Main) {
                    ChargerPingSuccess(this@BoltManager, pingResult).run()
                }
            } catch (e: Exception) {
                // Any failure is reported as onChargerPing(false), without a message.
                withContext(Dispatchers.Main) {
                    callback?.onChargerPing(false)
                }
            }
        }
    }

    /**
     * Runs two independent checks on each scanned device: a match with chargerData connects, and a
     * match with chargerToFind reports the charger as found.
     */
    override fun onScanResult(callbackType: Int, result: ScanResult, boltUser: BoltUser?) {
        var device = result.device

        // Nothing is connected until updateCharger or syncBookingData has filled chargerData.
        if (chargerData != null) {
            // Both MACs are upper-cased with Locale.ROOT, so "aa:bb" matches "AA:BB"; only the
            // scanned address is trimmed.
            val deviceBleMac = chargerData?.specification?.bleMac?.uppercase(Locale.ROOT)
            val foundDeviceBleMac = device.address.trim().uppercase(Locale.ROOT)

            // Trimmed key passed to the connection so stray spaces do not break authentication.
            val key = chargerData?.specification?.key?.trim()

            // A match marks this scan successful, which stops onScanTimeout from reporting
            // failure.
            if (deviceBleMac == foundDeviceBleMac) {
                bleDeviceMatched = true
                // Connects only when not already connected, so repeated results for the same
                // device do not start new connections.
                if (bleManager != null && !bleManager!!.isConnected()) {
                    bleManager!!.connectToDevice(chargerData?.specification?.bleMac, key)
                }
            }
        }

        // Checked even after the connect check above; when both records share a MAC, one result
        // both connects and reports the charger found.
        chargerToFind?.let {
            val deviceBleMac = it.specification?.bleMac?.uppercase(Locale.ROOT)
            val foundDeviceBleMac = device.address.trim().uppercase(Locale.ROOT)

            // Reported on every matching scan result, so the callback can fire more than once for
            // one charger.
            if (deviceBleMac == foundDeviceBleMac) {
                callback?.onChargerFound(
                    chargerToFind!!.charger.chargerId, device.getName(), "Charger " + chargerToFind!!.charger.chargerId + " found ")
            }
        }
    }

    /**
     * After authentication, otaCallback takes precedence: when set, the firmware path runs and the
     * sync path is skipped.
     */
    override fun onAuthenticationSuccessful() {
        if (bleManager == null) return
        if (bleManager!!.isConnected) {
            // Without a stored user neither path can run, so the method returns.
            val userDataToUse = boltUser ?: return

            // Reports the charger found, then downloads at once if storage permission is held;
            // otherwise the permission screen opens, and its result returns through
            // onEventBusMessage.
            if (otaCallback != null) {
                // OTA flow: connection and authentication successful
                otaCallback!!.onChargerFound()
                // Checks only the write-storage permission listed in permissions.
                if (isPermissionGranted(userDataToUse)) {
                    startOtaDownload(userDataToUse)
                } else {
                    // Ask for the storage permission first
                    val storagePermissionIntent =
                        Intent(userDataToUse.context, StorageRuntimePermissionActivity::class.java)
                    // NEW_TASK is needed because the user's context may not be an Activity.
                    storagePermissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    userDataToUse.context.startActivity(storagePermissionIntent)
                }
            } else if (callback != null) {
                // Sync session flow: connection and authentication successful
                startSyncJobs()
            }
        }
    }

    /**
     * Only the OTA flow hears of failed authentication; the sync callback gets nothing here.
     */
    override fun onAuthenticationFailed() {
        if (otaCallback != null) {
            otaCallback!!.onError("onAuthenticationFailed")
        }
    }

    /**
     * Connection state changes are ignored; work starts only after authentication succeeds.
     */
    override fun onDeviceConnected(device: BluetoothDevice?) {
        // Do Nothing.
    }

    override fun onDeviceDisconnected(device: BluetoothDevice?, status: Boolean?) {
        // Do Nothing.
    }

    override fun onDeviceConnecting(device: BluetoothDevice?) {
    }

    /**
     * Runs when the owner is destroyed. Cancels the job, stops scanning and disconnects, cleans up
     * discovery, drops the pending timeout and unregisters from EventBus.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Also stops jobs started in standalone scopes, which the lifecycle would not cancel on
        // its own.
        if (job?.isActive == true) {
            job?.cancel()
        }
        // Scanning stops before cleanUp so the service is idle when it is torn down.
        stopScanAndDisconnect()
        bleDiscoveryService?.cleanUp()
        handler?.removeCallbacksAndMessages(null)
        // Checked first so destroy can run when this instance was never registered or was already
        // removed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Delegates storage to the repository; no token or job is involved.
     */
    fun savePlacesKey(context:Context,key:String){
        repository.savePlacesKey(context, key)
    }

    /**
     * Reads back whatever savePlacesKey stored; the value can be null.
     */
    fun getPlacesKey(context:Context):String?{
        return repository.getPlacesKey(context)
    }

    /**
     * Every method has an empty default body, so an implementation overrides only the events it
     * needs.
     */
    interface OtaCallback {
        fun onChargerFound() {}
        fun onOtaUpdateStarted() {}
        fun onOtaUpdateInProgress(progress: Float) {}
        fun onOtaUpdateSuccessful() {}
        fun onOtaUpdateFailed(errorMessages: String) {}

        fun onDownloadStarted() {}
        fun onDownloadInProgress() {}
        fun onDownCompleted() {}

        fun onError(status: String) {}
    }

    /**
     * Every method has an empty default body; results nobody overrides are dropped silently.
     */
    interface Callback {
        fun onChargersAvailable(chargers: List<BoltChargersOnMap>) {}
        fun onNearestChargersListAvailable(nearestChargersList:List<NearestChargersListOnMap>){}
        fun onMyChargersAvailable(chargers: List<BoltCharger>) {}
        fun onError(status: String) {}

        fun onPaymentAccountsAvailable(paymentAccounts: List<PaymentAccount>) {}
        fun onPaymentAccountDeleted(message: String) {}
        fun onPaymentAccountAdded(paymentAccount: PaymentAccount) {}

        fun onChargerById(boltCharger: BoltCharger) {}
        fun onChargerUpdated(boltCharger: BoltCharger) {}

        fun onEarningsAvailable(earning: List<Earning>) {}

        fun onChargerBookingsAvailable(bookings: List<ChargerBooking>) {}

        fun onSubscriptionAvailable(subscription: List<Subscription>) {}
        fun onSyncStarted() {}
        fun onSyncInProgress() {}
        fun onSyncCompleted() {}
        fun onSyncFailed(message: String) {}
        fun onKycSubmitted(message: String) {}
        fun onKycUpdated(message: String) {}

        fun onKycAvailable(kycData: KycData) {}
        fun onKeyAvailable(key: String) {}
        fun onChargerFound(chargerId: String, bleName: String, status: String) {}
        fun onChargerPing(pingTaskGiven: Boolean) {}

        fun onChargerShared(
            message: String,
            sharings: List<BoltCharger.Charger.Sharing>?
        ) {
        }

    }
}
