/*
 * Turns a share-charger response into one callback: the message with mapped sharings, the message
 * with null, or a localized failure string from the user's context. Because the checks run in
 * order, a response that has a message always reaches one of the first two branches.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.R
import com.selviLix.android.api.v3.data.ShareChargerResponse

internal class ChargerShareResult(
    private val response: ShareChargerResponse,
    private val manager: BoltManager,
    private val boltUser: BoltUser
) {
    suspend fun run() {
        // A message with sharings reports the mapped users, a message alone reports none, no message is an error
        if ((response.message != null && (response.data?.sharings?.isNotEmpty() == true))) {
            manager.callback?.onChargerShared(response.message!!, manager.mapShareResponseSharings(response.data?.sharings!!))
        } else if ((response.message != null && (response.data?.sharings == null || response.data?.sharings?.isEmpty() == true))) {
            manager.callback?.onChargerShared(response.message!!, null)
        } else {
            manager.callback?.onError(boltUser.context.getString(R.string.failed_to_share_charger))
        }
    }
}
