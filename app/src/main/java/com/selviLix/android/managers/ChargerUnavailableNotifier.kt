package com.selviLix.android.managers

import kotlinx.coroutines.CoroutineScope

/** Reports through `BookingManager` that the selected charger is not available. */
internal class ChargerUnavailableNotifier(
  private val `manager`: BookingManager,
) {
  suspend fun invokeWithScope(scope: CoroutineScope) {
    // With no selected charger, or no charger inside it, the template prints "null" as the state.
    this@ChargerUnavailableNotifier.manager.notifyListenersForErrorMessage("Charger not available. Charger is in ${this@ChargerUnavailableNotifier.manager.selectedCharger?.charger?.chargerStatus} state right now")
  }
}
