/*
 * Declares a listener that gets each BLE scan result together with a nullable BoltUser.
 */
package com.selviLix.android.ble.callback

import com.selviLix.android.BoltUser
import no.nordicsemi.android.support.v18.scanner.ScanResult

interface BoltScanCallback {
    fun onScanResult(callbackType: Int, result: ScanResult, boltUser: BoltUser?)
}
