/*
 * Reports the localized failed-to-fetch-charger text to the manager's callback; no exception is
 * passed or logged.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.R

internal fun reportFetchFailure(manager: BoltManager, boltUser: BoltUser) {
    manager.callback?.onError(boltUser.context.getString(R.string.failed_to_fetch_charger))
}
