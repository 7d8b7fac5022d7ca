/*
 * Starts the manager's BLE discovery for the captured user when invoked.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser

internal class OtaStartBleDiscoveryLambda(
    private val boltManager: BoltManager,
    private val boltUser: BoltUser
) {
    suspend operator fun invoke() {
        boltManager.startBleDiscovery(boltUser)
    }
}
