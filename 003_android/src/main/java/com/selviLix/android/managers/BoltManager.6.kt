package com.selviLix.android.managers

import android.content.Context
import androidx.annotation.UiThread
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.selviLix.android.BoltUser
import com.selviLix.android.api.v3.data.BoltCharger
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.exception.BoltException
import com.selviLix.android.repository.BoltRepositoryV3
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

class BoltManager : LifecycleObserver, BoltScanCallback, BleManagerCallback {

    private val lifecycleOwner: LifecycleOwner
    private var job: Job? = null
    private val repository: BoltRepositoryV3


    /**
     * Edit the details of publish charger
     * @param charger
     */
    @UiThread
    fun editChargerDetails(boltUser: BoltUser, charger: BoltCharger) {
        //  Cancel job, if any running in background
        if (job?.isActive == true) {
            // Only one update runs at a time. Cancelling before the main-thread hand-off means a
            // superseded request never reaches notifyChargerUpdated.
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
                // Gson stores a null value as JsonNull, so a missing station still sends every
                // key, with null values.
                addProperty("stationName", charger.station?.stationName)
                addProperty("country", charger.station?.country)
                addProperty("address", charger.station?.address)
                addProperty("postalCode", charger.station?.postalCode)
                addProperty("state", charger.station?.state)
                addProperty("district", charger.station?.district)
                addProperty("city", charger.station?.city)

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
                val vehicleTypes = JsonArray().apply {
                    // vehicleType must be non-null. Otherwise `!!` throws here, before any request
                    // is sent.
                    charger.charger?.vehicleType!!.forEach { vehicleType ->
                        add(vehicleType)
                    }
                }
                add("vehicleType", vehicleTypes)
                addProperty("chargerStatus", charger.charger?.chargerStatus)

                // This `if` has no braces, so it guards only the next statement. restrictedFlag is
                // written only when chargerStatus equals one of the two restricted usage strings;
                // otherwise the key is left out of the body.
                if (charger.charger?.chargerStatus == BoltCharger.USAGE.RESTRICTED_PAID.toString() ||
                    charger.charger?.chargerStatus == BoltCharger.USAGE.RESTRICTED_FREE.toString())

                addProperty("restrictedFlag", charger.charger?.restrictedFlag)
            }

            add("charger", chargerJson)

            // payment details
            val paymentMethods = JsonArray().apply {
                // paymentDetails must be non-null. This throws even though the later fields read
                // it with `?.`.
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
                    // days must be non-null. Each entry becomes one {day, fromTime, toTime}
                    // object, in list order.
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
                addProperty("powerOutput", charger.specification?.powerOutput?.value)
                addProperty("autoCutOff", charger.specification?.autoCutOff?.value)
            }

            add("specification", specificationJson)
        }

        // Convert JsonObject to RequestBody
        val requestBody = chargerJson.toString().toRequestBody("application/json".toMediaTypeOrNull())

        // The request runs off the main thread. The job is kept so the next call can cancel it.
        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                // Send the update request with the Json body

                val data = repository.updateCharger(charger.charger?.chargerId!!, boltUser.apiToken, mToken, requestBody)

                // Deliver the updated charger on the main thread
                withContext(Dispatchers.Main) {
                    // The updated charger is delivered on the main thread only after the request
                    // succeeds.
                    notifyChargerUpdated(this@BoltManager, data)
                }
            } catch (exception: BoltException) {
                // A BoltException is only logged, so the caller gets no callback on failure.
                Timber.e(exception)

                // Exit the background job
                cancel()
            }
        }
    }

}
