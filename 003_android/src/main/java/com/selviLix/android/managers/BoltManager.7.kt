package com.selviLix.android.managers

import androidx.annotation.UiThread
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.selviLix.android.BoltUser
import com.selviLix.android.api.v3.data.ChargersModel
import com.selviLix.android.api.v3.data.ChargersModel.ChargerData.Charger.STATUS.BOOKED
import com.selviLix.android.api.v3.data.ChargersModel.ChargerData.Charger.STATUS.CHARGING
import com.selviLix.android.api.v3.data.ChargersModel.ChargerData.Charger.STATUS.STOPPED
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.repository.BoltRepositoryV3
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

// Charger update and booking sync: both read the user's stored token, cancel any running job,
// send the energy consumed to the repository in a coroutine and then report the resulting
// charger status on the main thread.
class BoltManager : LifecycleObserver,
    BoltScanCallback,
    BleManagerCallback {

    private lateinit var lifecycleOwner: LifecycleOwner
    private var job: Job? = null
    private lateinit var repository: BoltRepositoryV3
    private var chargerData: ChargersModel.ChargerData? = null
    private var boltUser: BoltUser? = null
    var callback: Callback? = null

    @UiThread
    fun updateCharger(boltUser: BoltUser, chargerId: String, energyConsumed: Long) {
        val sharedPreferences =
            boltUser.context.getSharedPreferences("userPrefs", 0)
        // With no stored token this returns without cancelling the running job and without any
        // callback.
        val token = sharedPreferences.getString("user_token_key", null) ?: return
        // Cancels the previous request so an older result cannot overwrite chargerData or trigger
        // a callback after this call.
        if (job != null && job!!.isActive) job!!.cancel()
        this.boltUser = boltUser
        val bodyJson = JsonObject()
        // For energyConsumed = 1200 the body is {"energyConsumed":1200}.
        bodyJson.addProperty("energyConsumed", energyConsumed)
        val requestBody =
            bodyJson.toString().toRequestBody("application/json".toMediaTypeOrNull())
        // Runs on IO within the owner's lifecycle, so the request stops when the owner is
        // destroyed. lifecycleOwner and repository must already be set.
        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                chargerData =
                    repository.syncBookingData(chargerId, boltUser.apiToken, token, requestBody)
                // BOOKED, STOPPED and CHARGING mean the charger is in use. A null charger or any
                // other status goes on to BLE discovery.
                if (chargerData?.charger?.chargerStatus == BOOKED.name ||
                    chargerData?.charger?.chargerStatus == STOPPED.name ||
                    chargerData?.charger?.chargerStatus == CHARGING.name
                )
                    withContext(Dispatchers.Main) {
                        this@BoltManager.onOtaChargerInUseFailed(boltUser)
                    }
                else
                    withContext(Dispatchers.Main) {
                        this@BoltManager.startBleDiscovery(boltUser)
                    }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    this@BoltManager.onOtaUpdateFailed(boltUser)
                }
            }
        }
    }

    @UiThread
    fun syncBookingData(boltUser: BoltUser, chargerId: String, energyConsumed: Long) {
        val sharedPreferences =
            boltUser.context.getSharedPreferences("userPrefs", 0)
        val token = sharedPreferences.getString("user_token_key", null) ?: return
        if (job != null && job!!.isActive) job!!.cancel()
        this.boltUser = boltUser
        // Fires only after a token is found and before the request, so a missing token sends no
        // sync callbacks.
        callback?.onSyncStarted()
        val bodyJson = JsonObject()
        bodyJson.addProperty("energyConsumed", energyConsumed)
        val requestBody =
            bodyJson.toString().toRequestBody("application/json".toMediaTypeOrNull())
        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                chargerData =
                    repository.syncBookingData(chargerId, boltUser.apiToken, token, requestBody)
                // Uses the same in-use statuses as updateCharger.
                if ((chargerData?.charger?.chargerStatus == BOOKED.name ||
                            chargerData?.charger?.chargerStatus == STOPPED.name ||
                            chargerData?.charger?.chargerStatus == CHARGING.name)
                )
                    withContext(Dispatchers.Main) {
                        this@BoltManager.onChargerInUseSyncFailed(boltUser)
                    }
                else
                    withContext(Dispatchers.Main) {
                        this@BoltManager.onSyncInProgress(boltUser)
                    }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    this@BoltManager.onChargerUpdateSyncFailed(boltUser)
                }
            }
        }
    }

}
