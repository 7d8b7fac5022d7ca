package com.selviLix.android.managers

import kotlinx.coroutines.CoroutineScope

/** Tells every `BookingManager` callback that the credentials are invalid. */
internal class InvalidCredentialsNotifier(
  private val `manager`: BookingManager,
) {
  suspend fun invokeWithScope(scope: CoroutineScope) {
    for (callback in this@InvalidCredentialsNotifier.manager.callbacks) {
      // Each callback gets only this fixed message, with no failure details.
      callback.onError("Invalid credentials")
    }
  }
}
