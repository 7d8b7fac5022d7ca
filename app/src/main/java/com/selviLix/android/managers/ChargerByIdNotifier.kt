package com.selviLix.android.managers

import com.selviLix.android.api.v3.data.BoltCharger
import kotlinx.coroutines.CoroutineScope

/** Passes a charger looked up by id to every `BookingManager` callback. */
internal class ChargerByIdNotifier(
  private val `manager`: BookingManager,
  private val boltCharger: BoltCharger,
) {
  suspend fun invokeWithScope(scope: CoroutineScope) {
    for (callback in this@ChargerByIdNotifier.manager.callbacks) {
      // With no registered callbacks the looked-up charger goes nowhere; nothing here keeps it.
      callback.onChargerById(this@ChargerByIdNotifier.boltCharger)
    }
  }
}
