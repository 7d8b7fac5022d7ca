/*
 * Passes the raw KYC submission response string to the callback unchanged.
 */
package com.selviLix.android.managers

internal class SubmitResultHandler(
    private val manager: BoltManager,
    private val response: String
) {
    suspend fun run() {
        manager.callback?.onKycSubmitted(response)
    }
}
