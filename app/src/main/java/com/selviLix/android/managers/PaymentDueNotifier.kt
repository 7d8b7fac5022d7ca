/*
 * Notifies each BookingManager callback of a booking due for payment, with a fixed prompt message.
 */
package com.selviLix.android.managers

import com.selviLix.android.data.Booking
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/** Tells every `BookingManager` callback that a booking is due for payment. */
internal class PaymentDueNotifier(
  private val `manager`: BookingManager,
  private val bookingDueForPayment: Ref.ObjectRef<Booking>,
) {
  suspend fun invokeWithScope(scope: CoroutineScope) {
    for (callback in this@PaymentDueNotifier.manager.callbacks) {
      // The booking is read from the shared box when this runs, so a reassignment made after the
      // notifier was built is seen here.
      callback.onPaymentDue(this@PaymentDueNotifier.bookingDueForPayment.element, "Please pay due amount to continue")
    }
  }
}
