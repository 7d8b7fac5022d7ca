package com.selviLix.android.managers

import kotlinx.coroutines.CoroutineScope

/** Tells every `BookingManager` callback that fetching the booking logs failed. */
internal class BookingLogsErrorNotifier(
  private val `manager`: BookingManager,
) {
  suspend fun invokeWithScope(scope: CoroutineScope) {
    for (callback in this@BookingLogsErrorNotifier.manager.callbacks) {
      // The failure reaches callbacks through onError, carrying only this fixed text.
      callback.onError("Failed to fetch booking logs")
    }
  }
}
