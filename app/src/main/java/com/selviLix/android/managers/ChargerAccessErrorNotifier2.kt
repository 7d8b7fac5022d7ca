package com.selviLix.android.managers

import kotlinx.coroutines.CoroutineScope

/** Reports through `BookingManager` that the charger could not be accessed. */
internal class ChargerAccessErrorNotifier2(
  private val `manager`: BookingManager,
) {
  suspend fun invokeWithScope(scope: CoroutineScope) {
    // Goes through the manager's error path rather than calling each callback directly.
    this@ChargerAccessErrorNotifier2.manager.notifyListenersForErrorMessage("Unable to access charger")
  }
}
