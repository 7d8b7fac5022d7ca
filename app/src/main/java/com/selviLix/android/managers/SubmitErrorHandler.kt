/*
 * Reports a failed KYC submission to the callback with a fixed message.
 */
package com.selviLix.android.managers

internal class SubmitErrorHandler(
    private val manager: BoltManager
) {
    suspend fun run() {
        manager.callback?.onError("Failed to submit KYC")
    }
}
