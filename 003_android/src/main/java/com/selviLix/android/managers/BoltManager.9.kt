package com.selviLix.android.managers

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import androidx.annotation.UiThread
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.selviLix.android.BoltUser
import com.selviLix.android.R
import com.selviLix.android.api.REVOSService
import com.selviLix.android.api.v3.data.ChargersModel
import com.selviLix.android.api.v3.data.SharingUser
import com.selviLix.android.ble.BoltBleManager
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.exception.BoltException
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.ui.activities.StorageRuntimePermissionActivity
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.nordicsemi.android.support.v18.scanner.ScanResult
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Coordinates the charger API calls with the BLE scan and connection callbacks, passing results to
 * Callback or OtaCallback.
 */
class BoltManager : LifecycleObserver, BoltScanCallback, BleManagerCallback {

    private val lifecycleOwner: LifecycleOwner
    private var job: Job? = null
    private var revosService: REVOSService
    private val repository: BoltRepositoryV3
    private var callback: Callback? = null
    private var bleDeviceMatched = false
    private var bleManager: BoltBleManager? = null
    private var chargerData: ChargersModel.ChargerData? = null
    private var boltUser: BoltUser? = null
    private var chargerToFind: ChargersModel.ChargerData? = null
    private var otaCallback: OtaCallback? = null

    @UiThread
    fun getKey(boltUser: BoltUser) {

        // With no stored user token this returns silently and no callback fires, unlike
        // pingCharger, which reports an error.
        val userToken = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE).getString("user_token_key", null)
            ?: return

        // All requests share one job field, so starting any request cancels whichever getKey,
        // shareCharger or pingCharger call is still running.
        job?.run {
            if (isActive) {
                cancel()
            }
        }

        // The work runs on lifecycleScope, so it is cancelled when lifecycleOwner is destroyed.
        // Results are posted back on Main.
        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {

                val key = repository.getKey(boltUser.apiToken, userToken)

                withContext(Dispatchers.Main) {
                    callback?.onKeyReceived(key)
                }
            } catch (e: BoltException) {
                withContext(Dispatchers.Main) {
                    callback?.onError(e.message.orEmpty())
                }
            }
        }
    }

    @UiThread
    fun shareCharger(boltUser: BoltUser, chargerId: String, sharingUserList: ArrayList<SharingUser>) {

        val userToken = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE).getString("user_token_key", null)
            ?: return

        job?.run {
            if (isActive) {
                cancel()
            }
        }

        // Body shape: {"chargerId":"C1","sharings":[{"name":"A","phone":"123"}]}. An empty list
        // still sends "sharings":[].
        val json = JSONObject()
        json.put("chargerId", chargerId)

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

                val response = repository.shareCharger(boltUser.apiToken, userToken, body)

                withContext(Dispatchers.Main) {
                    callback?.onChargerShared(response)
                }

            } catch (e: BoltException) {
                withContext(Dispatchers.Main) {
                    callback?.onError(e.message.orEmpty())
                }
            }
        }
    }

    @UiThread
    fun searchCharger(boltUser: BoltUser, chargerId: String) {

        // The stored user is needed later by onAuthenticationSuccessful, which does nothing while
        // boltUser is null.
        this.boltUser = boltUser

        fetchCharger(chargerId, boltUser)
    }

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

        // This scope is not tied to lifecycleOwner, so the ping can finish and call back after the
        // owner is gone.
        job = CoroutineScope(Dispatchers.IO).launch {
            try {

                val pingResult = repository.ping(boltUser.apiToken, userToken, bleName)

                withContext(Dispatchers.Main) {
                    // An empty ping result counts as not given, the same as any exception below.
                    callback?.isPingTaskGiven(pingResult.isNotEmpty())
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callback?.isPingTaskGiven(false)
                }
            }
        }
    }

    override fun onScanResult(callbackType: Int, result: ScanResult, boltUser: BoltUser?) {
        var device = result.device

        if (chargerData != null) {
            // MACs are compared upper-cased, so case differences match. Only the scanned address
            // is trimmed, not the stored one.
            val deviceBleMac = chargerData?.specification?.bleMac?.uppercase(Locale.ROOT)
            val foundDeviceBleMac = device.address.trim().uppercase(Locale.ROOT)

            val key = chargerData?.specification?.key?.trim()

            if (deviceBleMac == foundDeviceBleMac) {
                bleDeviceMatched = true
                // Connecting only when not already connected keeps repeated scan results for the
                // same device from reconnecting.
                if (bleManager != null && !bleManager!!.isConnected()) {
                    bleManager!!.connectToDevice(chargerData?.specification?.bleMac, key)
                }
            }
        }

        chargerToFind?.let {
            val deviceBleMac = it.specification?.bleMac?.uppercase(Locale.ROOT)
            val foundDeviceBleMac = device.address.trim().uppercase(Locale.ROOT)

            if (deviceBleMac == foundDeviceBleMac) {
                // This fires on every matching scan result, so the callback may be called more
                // than once for one charger.
                callback?.onChargerFound(
                    chargerToFind!!.charger.chargerId, device.getName(), "Charger " + chargerToFind!!.charger.chargerId + " found ")
            }
        }
    }

    override fun onAuthenticationSuccessful() {
        if (bleManager == null) return
        if (bleManager!!.isConnected) {
            val userDataToUse = boltUser ?: return

            // When both callbacks are set, the OTA flow takes precedence and no sync jobs start.
            if (otaCallback != null) {
                // OTA flow: connection and authentication successful
                otaCallback!!.onChargerFound()
                // Without the permission the download is not started here. The permission activity
                // is shown instead.
                if (hasStoragePermission(userDataToUse)) {
                    startOtaDownload(userDataToUse)
                } else {
                    // Ask for the storage permission first
                    val storagePermissionIntent =
                        Intent(userDataToUse.context, StorageRuntimePermissionActivity::class.java)
                    userDataToUse.context.startActivity(storagePermissionIntent)
                }
            } else if (callback != null) {
                // Sync session flow: connection and authentication successful
                startSyncJobs()
            }
        }
    }

    override fun onAuthenticationFailed() {
        // Only the OTA flow is told about failures. The sync Callback gets no notice.
        if (otaCallback != null) {
            otaCallback!!.onError("onAuthenticationFailed")
        }
    }

    override fun onDeviceConnected(device: BluetoothDevice?) {
        // Do Nothing.
    }

    override fun onDeviceDisconnected(device: BluetoothDevice?, status: Boolean?) {
        // Do Nothing.
    }

    override fun onDeviceConnecting(device: BluetoothDevice?) {
    }
}
