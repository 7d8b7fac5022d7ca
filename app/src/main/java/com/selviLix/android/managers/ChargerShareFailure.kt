/*
 * Passes a share exception's message to the callback as an error, so the message must be non-null
 * because of the !! assertion.
 */
package com.selviLix.android.managers

import com.selviLix.android.exception.BoltException

internal class ChargerShareFailure(
    private val manager: BoltManager,
    private val exception: BoltException
) {
    suspend fun run() {
        manager.callback?.onError(exception.message!!)
    }
}
