package com.selviLix.android.managers

import kotlinx.coroutines.CoroutineScope

/** Tells every `BookingManager` callback that fetching the active booking failed. */
internal class ActiveBookingErrorNotifier(
  private val `manager`: BookingManager,
) {
  suspend fun invokeWithScope(scope: CoroutineScope) {
    for (callback in this@ActiveBookingErrorNotifier.manager.callbacks) {
      // With no registered callbacks, this failure is not reported anywhere.
      callback.onError("Failed to fetch active booking")
    }
  }
}
