/*
 * Reports a fixed KYC update error to the callback, when one is set.
 */
package com.selviLix.android.managers

internal class KycUpdateFailedLambda(
    private val boltManager: BoltManager
) {
    suspend operator fun invoke() {
        boltManager.callback?.onError("Failed to update KYC for charger")
    }
}
