/*
 * Reports a failed charger ping to the manager's callback as an error.
 */
package com.selviLix.android.managers

internal class ChargerPingFailure(private val manager: BoltManager) {
    suspend fun run() {
        manager.callback?.onError("Unable to ping charger")
    }
}
