/*
 * Passes a fixed earnings-failure message to the manager's callback, and does nothing when no
 * callback is set.
 */
package com.selviLix.android.managers

import kotlinx.coroutines.CoroutineScope

class EarningsFetchFailureNotifier(
    private val manager: BoltManager
){
    suspend operator fun invoke(coroutineScope: CoroutineScope){
        manager.callback
            ?.onError("Failed to Fetch Earning")
    }
}
