/*
 * Registers a charger in two halves, one on the server and one over BLE. First it checks on the
 * server that a charger ID is not yet registered and loads product models. Then it scans for a
 * charger whose BLE name matches, connects and waits for authentication. Next it posts
 * registration JSON that carries a freshly generated random key. With the charger data the server
 * returns, it activates the charger over BLE. The usual order is isChargerUIDAlreadyRegistered,
 * then scan, onScanResult, onAuthenticationSuccessful, onChargerConnected, registerCharger and
 * finally activationStatusListener. Shared state (bleManager, boltUser, job, connectionAttempted)
 * links these steps, and isChargerUIDAlreadyRegistered must run first because it is where
 * bleManager and boltUser are assigned.
 */
package com.selviLix.android.managers

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.annotation.UiThread
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.selviLix.android.BoltUser
import com.selviLix.android.R
import com.selviLix.android.api.v3.data.BoltCharger
import com.selviLix.android.api.v3.data.ChargersModel
import com.selviLix.android.ble.BleDiscoveryService
import com.selviLix.android.ble.BoltBleManager
import com.selviLix.android.ble.callback.ActivationStatusListener
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.data.Product
import com.selviLix.android.exception.BoltException
import com.selviLix.android.network.checkBluetoothStatus
import com.selviLix.android.repository.BoltRepositoryV3
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import no.nordicsemi.android.support.v18.scanner.ScanResult
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber

/**
 * Adds itself as a lifecycle observer in init, so onDestroy runs when the owner is destroyed. It
 * passes itself as the listener to the BleDiscoveryService and BoltBleManager it creates, and
 * receives their scan and connection events here.
 */
class RegisterChargerManager(lifecycleOwner: LifecycleOwner) : LifecycleObserver, BoltScanCallback,
    BleManagerCallback {

    /**
     * All network calls go through this repository: the registration check, product models,
     * registration and key update.
     */
    internal val repository = BoltRepositoryV3()
    /**
     * Holds the most recently launched coroutine. isChargerUIDAlreadyRegistered, registerCharger,
     * updateChargerAesKeyToActivate and onDestroy cancel it when active; the other launchers
     * overwrite it without cancelling.
     */
    private var job: Job? = null
    /**
     * Some of these events are raised from Dispatchers.IO coroutines, onError among them, so
     * implementations must switch to the main thread themselves before touching views.
     */
    interface Callback {
        fun onConnectingToCharger()
        fun onChargerConnected()
        fun onChargerDisconnected()
        fun onChargerRegisteredAndActivated()
        fun onActivationAttemptSuccessful()
        fun onError(message: String)
    }

    private var callback: Callback? = null
    private var bleDiscoveryService: BleDiscoveryService? = null
    private var bleManager: BoltBleManager? = null
    private var products: List<Product> = emptyList()
    /**
     * Replaced by a new main-looper handler on every scheduleScanTimeout call, after its pending
     * posts have been removed.
     */
    private var handler: Handler? = null
    /**
     * 150000 ms is 150 seconds, or 2.5 minutes of scanning before the timeout fires.
     */
    private val scanTimeoutMillis = 150000L
    /**
     * Reset to false at each scan start and set true by the first matching scan result, so only
     * one connect is tried per scan. The timeout also reads it to decide whether to report that no
     * charger was found.
     */
    private var connectionAttempted = false
    internal var boltUser: BoltUser? = null
    /**
     * A device name must be exactly this many characters and contain "BOLT_" to be accepted in
     * onScanResult.
     */
    private val bleNameLength = 17
    /**
     * Names of chargers found in activation state 2; onScanResult skips them for as long as this
     * manager lives.
     */
    private val activatedDeviceNames = HashSet<String>()

    private val bleDiscoveryCallback = object : BleDiscoveryService.Callback {
        override fun onError(message: String) {
            callback?.onError(message)
        }
    }
    /**
     * Receives the outcome of BoltBleManager.activateCharger started in activateRegisteredCharger.
     * On success it notifies the UI and then drops the BLE link; on failure it reports an error
     * and stays connected.
     */
    private val activationStatusListener = ActivationStatusListener { activationSuccessful ->
        if (activationSuccessful) {
            Timber.d("Charger activated successfully")
            callback?.onChargerRegisteredAndActivated()

            // Both disconnect handlers are empty, so the result of the disconnect itself is
            // neither awaited nor reported.
            bleManager!!.disconnectFromDevice({

            }, { _, _ ->

            })
        } else {
            Timber.d("Charger register failed")
            callback?.onError("Unable to activate charger")
        }
    }

    init {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    fun setCallBack(callback: Callback) {
        this.callback = callback
    }

    /**
     * Removing earlier posts first means a restarted scan leaves only one live timer. When the
     * timer fires it stops the scan, and it reports an error only if no matching device was seen
     * during that scan.
     */
    private fun scheduleScanTimeout(boltUser: BoltUser) {
        handler?.removeCallbacksAndMessages(null)
        handler = Handler(Looper.getMainLooper())
        handler?.postDelayed({
            bleDiscoveryService?.stopScan()
            if (!connectionAttempted) {
                callback?.onError(boltUser.context.getString(R.string.unable_to_locate_charger))
            }
        }, scanTimeoutMillis)
    }

    /**
     * Creates a new BoltBleManager on each call and requires a saved user token; without one it
     * reports an error and starts nothing. The server check and product fetch run on an IO
     * coroutine, and scanning is then started back on the main thread.
     */
    @UiThread
    fun isChargerUIDAlreadyRegistered(boltUser: BoltUser, chargerId: String) {
        this.boltUser = boltUser
        bleManager = BoltBleManager(boltUser.context, this)
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val savedToken = sharedPreferences.getString("user_token_key", null)

        if (savedToken == null) {
            callback?.onError(boltUser.context.getString(R.string.no_user_login))
            return
        }
        if (job != null && job!!.isActive) {
            job?.cancel()
        }
        job = CoroutineScope(Dispatchers.IO).launch {
            // Any BoltException during the check counts as not registered, so a failed check still
            // goes on to fetch products and scan.
            val isChargerRegistered = isChargerRegistered(chargerId, boltUser, savedToken)
            if (isChargerRegistered) {
                callback?.onError(boltUser.context.getString(R.string.charger_uid_exists_error_message))
                cancel()
                return@launch
            } else {
                products = fetchProducts(boltUser, savedToken)
                withContext(Dispatchers.Main) {
                    startBleDiscoveryService(boltUser)
                }
            }
        }
    }

    /**
     * Restarts scanning with the stored boltUser, which must have been set earlier, normally by
     * isChargerUIDAlreadyRegistered.
     */
    @UiThread
    fun connectToDevice() {
        Timber.d("Connection_attempt connect to device")
        startBleDiscoveryService(boltUser!!)
    }

    /**
     * Returns silently when no BLE device is known to bleManager or no token is saved. The JSON
     * body is built on the calling thread, and only the network calls run on IO.
     */
    @UiThread
    fun registerCharger(
        boltUser: BoltUser, charger: BoltCharger
    ) {
        if (job != null && job!!.isActive) {
            job?.cancel()
        }
        if (bleManager == null || bleManager!!.bluetoothDevice == null) {
            return
        }

        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val savedToken = sharedPreferences.getString("user_token_key", null) ?: return

        // vehicleType, acceptedPaymentModes and availability days are dereferenced with !!, so a
        // null list throws a NullPointerException here on the calling thread, before any request
        // is made.
        val chargerJson = JsonObject().apply {
            add("station", JsonObject().apply {
                addProperty("stationName", charger.station?.stationName)
                addProperty("country", charger.station?.country)
                addProperty("address", charger.station?.address)
                addProperty("postalCode", charger.station?.postalCode)
                addProperty("state", charger.station?.state)
                addProperty("district", charger.station?.district)
                addProperty("city", charger.station?.city)
                add("location", JsonObject().apply {
                    addProperty("latitude", charger.station?.location?.latitude)
                    addProperty("longitude", charger.station?.location?.longitude)
                })
            })

            add("incharge", JsonObject().apply {
                addProperty("name", charger.incharge?.name)
                // The number is always prefixed with "+91". Through Kotlin string concatenation, a
                // null phoneNumber becomes the text "+91null".
                addProperty("phoneNumber", "+91" + charger.incharge?.phoneNumber)
                addProperty("email", charger.incharge?.email)
            })

            add("charger", JsonObject().apply {
                addProperty("chargerId", charger.charger?.chargerId)
                addProperty("chargerName", charger.charger?.chargerName)
                addProperty("usageType", charger.charger?.usageType)
                addProperty("modelId", charger.charger?.modelId)
                add("vehicleType", JsonArray().apply {
                    charger.charger?.vehicleType!!.forEach { add(it) }
                })
                addProperty("chargerStatus", charger.charger?.chargerStatus)
                addProperty("restrictedFlag", charger.charger?.restrictedFlag)
            })

            add("paymentDetails", JsonObject().apply {
                add("acceptedPaymentModes", JsonArray().apply {
                    charger.paymentDetails?.acceptedPaymentModes!!.forEach { add(it) }
                })
                addProperty("paymentMethodId", charger.paymentDetails?.paymentMethodId)
                addProperty("baseAmount", charger.paymentDetails?.baseAmount)
                addProperty("costPerkWh", charger.paymentDetails?.costPerkWh)
                addProperty("ownerCostPerkWh", charger.paymentDetails?.ownerCostPerkWh)
                addProperty("chargePerHour", charger.paymentDetails?.chargePerHour)
                addProperty("tariffMode", charger.paymentDetails?.tariffMode)
            })

            add("availability", JsonObject().apply {
                addProperty("twentyFourSeven", charger.availability?.twentyFourSeven)
                addProperty("timeZone", charger.availability?.timeZone)
                add("days", JsonArray().apply {
                    charger.availability?.days!!.forEach {
                        add(JsonObject().apply {
                            addProperty("day", it.day)
                            addProperty("fromTime", it.fromTime)
                            addProperty("toTime", it.toTime)
                        })
                    }
                })
            })

            // MAC, name and firmware are taken from the currently connected charger, tying the
            // registration record to that exact device.
            add("specification", JsonObject().apply {
                addProperty("bleMac", bleManager!!.bluetoothDevice!!.address)
                addProperty("bleName", bleManager!!.bluetoothDevice!!.name)
                addProperty("firmware", bleManager!!.chargerFirmwareVersion)
                // A new random key is sent with each registration. Activation later uses the key
                // in the server's response (specification.key), not this local value.
                addProperty("key", generateAesKey())
            })
        }

        val requestBody = chargerJson.toString().toRequestBody("application/json".toMediaTypeOrNull())
        val stage = boltUser.context.getString(R.string.cf_stage)
        // Products are refetched only if the earlier fetch left the list empty. A null
        // registration result and any thrown exception both end in onError; if the exception has
        // no message, the text "null" is reported.
        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                if (products.isEmpty()) {
                    products = fetchProducts(boltUser, savedToken)
                }
                val registeredCharger = repository.registerCharger(
                    boltUser.apiToken,
                    stage,
                    savedToken,
                    requestBody
                )

                if (registeredCharger != null) {
                    activateRegisteredCharger(registeredCharger)
                } else {
                    callback?.onError(boltUser.context.getString(R.string.failed_to_register_charger))
                    cancel()
                }
            } catch (e: Exception) {
                callback?.onError(e.message.toString())
                Timber.e(e)
                cancel()
            }
        }
    }

    /**
     * Example: a 17-character name containing "BOLT_" that is not in activatedDeviceNames triggers
     * a connect, while a 16-character name is ignored. Only the first match per scan leads to a
     * connect, and only when bleManager is neither connected nor already connecting; if bleManager
     * is null the == false check fails and nothing happens.
     */
    override fun onScanResult(callbackType: Int, result: ScanResult, boltUser: BoltUser?) {
        val device = result.device
        val deviceName = result.device.name
        if (!deviceName.isNullOrEmpty() && deviceName.contains("BOLT_") && deviceName.length == bleNameLength && !activatedDeviceNames.contains(
                deviceName
            )
        ) {
            if (!connectionAttempted) {
                connectionAttempted = true
                if (bleManager?.isConnected == false && bleManager?.connectionState != BluetoothProfile.STATE_CONNECTING) {
                    bleManager?.connectToDevice(device.address, null)
                }
            }
        }
    }

    /**
     * Runs after the BLE link is authenticated. State 2 remembers the charger's name and
     * disconnects, state 1 tells the UI the charger is ready for registration, and any other state
     * does nothing.
     */
    override fun onAuthenticationSuccessful() {
        if (bleManager == null) {
            return
        }
        if (!bleManager!!.isConnected) {
            return
        }
        // Chargers in state 2 are remembered and skipped on later scans
        if (bleManager!!.chargerActivationState == 2) {
            activatedDeviceNames.add(bleManager!!.bluetoothDevice!!.name)
            bleManager!!.disconnectFromDevice({

            }, { _, _ ->

            })
        } else if (bleManager!!.chargerActivationState == 1) {
            callback?.onChargerConnected()
        }
    }

    /**
     * Failed authentication is surfaced to the UI only as a disconnect; no error message is sent.
     */
    override fun onAuthenticationFailed() {
        Timber.d("Connection_attempt onAuthenticationFailed")
        callback?.onChargerDisconnected()
    }

    /**
     * Stays silent until boltUser has been assigned, so connects made before a user is known
     * produce no UI event.
     */
    override fun onDeviceConnecting(device: BluetoothDevice?) {
        if (boltUser == null) {
            return
        }
        callback?.onConnectingToCharger()
    }

    override fun onDeviceConnected(device: BluetoothDevice?) {
    }

    /**
     * Only status true restarts the scan; false or null does nothing. After a state-2 charger is
     * dropped, the restarted scan then skips that name. The coroutine switches to Main at once,
     * because scanning and the timeout handler are started from the main thread.
     */
    override fun onDeviceDisconnected(device: BluetoothDevice?, status: Boolean?) {
        job = CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                if (status == true) {
                    Timber.d("Re-connecting to device for activation")
                    startBleDiscoveryService(boltUser!!)
                }
            }
        }
    }
    /**
     * Restarts scanning on the main thread for the given user without assigning the boltUser
     * field; later events still read that field.
     */
    @UiThread
    fun connectToDeviceForActivation(boltUser: BoltUser) {
        job = CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                Timber.d("Connecting to device for activation attempt")
                startBleDiscoveryService(boltUser)
            }
        }
    }

    /**
     * Posts only a new random key for an existing charger, whose chargerId must be non-null.
     * Success is not reported; a null result or a BoltException reports failure, while other
     * exception types are not caught here. It returns silently if no token is saved.
     */
    fun updateChargerAesKeyToActivate(boltUser: BoltUser, charger: BoltCharger) {
        if (job != null && job!!.isActive) {
            job?.cancel()
        }
        val sharedPreferences = boltUser.context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
        val savedToken = sharedPreferences.getString("user_token_key", null)
        if (savedToken == null) {
            return
        }
        val chargerJson = JsonObject().apply {
            add("specification", JsonObject().apply {
                addProperty("key", generateAesKey())
            })
        }
        val requestBody = chargerJson.toString().toRequestBody("application/json".toMediaTypeOrNull())
        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                val registeredCharger = repository.updateCharger(charger.charger?.chargerId!!, boltUser.apiToken, savedToken, requestBody)
                if (registeredCharger == null) {
                    callback?.onError(boltUser.context.getString(R.string.failed_to_activate_charger))
                    cancel()
                }
            } catch (e: BoltException) {
                Timber.e(e)
                callback?.onError(boltUser.context.getString(R.string.failed_to_activate_charger))
                cancel()
            }
        }
    }

    /**
     * runBlocking blocks the calling thread until the repository answers; here that is an IO
     * worker inside the coroutine of isChargerUIDAlreadyRegistered.
     */
    private fun isChargerRegistered(chargerId: String, boltUser: BoltUser, savedToken: String): Boolean {
        return runBlocking(Dispatchers.IO) {
            async {
                try {
                    repository.checkIfChargerRegistered(boltUser, savedToken, chargerId)
                } catch (e: BoltException) {
                    Timber.e(e)
                    false
                }
            }.await()
        }
    }

    /**
     * Blocks the caller in the same way; a BoltException gives an empty list, and registerCharger
     * treats an empty list as a reason to fetch again.
     */
    private fun fetchProducts(boltUser: BoltUser, savedToken: String): List<Product> {
        return runBlocking(Dispatchers.IO) {
            async {
                try {
                    repository.getChargerModel(boltUser.apiToken, savedToken)
                } catch (e: BoltException) {
                    Timber.e(e)
                    emptyList()
                }
            }.await()
        }
    }

    /**
     * 16 random bytes make a 128-bit key. URL-safe Base64 without line wrapping keeps its padding,
     * so 16 bytes encode to 24 characters, the last two being "=".
     */
    private fun generateAesKey(): String {
        val secureRandom = SecureRandom()
        val key = ByteArray(16)
        secureRandom.nextBytes(key)
        return Base64.encodeToString(key, Base64.NO_WRAP or Base64.URL_SAFE)
    }

    /**
     * Decodes with the same flags that generateAesKey uses and sends the key bytes and chargerId
     * over BLE; the result arrives at activationStatusListener. It does nothing if bleManager is
     * null.
     */
    private fun activateRegisteredCharger(registeredCharger: ChargersModel.ChargerData) {
        if (bleManager == null) {
            return
        }
        val aesKey = registeredCharger.specification.key
        val aesKeyByteArray = Base64.decode(aesKey, Base64.NO_WRAP or Base64.URL_SAFE)
        val chargerId = registeredCharger.charger.chargerId
        bleManager!!.activateCharger(aesKeyByteArray, chargerId, activationStatusListener)
    }
    /**
     * Stops and cleans up any earlier discovery service before replacing it, so this manager
     * drives only one scan at a time. The flag reset and the fresh timeout give each scan its own
     * 150-second window.
     */
    private fun startBleDiscoveryService(boltUser: BoltUser) {
        checkBluetoothStatus()
        connectionAttempted = false
        bleDiscoveryService?.stopScan()
        bleDiscoveryService?.cleanUp()
        bleDiscoveryService = BleDiscoveryService(boltUser.context, this, boltUser, boltUser.apiToken)
        bleDiscoveryService?.setCallback(bleDiscoveryCallback)
        bleDiscoveryService?.startScan()
        scheduleScanTimeout(boltUser)
    }
    /**
     * Cancels the running job, any pending scan timeout, and the scan itself, and disconnects a
     * connected charger, when the owner is destroyed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        if (job != null && job!!.isActive) {
            job?.cancel()
        }
        handler?.removeCallbacksAndMessages(null)
        bleDiscoveryService?.stopScan()
        bleDiscoveryService?.cleanUp()
        // Disconnects only an already connected charger; the empty handlers mean destruction
        // neither waits for nor reports the disconnect.
        if (bleManager?.isConnected == true) {
            bleManager?.disconnectFromDevice({
            }, { _, _ ->
            })
        }
    }
}
