/*
 * Sends the localized server error string to the manager's callback, then logs the exception with
 * Timber, even when no callback is set.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.R
import com.selviLix.android.exception.BoltException

import timber.log.Timber

internal fun reportBoltError(manager: BoltManager, boltUser: BoltUser, exceptin: BoltException) {
    manager.callback?.onError(boltUser.context.getString(R.string.server_error))
    Timber.e(exceptin)
}
