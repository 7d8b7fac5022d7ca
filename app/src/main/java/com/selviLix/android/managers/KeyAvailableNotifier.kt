/*
 * Forwards the stored response string unchanged to the key handler on the manager's callback, if a
 * callback exists.
 */
package com.selviLix.android.managers

import kotlinx.coroutines.CoroutineScope

class KeyAvailableNotifier(
    private val manager: BoltManager,
    private val response: String
){
    suspend operator fun invoke(coroutineScope: CoroutineScope){
        manager.callback
            ?.onKeyAvailable(response)
    }
}
