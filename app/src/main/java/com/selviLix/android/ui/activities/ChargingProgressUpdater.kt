/*
 * Refreshes the charger control screen from one progress report: ring value, consumed units,
 * remaining time, charging or paused view, and firmware version. A positive progress updates all
 * of these; zero or negative progress only switches to the paused view.
 */
package com.selviLix.android.ui.activities

import android.view.View
import kotlinx.coroutines.CoroutineScope

class ChargingProgressUpdater (
    private val progress: Float,
    private val activity: ChargerControlActivity,
    private val currentBookingId: String,
    private val consumedUnit: String,
    private val remainingTime: Long
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {

        if (progress > 0) {
            // update the UI
            activity.binding.boltControlCircleProgressView.setValueAnimated(progress)

            // Consumed units are shown only when the report's booking id matches the booking the
            // activity holds, so a report for another booking leaves them unchanged.
            if (currentBookingId == activity.bookingObj.booking.id) {
                activity.binding.consumedUnitDesc.text = consumedUnit
            }

            val remainingTimeText = activity.formatDuration(remainingTime)
            activity.binding.remainingTimeTextDesc.text = remainingTimeText

            // The charger's own on/off state picks the view, not the progress value.
            if (activity.isChargerOn()) {
                activity.showChargingUi()
            } else {
                activity.showPausedUi()
            }

            // update the firmware version
            val firmwareVersion = activity.bleManager!!.getChargerFirmwareVersion()
            // A null or empty firmware version hides the row instead of showing a blank value.
            if (!firmwareVersion.isNullOrEmpty()) {
                activity.binding.firmwareVersionLinearLayout.visibility = View.VISIBLE
                activity.binding.chargerControlFirmwareVersionTextValue.text = activity.bleManager!!.getChargerFirmwareVersion()
            } else {
                activity.binding.firmwareVersionLinearLayout.visibility = View.GONE
            }
        } else if (progress <= 0) {
            // we reset the UI
            activity.showPausedUi()
        }
    }
}
