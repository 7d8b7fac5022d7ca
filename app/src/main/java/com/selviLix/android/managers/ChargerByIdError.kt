/*
 * Turns any exception into the localized server error text for the manager's callback and logs the
 * exception itself with Timber.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.R

import timber.log.Timber

internal fun reportError(manager: BoltManager, boltUser: BoltUser, exception: Exception) {
    manager.callback?.onError(boltUser.context.getString(R.string.server_error))
    Timber.e(exception)
}
