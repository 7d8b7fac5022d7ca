/*
 * Runs a Bluetooth LE scan through the Nordic compat scanner and forwards each result that has a
 * device address to the BoltScanCallback. Before scanning it checks location permissions and, from
 * Android 12, the scan permission; if one is missing it opens RuntimePermissionActivity and waits.
 * The service registers itself on the default EventBus at construction, restarts the scan when a
 * "Permission granted" status arrives, and reports an error through Callback on "Permission
 * Denied". All retries are posted to one main-looper Handler, which stopScan clears; cleanUp must
 * be called to unregister from EventBus.
 */
package com.selviLix.android.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import androidx.annotation.UiThread
import androidx.core.app.ActivityCompat
import com.selviLix.android.R
import com.selviLix.android.ble.callback.BoltScanCallback
import com.selviLix.android.eventbus.EventMessage
import com.selviLix.android.ui.activities.RuntimePermissionActivity
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanResult
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class BleDiscoveryService(
    private val context: Context,
    scanCallback: BoltScanCallback
) {

    private val boltScanCallback: BoltScanCallback = scanCallback
    private var callback: Callback? = null
    private var scanner: BluetoothLeScannerCompat = BluetoothLeScannerCompat.getScanner()
    private var bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private var handler: Handler? = Handler(Looper.getMainLooper())

    private var permissionGranted = PackageManager.PERMISSION_GRANTED
    /**
     * Used only as the delay before each enableBluetooth attempt; the scan itself runs until
     * stopScan.
     */
    private val scanPeriodMillis: Long = 5000
    private val locationPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * Only the first entry, BLUETOOTH_SCAN, is read, in checkBluetoothScanPermission.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    private val bluetoothPermissions = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT
    )

    /**
     * stopScan passes this same instance, so the scanner can match it to the running scan.
     */
    var scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)

            val largeString = result.device.address

            // Ignore results without a device address
            if (largeString == null || largeString.isEmpty()) {
                return
            }
            boltScanCallback.onScanResult(callbackType, result)
        }
    }

    interface Callback {
        fun onError(message: String)
    }

    /**
     * While the adapter is off, this calls enable (before Android 12, or when BLUETOOTH_CONNECT is
     * granted) and reposts itself every 5000 ms. The loop ends only once isEnabled is true or
     * stopScan clears the handler.
     */
    private fun enableBluetooth() {
        if (this.bluetoothAdapter!!.isEnabled.not()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == permissionGranted
            ) {
                bluetoothAdapter?.enable()
            }
            handler?.postDelayed({
                enableBluetooth()
            }, scanPeriodMillis)
        }
    }

    /**
     * Below Android 6 this returns true. Otherwise both fine and coarse location must be granted.
     * NEW_TASK is added because the context need not be an Activity.
     */
    private fun checkLocationPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (
                ActivityCompat.checkSelfPermission(
                    context,
                    locationPermissions[0]
                ) != permissionGranted
                ||
                ActivityCompat.checkSelfPermission(
                    context,
                    locationPermissions[1]
                ) != permissionGranted

            ) {
                val intent = Intent(context, RuntimePermissionActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return false
            }
        }

        return true
    }

    private fun checkBluetoothScanPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, bluetoothPermissions[0])
                != permissionGranted
            ) {
                val intent = Intent(context, RuntimePermissionActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return false
            }
        }

        return true
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    init {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Statuses are matched exactly and case-sensitively; any other status is ignored.
     */
    @Subscribe
    fun onEventBusMessage(event: EventMessage) {
        if (event.status == "Permission granted") {
            startScan()
        } else if (event.status == "Permission Denied") {
            callback?.let {
                it.onError(context.getString(R.string.failed_searching_for_charger))
            }
        }
    }

    /**
     * If a permission is missing, this returns and the scan resumes only through the EventBus
     * event. With the adapter off, each call posts enableBluetooth at +5000 ms and itself at +2000
     * ms: 0 s posts 5 s and 2 s, and 2 s posts 7 s and 4 s.
     */
    @UiThread
    fun startScan() {
        if (!checkLocationPermission()) {
            return
        }

        if (!checkBluetoothScanPermission()) {
            return
        }

        handler?.postDelayed({
            enableBluetooth()
        }, scanPeriodMillis)

        if (bluetoothAdapter!!.isEnabled) {
            scanner.startScan(scanCallback)
        } else {
            handler?.postDelayed({
                startScan()
            }, 2000)
        }
    }

    @UiThread
    fun stopScan() {

        scanner.stopScan(scanCallback)
        // The null token removes every pending enableBluetooth and startScan retry.
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * This does not stop a running scan; call stopScan first.
     */
    fun cleanUp() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }
}
