/*
 * Tells the OTA callback about the success first, then has the manager delete the OTA file.
 */
package com.selviLix.android.managers

internal class OtaUpdateSuccess(private val manager: BoltManager) {
    suspend fun run() {
        manager.otaCallback?.onOtaUpdateSuccessful()
        manager.deleteOtaFile()
    }
}
