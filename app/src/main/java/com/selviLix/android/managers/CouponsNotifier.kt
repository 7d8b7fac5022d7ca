/*
 * Sends the available coupons to each callback on a BookingManager by calling onCouponsAvailable
 * on them in turn.
 */
package com.selviLix.android.managers

import com.selviLix.android.data.Coupon
import kotlinx.coroutines.CoroutineScope

/** Passes the available coupons to every `BookingManager` callback. */
internal class CouponsNotifier(
  private val `manager`: BookingManager,
  private val coupons: List<Coupon>,
) {
  suspend fun invokeWithScope(scope: CoroutineScope) {
    // If no callbacks are registered, nothing is delivered.
    for (callback in this@CouponsNotifier.manager.callbacks) {
      callback.onCouponsAvailable(this@CouponsNotifier.coupons)
    }
  }
}
