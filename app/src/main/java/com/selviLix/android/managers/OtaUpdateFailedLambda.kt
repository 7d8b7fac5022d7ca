/*
 * Tells the OTA callback, in a localized message, that updating the charger failed.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.R

internal class OtaUpdateFailedLambda(
    private val boltManager: BoltManager,
    private val boltUser: BoltUser
) {
    suspend operator fun invoke() {
        // A missing OTA callback means the failure goes unreported.
        val otaCallback = boltManager.otaCallback
        if (otaCallback != null) {
            // Use localized message from BoltUser's context
            val message = boltUser.context.getString(R.string.failed_to_update_charger)
            otaCallback.onOtaUpdateFailed(message)
        }
    }
}
