package com.selviLix.android.managers

import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.UiThread
import androidx.core.app.ActivityCompat
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.selviLix.android.BoltUser
import com.selviLix.android.R
import com.selviLix.android.api.REVOSService
import com.selviLix.android.api.v3.data.BoltChargersOnMap
import com.selviLix.android.api.v3.data.ChargersModel
import com.selviLix.android.api.v3.data.NearestChargersListOnMap
import com.selviLix.android.ble.BleDiscoveryService
import com.selviLix.android.ble.BoltBleManager
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.eventbus.EventMessage
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.repository.MainRepository
import com.google.gson.JsonObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class BoltManager(private val lifecycleOwner: LifecycleOwner, private var client: REVOSService, private val mainRepository: MainRepository) :
    LifecycleObserver,
    BoltScanCallback,
    BleManagerCallback {

    private val repository: BoltRepositoryV3 = BoltRepositoryV3(client)
    var callback: Callback? = null
    // Set once the charger has been located during a BLE scan
    private var isChargerFound: Boolean = false
    private var bleDiscoveryService: BleDiscoveryService? = null
    var bleManager: BoltBleManager? = null
    private var chargerData: ChargersModel.ChargerData? = null
    private var currentUser: BoltUser? = null
    private var job: Job? = null
    private var permissionGranted: Int = PackageManager.PERMISSION_GRANTED
    private lateinit var permissions: Array<String>
    private var otaFile: File? = null
    var otaCallback: OtaCallback? = null

    private fun updateOtaStatus(boltUser: BoltUser) {
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return
        // One job field is shared by the OTA status update and both charger queries, so starting
        // any of them cancels whichever is still running.
        if (job?.isActive == true) job?.cancel()
        val bodyJsonObject = JsonObject()
        bodyJsonObject.addProperty("status", ChargersModel.ChargerData.Specification.OTA_STATUS.UPDATED.name)
        // chargerData must be set before this call. It is read here, outside the coroutine, so a
        // null throws to the caller and no callback fires.
        bodyJsonObject.addProperty("version", chargerData!!.specification.expectedFirmware)
        val requestBody = bodyJsonObject.toString().toRequestBody("application/json".toMediaTypeOrNull())
        // A null bleManager throws inside the try, so it is reported through onOtaUpdateFailed
        // rather than crashing.
        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                repository.updateDeviceOtaStatus(bleManager!!.chargerUID, boltUser.apiToken, userToken, requestBody)
                // Callbacks are always delivered on the main thread. The companion handlers are
                // marked @UiThread for this reason.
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

    internal fun deleteOtaFile() {
        // Does nothing when no file was assigned or it was already removed.
        if (otaFile != null && otaFile!!.exists()) {
            otaFile!!.delete()
        }
    }

    /**
     * Returns false on an IOException instead of throwing, so callers must check the result.
     */
    private fun writeToFile(data: ByteArray, file: File): Boolean {
        return try {
            val stream = FileOutputStream(file)
            stream.write(data)
            stream.close()
            true
        } catch (e: IOException) {
            false
        }
    }

    private fun isPermissionGranted(boltUser: BoltUser): Boolean {
        // Only the first entry of permissions is checked. permissions is lateinit, so it must be
        // assigned before this call.
        return ActivityCompat.checkSelfPermission(boltUser.context, permissions[0]) == permissionGranted
    }

    private fun onScanTimeout(boltUser: BoltUser) {
        // The scan is stopped whether or not the charger was found. A failure is sent to both
        // callbacks only when it was not found.
        bleDiscoveryService?.stopScan()
        if (!isChargerFound) {
            otaCallback?.onOtaUpdateFailed(boltUser.context.getString(R.string.unable_to_locate_charger))
            callback?.onSyncFailed(boltUser.context.getString(R.string.unable_to_locate_charger))
        }
    }

    @Subscribe
    fun onEventBusMessage(event: EventMessage) {
        when (event.status) {
            "Storage Permission granted" -> startOtaDownload(currentUser!!)
            "Permission Denied" -> {}
        }
    }

    fun setCallBack(callback: Callback) {
        this.callback = callback
    }

    fun setOtaCallBack(callback: OtaCallback) {
        this.otaCallback = callback
    }

    @UiThread
    fun getChargers(
        boltUser: BoltUser,
        latTop: Double,
        lngLeft: Double,
        latBottom: Double,
        lngRight: Double,
    ) {
        // The running job is cancelled before the token check. With no stored token, the earlier
        // request is dropped and no callback fires.
        if (job?.isActive == true) job?.cancel()
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return
        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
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

    @UiThread
    fun getNearestChargers(
        boltUser: BoltUser,
        lat: Double,
        lng: Double,
    ) {
        if (job?.isActive == true) job?.cancel()
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        // With no stored token this returns silently, and neither callback is invoked.
        val userToken = sharedPreferences.getString("user_token_key", null) ?: return
        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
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
     * The handlers take the manager explicitly so the coroutine can pass this@BoltManager from
     * inside its own scope.
     */
    companion object {
        @UiThread
        private fun onOtaStatusUpdated(bm: BoltManager) {
            bm.otaCallback?.onOtaUpdateSuccess()
        }

        @UiThread
        private fun onOtaStatusUpdateFailed(bm: BoltManager, boltUser: BoltUser) {
            val context: Context = boltUser.context
            bm.otaCallback?.onOtaUpdateFailed(context.getString(R.string.sync_failed))
        }

        @UiThread
        private fun onChargersRetrieved(chargers: List<BoltChargersOnMap>, bm: BoltManager) {
            // An empty result is reported as a sync failure, not as an empty success.
            if (chargers.isNotEmpty()) {
                bm.callback?.onChargersSynced(chargers)
            } else {
                bm.callback?.onChargersSyncFailed("No charger found")
            }
        }

        @UiThread
        private fun onChargersRetrieveFailed(bm: BoltManager, boltUser: BoltUser) {
            val context: Context = boltUser.context
            bm.callback?.onChargersSyncFailed(context.getString(R.string.sync_failed))
        }

        @UiThread
        private fun onNearestChargerListRetrieve(chargers: List<NearestChargersListOnMap>, bm: BoltManager) {
            // An empty list is reported as a failure with a literal message instead of a string
            // resource.
            if (chargers.isNotEmpty()) {
                bm.callback?.onNearestChargersSynced(chargers)
            } else {
                bm.callback?.onChargersSyncFailed("No charger data found")
            }
        }

        @UiThread
        private fun onNearestChargerListRetrieveFailed(bm: BoltManager, boltUser: BoltUser) {
            val context: Context = boltUser.context
            bm.callback?.onNearestChargersSyncFailed(context.getString(R.string.sync_failed))
        }
    }
}
