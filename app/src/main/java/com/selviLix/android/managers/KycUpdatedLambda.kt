/*
 * Forwards the captured KYC response to the callback, when one is set.
 */
package com.selviLix.android.managers

internal class KycUpdatedLambda(
    private val boltManager: BoltManager,
    private val response: String
) {
    suspend operator fun invoke() {
        boltManager.callback?.onKycUpdated(response)
    }
}
