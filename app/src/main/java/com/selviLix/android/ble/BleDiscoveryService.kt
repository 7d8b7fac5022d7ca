/*
 * Runs a BLE scan and collects the names of devices named BOLT_ followed by 12 characters. On
 * stop, it enqueues one PingChargerLiveStatusWorker per collected name with WorkManager. Every
 * scan result with an address, matching or not, is also forwarded to scanListener with boltUser.
 * startScan first checks location permissions and, on API 31+, BLUETOOTH_SCAN, and opens
 * RuntimePermissionActivity when any is missing. The instance stays registered on the default
 * EventBus from init until cleanUp, so a later "Permission granted" message restarts startScan.
 */
package com.selviLix.android.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.UiThread
import androidx.core.app.ActivityCompat
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.selviLix.android.BoltUser
import com.selviLix.android.R
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.eventbus.EventMessage
import com.selviLix.android.ui.activities.RuntimePermissionActivity
import com.selviLix.android.worker.PingChargerLiveStatusWorker
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanResult
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class BleDiscoveryService(
    private val context: Context,
    private val scanListener: BoltScanCallback,
    private val boltUser: BoltUser? = null,
    private val apiToken: String
) {
    interface Callback {
        fun onError(message: String)
    }

    private val scanner = BluetoothLeScannerCompat.getScanner()
    /**
     * Holds device names, not addresses. scanCallback fills it, and stopScan turns it into work
     * and then clears it.
     */
    private val discoveredDevices = HashSet<String>()
    /**
     * This 5000 ms delay is used both for the first ensureBluetoothEnabled post and for each
     * repost.
     */
    private val scanPeriodMillis = 5 * 1000L

    /**
     * Only used to report a denied permission. While it is null, a denial goes unreported.
     */
    private var callback: Callback? = null

    private val requiredPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
    private val grantedResult = PackageManager.PERMISSION_GRANTED

    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private val handler: Handler? = Handler(Looper.getMainLooper())

    var scanCallback: ScanCallback


    init {
        // The isRegistered check avoids registering twice, which EventBus rejects with an
        // exception.
        if(EventBus.getDefault().isRegistered(this).not()){
            EventBus.getDefault().register(this)
        }
        scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                super.onScanResult(callbackType, result)
                val device: BluetoothDevice = result.device
                val deviceName = device.name
                val deviceAddress = device.address


                // A result without an address is dropped before it reaches scanListener.
                if (deviceAddress.isNullOrEmpty()){
                    return
                }

                // Check if the device's name has the specific format ("BOLT_XXXXXXXXXXXX")
                if (deviceName != null && deviceName.isNotEmpty()) {

                    val parts = deviceName.split("_")
                    // "BOLT_A1B2C3D4E5F6" splits into two parts with a 12-character suffix and
                    // passes. "BOLT_1234" fails the length test, and "BOLT_A_B" fails because it
                    // splits into three parts.
                    if (parts.size == 2 && parts[0] == "BOLT" && parts[1].length == 12) {
                        // This check limits the log line to the first sighting of each name. The
                        // stored value is the full name, which later becomes chargerId.
                        if(discoveredDevices.contains(device.name).not()){
                            Timber.d("Adding device ${device.name} to ping")
                            discoveredDevices.add(device.name)
                        }
                    }
                }
                // Notify the listener of every scan result
                scanListener.onScanResult(callbackType, result, boltUser)
            }

        }
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    @SuppressLint("MissingPermission")
    private fun hasLocationPermissions(): Boolean {
        // Below API 23 this returns true without checking. Otherwise both fine and coarse location
        // must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            (
                ActivityCompat.checkSelfPermission(
                    context,
                    requiredPermissions[0]
                ) != grantedResult ||
                    ActivityCompat.checkSelfPermission(
                        context,
                        requiredPermissions[1]
                    ) != grantedResult
                )
        ) {
            // Request location permissions
            val navigatorActivity = Intent(context, RuntimePermissionActivity::class.java)
            navigatorActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity. The outcome
            // comes back later as an EventMessage to onEventBusMessage.
            context.startActivity(navigatorActivity)

            return false
        }

        return true
    }

    private fun hasBluetoothScanPermission(): Boolean {
        // BLUETOOTH_SCAN is only checked on API 31+. Earlier versions pass straight through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != grantedResult
        ) {
            val navigatorActivity = Intent(context, RuntimePermissionActivity::class.java)
            navigatorActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(navigatorActivity)
            return false
        }

        return true
    }

    /**
     * This reposts itself every scanPeriodMillis until the adapter reports enabled. Without
     * BLUETOOTH_CONNECT on API 31+ it only waits for the user to switch Bluetooth on.
     */
    private fun ensureBluetoothEnabled() {
        if (bluetoothAdapter!!.isEnabled.not()){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == grantedResult
            ) {
                bluetoothAdapter?.enable()
            }
            // The loop stops once the adapter is enabled or when stopScan clears the handler.
            handler?.postDelayed({
                ensureBluetoothEnabled()
            }, scanPeriodMillis)
        }
    }

    @SuppressLint("MissingPermission")
    @Subscribe
    fun onEventBusMessage(eventMessage: EventMessage){

        // The status strings are matched exactly, including their different capitalisation. Any
        // other status is ignored.
        if (eventMessage.status == "Permission granted"){
            startScan()
        }
        else if (eventMessage.status == "Permission Denied"){
            callback?.let { it.onError(context.getString(R.string.failed_searching_for_charger)) }

        }

    }

    @SuppressLint("MissingPermission")
    @UiThread
    fun startScan() {
        // Check location permissions
        if (!hasLocationPermissions()) {
            // Handle permission denial
            return
        }
        if (!hasBluetoothScanPermission()) {
            return
        }
        // Enable Bluetooth adapter if not enabled
        handler?.postDelayed({
            // The enable attempt runs 5 s later, not right away, so the isEnabled test below sees
            // the adapter's current state.
            ensureBluetoothEnabled()
        }, scanPeriodMillis)

        // Start scanning for devices
        if (bluetoothAdapter!!.isEnabled) {

            scanner.startScan(scanCallback)

        }
        else {
            // Schedule the next scan after a delay
            handler?.postDelayed({
                // While Bluetooth stays off, startScan retries every 2000 ms. Each retry repeats
                // the permission checks and posts another delayed ensureBluetoothEnabled.
                startScan()
            }, 2000)
        }

    }

    @SuppressLint("MissingPermission")
    @UiThread
    fun stopScan() {
        scanner.stopScan(scanCallback)
        // A null token removes every pending post on this handler, cancelling both startScan
        // retries and ensureBluetoothEnabled reposts.
        handler?.removeCallbacksAndMessages(null) // Cancel any pending scan operation

        // Work requests to be executed simultaneously
        val workRequests = mutableListOf<OneTimeWorkRequest>()

        // The token from boltUser takes precedence over the constructor's apiToken.
        val apiToken = boltUser?.apiToken ?: this.apiToken
        // Check if there are any discovered devices
        if (discoveredDevices.isNotEmpty()) {
            // Create and add work requests for each discovered device to the list
            discoveredDevices.forEach { chargerId ->
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresCharging(false)
                    .build()
                // Each worker receives the full device name as chargerId plus the token, and only
                // runs on a connected network.
                val data = workDataOf(
                    "chargerId" to chargerId,
                    "apiToken" to apiToken
                )

                val workRequest = OneTimeWorkRequestBuilder<PingChargerLiveStatusWorker>()
                    .setInputData(data)
                    .setConstraints(constraints)
                    .build()

                workRequests.add(workRequest)
            }

            // Enqueue all work requests simultaneously
            WorkManager.getInstance(context)
                .beginWith(workRequests)
                .enqueue()
        }

        // Clear the discovered devices set
        discoveredDevices.clear()
    }



    /**
     * Call this when the service is done with. Until then, EventBus keeps a reference and keeps
     * delivering permission events to this instance.
     */
    fun cleanUp() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }
}
