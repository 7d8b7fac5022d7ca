/*
 * Passes the refund id and the server message from a refund response to each registered wallet
 * callback.
 */
package com.selviLix.android.managers

import com.selviLix.android.api.v3.data.RefundRequestModal

internal class RefundCreatedNotifier(private val `$response`: RefundRequestModal) {
    suspend fun runSuspend() {
        WalletManager.callbacks.forEach {
            it.onRefundRequestCreated(
                `$response`.data._id,
                `$response`.message
            )
        }
    }
}
