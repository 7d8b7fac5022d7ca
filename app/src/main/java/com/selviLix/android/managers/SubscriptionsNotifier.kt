/*
 * Turns an optional internal subscription into a list of converted subscriptions and delivers it
 * to the manager's callback. Listeners therefore receive a list of zero or one items.
 */
package com.selviLix.android.managers

import com.selviLix.android.data.SubscriptionInternal
import kotlinx.coroutines.CoroutineScope

class SubscriptionsNotifier(
    private val subscription: SubscriptionInternal?,
    private val manager: BoltManager
){
    suspend operator fun invoke(coroutineScope: CoroutineScope){
        // An absent subscription is reported as an empty list
        val subscriptions = listOfNotNull(
            subscription
        ).map {
            with(manager) {
                it.toSubscription()
            }
        }.toCollection(ArrayList())
        // The list is built before the callback check, so the conversion runs even when no
        // callback is set.
        manager.callback
            ?.onSubscriptionAvailable(
                subscriptions
            )
    }
}
