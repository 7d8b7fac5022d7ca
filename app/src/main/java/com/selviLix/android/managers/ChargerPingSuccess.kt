/*
 * Sends a ping reply to the callback, where any non-empty response counts as success.
 */
package com.selviLix.android.managers

internal class ChargerPingSuccess(
    private val manager: BoltManager,
    private val response: String
) {
    suspend fun run() {
        manager.callback?.onChargerPing(response.isNotEmpty())
    }
}
