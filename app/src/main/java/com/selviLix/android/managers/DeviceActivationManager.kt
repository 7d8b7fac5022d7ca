/*
 * Finds a nearby charger over BLE, connects to one that is not yet activated, and activates it
 * with a key supplied by the caller. searchCharger starts a scan round with a 30 second timeout,
 * onScanResult connects to the first matching name, and onAuthenticationSuccessful either reports
 * the charger ready or skips an already-activated one and rescans. After onChargerConnected,
 * callers invoke activateCharger, and the result reaches the registered Callback.
 * connectionAttempted and ignoredDeviceNames carry state across scan rounds, and the owner's
 * ON_DESTROY tears everything down.
 */
package com.selviLix.android.managers

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import com.selviLix.android.BoltUser
import com.selviLix.android.ble.BleDiscoveryService
import com.selviLix.android.ble.BoltBleManager
import com.selviLix.android.ble.callback.ActivationStatusListener
import com.selviLix.android.ble.callback.BleManagerCallback
import com.selviLix.android.ble.callback.BoltScanCallback

import java.util.HashSet

import no.nordicsemi.android.support.v18.scanner.ScanResult

import timber.log.Timber

class DeviceActivationManager(private val owner: LifecycleOwner, private val appContext: Context) : LifecycleObserver, BoltScanCallback, BleManagerCallback {


    interface Callback {
        fun onConnectingToCharger()
        fun onChargerConnected()
        fun onChargerDisconnected()
        fun onChargerActivated()
        fun onError(message: String)
    }

    private var context: Context = appContext

    /**
     * Timer. To limit time duration of searching for chargers
     */
    private var timeoutHandler: Handler? = null
    private val timeoutMillis: Long = 1000 * 30 //30 Seconds

    /**
     * Reset by each startScanning and set by the first matching scan result, so only one
     * connection is tried per scan round; the timeout also reads it.
     */
    private var connectionAttempted = false

    private var discoveryService: BleDiscoveryService? = null
    private var bleManager: BoltBleManager? = null


    /**
     * Every notification goes through a safe call, so events are dropped while no callback is set.
     */
    private var callback: Callback? = null

    // Expected length of a charger's advertised name ("BOLT_" + id)
    private val nameLength = 17

    // Names of chargers found to be already activated; these are skipped while scanning
    private val ignoredDeviceNames = HashSet<String>()

    init {
        // Registering here is what makes onDestroy run when the owner is destroyed.
        owner.lifecycle.addObserver(this)
    }


    /**
     * Callback to listen for Charger activation success or failure
     */
    private val activationListener = object : ActivationStatusListener {
        // Only success disconnects; after a failure the connection is left open.
        override fun result(success: Boolean) {
            if (success) {
                Timber.d("Charger activated successfully")
                callback?.onChargerActivated()

                //Disconnect when activation was successful
                bleManager!!.disconnectFromDevice({ }, { _, _ -> })
            } else {
                Timber.d("Charger activation failed")
                callback?.onError("Unable to activate charger")
            }
        }
    }

    private var discoveryCallback = object : BleDiscoveryService.Callback {
        override fun onError(message: String) {
            callback?.onError(message)
        }
    }

    private fun startScanning() {
        discoveryService?.stopScan()
        // The previous service's scan is stopped first, so one scan runs at a time.
        discoveryService = BleDiscoveryService(context, this, null, "")
        connectionAttempted = false

        discoveryService?.setCallback(discoveryCallback)
        discoveryService?.startScan()

        // Each round gets a fresh manager, so later isConnected and connectionState checks refer
        // to this instance.
        bleManager = BoltBleManager(context, this)

        startTimeout()
    }

    /**
     * Limit searching for nearby Chargers
     */
    private fun startTimeout() {
        // Clearing pending callbacks keeps one timeout pending, so a rescan restarts the full 30
        // seconds.
        timeoutHandler?.removeCallbacksAndMessages(null)
        timeoutHandler = Handler(Looper.getMainLooper())
        timeoutHandler!!.postDelayed(
            {
                discoveryService?.stopScan()
                // Once a charger was seen, no "not found" error is raised, even if the connection
                // later fails.
                if (!connectionAttempted) {
                    callback?.onError("Unable to locate charger. Either the charger is switched off or you are standing too far from it (more than 10 feet).")
                }

            }, timeoutMillis
        )
    }


    private fun stopAndDisconnect() {
        timeoutHandler?.removeCallbacksAndMessages(null)
        discoveryService?.stopScan()

        // Both branches report a disconnect; nothing is reported if no manager exists.
        bleManager?.let {
            if (it.isConnected()) {
                Timber.d("disconnectFromDevice")
                it.disconnectFromDevice({ }, { _, _ -> })

                callback?.onChargerDisconnected()
            } else {
                callback?.onChargerDisconnected()
            }
        }
    }

    fun setCallBack(callback: Callback) {
        this.callback = callback
    }

    fun removeCallback() {
        this.callback = null
    }


    fun searchCharger() {
        bleManager = BoltBleManager(context, this)
        startScanning()
    }

    override fun onScanResult(callbackType: Int, result: ScanResult, boltUser: BoltUser?) {

        val device = result.device
        val deviceName = device.name
        if (deviceName.isNullOrEmpty()) return

        // For example, a 16-character name containing "BOLT_" is skipped.
        if (deviceName.contains("BOLT_") && deviceName.length == nameLength) {
            if (deviceName !in ignoredDeviceNames && !connectionAttempted) {

                // Set before the busy checks, so even when the manager is already connecting this
                // round makes no further attempts.
                connectionAttempted = true

                bleManager?.let {
                    if (it.isConnected()) return
                    if ((it.connectionState == BluetoothProfile.STATE_CONNECTING)) return

                    it.connectToDevice(device.address, null)

                }
            }
        }
    }

    override fun onAuthenticationSuccessful() {
        //Check Activation Status of already connected device
        bleManager?.let {
            // Any state other than 1 or 2 leaves the connection open with no callback.
            if (it.isConnected()) {
                // 2: charger already activated, 1: charger not yet activated
                if (it.chargerActivationState == 2) {
                    ignoredDeviceNames.add(it.bluetoothDevice!!.name)
                    it.disconnectFromDevice({ }, { _, _ -> })
                    // Rescanning resets connectionAttempted and the timeout, and the ignored name
                    // keeps this charger from being picked again.
                    startScanning()
                } else if (it.chargerActivationState == 1) {
                    callback?.onChargerConnected()
                }
            }
        }
    }

    override fun onAuthenticationFailed() {
        // The device is not added to ignoredDeviceNames, so the rescan may select it again.
        callback?.onChargerDisconnected()
        startScanning()
    }

    override fun onDeviceConnected(device: BluetoothDevice?) {

    }

    override fun onDeviceConnecting(device: BluetoothDevice?) {
        callback?.onConnectingToCharger()
    }

    override fun onDeviceDisconnected(device: BluetoothDevice?, status: Boolean?) {
        callback?.onChargerDisconnected()
    }

    fun activateCharger(chargerID: String, aesKey: String) {

        // Without a manager the call returns silently and the listener never fires.
        val chargerAESKey = bleManager ?: return

        // 10 = Base64.URL_SAFE | Base64.NO_WRAP
        val key = Base64.decode(aesKey, 10)

        chargerAESKey.activateCharger(key, chargerID, activationListener)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        stopAndDisconnect()
    }

}
