/*
 * Passes the BLE manager's current-booking energy string to updateBooking; a null bleManager
 * throws.
 */
package com.selviLix.android.managers

internal class CurrentBookingEnergyUpdateLambda(
    private val boltManager: BoltManager
) {
    suspend operator fun invoke() {
        boltManager.updateBooking(
            boltManager.bleManager!!.getCurrentBookingEnergyConsumptionString()
        )
    }
}
