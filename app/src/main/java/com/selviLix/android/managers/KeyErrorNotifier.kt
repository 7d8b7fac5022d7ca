/*
 * Forwards the stored exception's message to the error handler on the manager's callback when a
 * callback is set. The message must be non-null, because the !! assertion throws before the
 * callback is reached.
 */
package com.selviLix.android.managers

import com.selviLix.android.exception.BoltException
import kotlinx.coroutines.CoroutineScope

class KeyErrorNotifier(
    private val manager: BoltManager,
    private val exception: BoltException
){
    suspend operator fun invoke(coroutineScope: CoroutineScope){
        manager.callback
            ?.onError(exception.message!!)
    }
}
