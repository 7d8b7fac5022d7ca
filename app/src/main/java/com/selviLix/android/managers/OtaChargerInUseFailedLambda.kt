/*
 * Tells the OTA callback, in a localized message, that the charger cannot be updated while in use.
 */
package com.selviLix.android.managers

import com.selviLix.android.BoltUser
import com.selviLix.android.R

internal class OtaChargerInUseFailedLambda(
    private val boltManager: BoltManager,
    private val boltUser: BoltUser
) {
    suspend operator fun invoke() {
        // Without an OTA callback the failure is not reported.
        val otaCallback = boltManager.otaCallback
        if (otaCallback != null) {
            // Use localized message from BoltUser's context
            val message = boltUser.context.getString(R.string.cannot_update_charger_when_in_use)
            otaCallback.onOtaUpdateFailed(message)
        }
    }
}
