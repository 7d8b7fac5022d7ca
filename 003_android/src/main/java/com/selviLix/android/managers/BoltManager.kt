package com.selviLix.android.managers

import android.Manifest
import android.os.Handler
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.selviLix.android.BoltUser
import com.selviLix.android.api.REVOSService
import com.selviLix.android.api.v3.data.BoltCharger
import com.selviLix.android.api.v3.data.BoltChargersOnMap
import com.selviLix.android.api.v3.data.ChargersModel
import com.selviLix.android.api.v3.data.ChargersOnMapModel
import com.selviLix.android.api.v3.data.NearestChargersListModel
import com.selviLix.android.api.v3.data.NearestChargersListOnMap
import com.selviLix.android.api.v3.data.ShareChargerResponse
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
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.repository.MainRepository
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import org.greenrobot.eventbus.EventBus
import java.io.File

class BoltManager(private val lifecycleOwner: LifecycleOwner) : LifecycleObserver,
    BoltScanCallback,
    BleManagerCallback {
    private var job: Job? = null
    private var revosService: REVOSService
    private val mainRepository: MainRepository
    private val repository: BoltRepositoryV3
    private var callback: Callback? = null
    private var bleDeviceMatched = false
    private var bleDiscoveryService: BleDiscoveryService? = null
    private var handler: Handler? = null
    /**
     * 30000 ms, that is 30 seconds.
     */
    private val delayMillis: Long = 30000
    private var bleManager : BoltBleManager? = null
    private var chargerData: ChargersModel.ChargerData? = null
    private var boltUser: BoltUser? = null
    /**
     * Only WRITE_EXTERNAL_STORAGE is listed here.
     */
    private val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private var permissionGranted = 0
    private var otaFile: File? = null
    private var chargerToFind: ChargersModel.ChargerData? = null
    private var otaCallback: OtaCallback? = null

    init {
        revosService = REVOSService.create()
        mainRepository = MainRepository(revosService)
        repository = BoltRepositoryV3()
        // EventBus throws when an already registered subscriber registers again, so the check
        // keeps a second construction path from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // The manager observes its owner's lifecycle from construction on; the owner must outlive
        // or be the scope of this object.
        lifecycleOwner.lifecycle.addObserver(this)
    }

    private var bleDiscoveryServiceCallback = object : BleDiscoveryService.Callback {
        override fun onError(message: String) {
            callback?.onError(message)
        }
    }

    private var exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        callback?.onError(throwable.message.toString())
    }

    private val otaListener = object : OtaStatusListener {
        override fun onOtaStarted() {
            otaCallback?.onOtaUpdateStarted()
        }

        override fun onOtaProgress(percentage: Float) {
            otaCallback?.onOtaUpdateInProgress(percentage)
        }

        // The success flag is not checked: a completed update reports status through
        // updateOtaStatus either way. With no user set, completion is dropped silently.
        override fun onOtaComplete(success: Boolean) {
            if (boltUser == null) return
            updateOtaStatus(boltUser!!)
        }

        override fun onOtaError(errorMessage: String?) {
            // A null error message is replaced with a fixed text, so the callback never gets null.
            otaCallback?.onOtaUpdateFailed(errorMessage ?: "Ota Failed")
        }
    }

    /**
     * True only for these four exact, case-sensitive ids; every other id, including an empty
     * string, gives false.
     */
    private fun isRestrictedCharger(chargerId: String): Boolean = when (chargerId) {
        "BOLT_003792",
        "BOLT_004102",
        "BOLT_004187",
        "BOLT_004918" -> true

        else -> false
    }

    /**
     * Only id, status, usage type, health and coordinates are copied; all other charger and
     * station data is dropped for the map view.
     */
    private fun mapToChargersOnMap(chargerData: ChargersOnMapModel.ChargerData) = BoltChargersOnMap(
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

    private fun mapToCharger(chargerData: ChargersModel.ChargerData): BoltCharger {
        // Charger is built with positional arguments, so their order must follow the constructor
        // exactly; swapping two fields of the same type would still compile and silently mix up
        // values.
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

        // The source fields current and voltage land in the target fields i and ac; any new field
        // has to keep that renaming in mind.
        val chargerType = BoltCharger.ChargerType(
            modelName = chargerData.chargerType.modelName,
            modelId = chargerData.chargerType.modelId,
            manufacturerName = chargerData.chargerType.manufacturerName,
            powerRating = chargerData.chargerType.powerRating,
            mode = chargerData.chargerType.mode,
            communicationProtocol = chargerData.chargerType.communicationProtocol,
            connectorType = chargerData.chargerType.connectorType,
            i = chargerData.chargerType.current,
            ac = chargerData.chargerType.voltage,
            connectorTypeName = chargerData.chargerType.connectorTypeName,
            numberOfPins = chargerData.chargerType.numberOfPins
        )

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

        // The source names differ from the target names here: key becomes chargerKey,
        // expectedFirmware becomes expectedVersion, otaStatus becomes otaUpdateStatus and
        // powerOutput becomes powerOutputFlag.
        val specification = BoltCharger.Specification(
            bleMac = chargerData.specification.bleMac,
            bleName = chargerData.specification.bleName,
            firmware = chargerData.specification.firmware,
            chargerKey = chargerData.specification.key,
            expectedVersion = chargerData.specification.expectedFirmware,
            otaUpdateStatus = chargerData.specification.otaStatus,
            powerOutputFlag = chargerData.specification.powerOutput,
            autoCutOff = chargerData.specification.autoCutOff,
        )

        // Positional like Charger: the order here has to match the Station constructor, since
        // several of these are plain strings and a swap would not fail to compile.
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
     * This mapping carries fewer fields than mapToCharger: no ownerCostPerkWh, powerOutputFlag,
     * autoCutOff or sharings are set on the result.
     */
    private fun toNearestChargersListOnMap(chargerData: NearestChargersListModel.ChargersListData) =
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
                i = chargerData.chargerType.current,
                ac = chargerData.chargerType.voltage,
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
                chargerKey = chargerData.specification.key,
                expectedVersion = chargerData.specification.expectedFirmware,
                otaUpdateStatus = chargerData.specification.otaStatus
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
     * The input must not be null. Only name and phone of each entry are kept, in input order.
     */
    private fun mapShareResponseSharings(sharings: List<ShareChargerResponse.Data.Sharing>): ArrayList<BoltCharger.Charger.Sharing> {
        val sharingsList = ArrayList<BoltCharger.Charger.Sharing>()
        sharings.forEach { sharing ->
            sharingsList.add(BoltCharger.Charger.Sharing(sharing.name,sharing.phone))
        }
        return sharingsList
    }

    /**
     * Keeps the input order; an empty list gives an empty list.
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
     * A null list gives an empty list rather than null, and only name and phone are kept, in input
     * order.
     */
    private fun mapChargerSharings(boltChargerSharings: List<ChargersModel.ChargerData.Charger.Sharing>?): List<BoltCharger.Charger.Sharing> {
        val sharingsList =  ArrayList<BoltCharger.Charger.Sharing>()
        boltChargerSharings?.forEach {boltSharings ->
            sharingsList.add(BoltCharger.Charger.Sharing(boltSharings.name,boltSharings.phone))
        }
        return sharingsList
    }

    /**
     * Keeps the input order; an empty list gives an empty list.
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
     * Throws NullPointerException when booking is null; use only where a booking is required.
     */
    private fun EarningInternal.requireBooking(): ChargerBooking = booking!!

    /**
     * Each `!!` throws NullPointerException when booking, bookingStart or bookingEnd is null, so
     * callers must only map earnings that carry a booking with both times set. A null
     * registrantCost or energyConsumed does not throw; Kotlin's nullable toString turns it into
     * the text "null".
     */
    private fun EarningInternal.toEarning(): Earning = Earning(
        bookingStartTime = booking?.bookingStart!!,
        bookingEndTime = booking?.bookingEnd!!,
        amount = booking!!.amount.toString(),
        cost = booking?.registrantCost.toString(),
        energyConsumed = booking?.energyConsumed.toString(),
        settlementStatus = booking!!.settlementStatus,
        transactionId = booking!!.transactionId
    )

    /**
     * The nested policy and its offers are converted too, so a null offers list stays null in the
     * result.
     */
    private fun SubscriptionInternal.toSubscription(): Subscription =
        Subscription(
            policy = subscriptionPolicyInternal.toSubscriptionPolicy(),
            subscriptionStartTime = startTime,
            subscriptionId = id,
            subscriptionEndTime = endTime,
            subscriptionStatus = status
        )

    private fun SubscriptionPolicyInternal.toSubscriptionPolicy(): SubscriptionPolicy =
        SubscriptionPolicy(
            policyName = name,
            description = description,
            id = id,
            offers = offers.toSubscriptionOffers(),
            type = type
        )

    /**
     * A null receiver gives null, while an empty list gives an empty list, so callers can tell the
     * two apart.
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
     * contactInfo and additionalInfo both come from contactInfoInternal, so they are either both
     * null or both present.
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
     * A null receiver gives null. cancelledCheque is always null in the result.
     */
    private fun BankDetailsInternal?.toBankInfo(): BankInfo? {
        this ?: return null
        return with(this) {
            BankInfo(
                bankAccount = bankAccount, bankName = bankName, cancelledCheque = null, ifsc = ifsc
            )
        }
    }

    /**
     * A null receiver gives null; otherwise only name, phone and email are copied.
     */
    private fun ContactInfoInternal?.mapContactInfo(): ContactInfo? = this?.let {
        ContactInfo(
            contactName = contactName,
            contactPhone = contactPhone,
            emailId = emailId,
        )
    }

    /**
     * PAN, Aadhaar and GSTIN are read from the contact info, so they are absent whenever contact
     * info is absent.
     */
    private fun PaymentAccountInternal.toAdditionalInfo(): AdditionalInfo? {
        val contactInfo = contactInfoInternal ?: return null
        return with(contactInfo) {
            AdditionalInfo(panNo, aadharNo, gstin)
        }
    }
}
