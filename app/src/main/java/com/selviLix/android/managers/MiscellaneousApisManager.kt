/*
 * Runs two network lookups through a repository on the IO dispatcher and passes the results to
 * registered listeners. Callers register a Callback with addCallback, then call
 * isChargerFromRupeeCampaign or getVehicles. Each call maps the repository result and switches to
 * the Main dispatcher before notifying every registered callback. Any exception instead triggers
 * onError on each callback and is logged. All requests share one listener set, so every callback
 * hears the results of both lookups.
 */
package com.selviLix.android.managers

import com.selviLix.android.api.v3.data.ChargerRupeeCampaignCheckModel
import com.selviLix.android.api.v3.data.ChargerVehicleModel
import com.selviLix.android.repository.BoltRepositoryV3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

object MiscellaneousApisManager {

    private val repository = BoltRepositoryV3()
    /**
     * Set semantics: registering the same callback twice keeps one entry, and removeCallback
     * matches by equality.
     */
    private var callbacks = HashSet<Callback>()

    /**
     * Every method has an empty default body, so an implementer overrides only the events it cares
     * about.
     */
    interface Callback {
        fun vehicleList(vehicles: ArrayList<ChargerVehicleModel.ChargerVehicleModel>) {}
        fun isChargerFromRupeeCampaign(isRupeeCampaign: ChargerRupeeCampaignCheckModel.ChargerRupeeCampaignCheckData) {}
        fun onError(message: String?) {}
    }

    private fun mapRupeeCampaignResponse(walletFromNetwork: ChargerRupeeCampaignCheckModel.ChargerRupeeCampaignCheckData): ChargerRupeeCampaignCheckModel.ChargerRupeeCampaignCheckData {

        // Builds a new instance carrying only chargerId and isRupeeCharger from the network data.
        return ChargerRupeeCampaignCheckModel.ChargerRupeeCampaignCheckData(
            walletFromNetwork.chargerId,
            walletFromNetwork.isRupeeCharger,
        )
    }

    private fun mapVehicleListResponse(vehiclesList: ArrayList<ChargerVehicleModel.ChargerVehicleModel>): ArrayList<ChargerVehicleModel.ChargerVehicleModel> {

        // Returns the repository's list as-is, without copying it.
        return vehiclesList
    }

    fun addCallback(callback: Callback) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: Callback) {
        callbacks.remove(callback)
    }

    fun isChargerFromRupeeCampaign(chargerID: String?) {
        // Each call creates a new scope that no lifecycle owns, so the result goes to whichever
        // callbacks are registered when it arrives.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val campaignFromNetwork = repository.isChargerFromRupeeCampaign(chargerID)
                val campaignModel = mapRupeeCampaignResponse(campaignFromNetwork)
                // Listeners are invoked on Main so they may update UI directly.
                withContext(Dispatchers.Main) {
                    callbacks.forEach { it ->
                        it.isChargerFromRupeeCampaign(campaignModel)
                    }
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callbacks.forEach {
                        it.onError("unable to fetch rupee campaign details")
                    }
                    Timber.e(e)
                }
            }
        }
    }

    fun getVehicles(key: String?) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val vehiclesFromNetwork = repository.getChargerVehicles(key)
                val model = mapVehicleListResponse(vehiclesFromNetwork)
                withContext(Dispatchers.Main) {
                    callbacks.forEach { it ->
                        it.vehicleList(model)
                    }
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callbacks.forEach {
                        it.onError("unable to fetch rupee campaign details")
                    }
                    Timber.e(e)
                }
            }
        }
    }


}
