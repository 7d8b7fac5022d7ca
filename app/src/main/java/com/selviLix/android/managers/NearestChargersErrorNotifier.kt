/*
 * Reports a failed nearest-charger fetch with the same localized charger-failure message that
 * MyChargersErrorNotifier uses. The message goes to the manager's callback only when one is set.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.R
import kotlinx.coroutines.CoroutineScope

class NearestChargersErrorNotifier(
    private val manager: BoltManager,
    private val boltUser: BoltUser
){
    suspend operator fun invoke(coroutineScope: CoroutineScope){
        manager.callback
            ?.onError(
                boltUser.context.getString(
                    R.string.failed_to_fetch_charger
                )
            )
    }
}
