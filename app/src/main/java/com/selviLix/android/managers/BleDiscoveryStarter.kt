package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import kotlinx.coroutines.CoroutineScope
import timber.log.Timber

/** Starts the BLE discovery service of `BookingManager` for the given user. */
internal class BleDiscoveryStarter(
  private val `manager`: BookingManager,
  private val boltUser: BoltUser,
) {
  suspend fun invokeWithScope(scope: CoroutineScope) {
    Timber.d("startBleDiscoveryService")
    // The debug log comes first, so it is written even if starting discovery throws.
    this@BleDiscoveryStarter.manager.startBleDiscoveryService(this@BleDiscoveryStarter.boltUser)
  }
}
