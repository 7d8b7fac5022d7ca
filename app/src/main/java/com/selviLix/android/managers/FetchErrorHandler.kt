/*
 * Forwards the exception's message to the callback; a null message throws only when a callback is
 * set.
 */
package com.selviLix.android.managers

import com.selviLix.android.exception.BoltException

internal fun deliverError(manager: BoltManager, error: BoltException) {
    manager.callback?.onError(error.message!!)
}
