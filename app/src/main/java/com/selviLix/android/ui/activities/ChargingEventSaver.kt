/*
 * Records a charging start or stop for the activity's booking. It updates the in-memory charger
 * status, builds a JSON request body and saves it as a ChargerBookingEvents row through the
 * repository. Any event type other than "StartCharging" is handled as a stop. A start is skipped
 * when the repository already holds an event of that type for the booking.
 */
package com.selviLix.android.ui.activities

import com.selviLix.android.api.v3.data.ChargersModel.ChargerData.Charger.STATUS
import com.selviLix.android.storage.database.data.ChargerBookingEvents
import com.selviLix.android.utilities.getCurrentTime
import com.google.gson.JsonObject

internal object ChargingEventSaver {
    suspend fun runSuspend(eventType: String, activity: ChargerControlActivity) {
        try {
            val objJob = JsonObject()
            if (eventType == "StartCharging") {
                // The status changes even when the duplicate check below returns early.
                activity.bookingObj.chargerDetails.charger.chargerStatus =
                    STATUS.CHARGING.name
                val events = activity.repository.getBookingEventByType(
                    activity, eventType,
                    activity.bookingObj.booking.id
                )
                // A start event for this booking is already stored
                if (!events.isNullOrEmpty()) {
                    return
                }

                objJob.addProperty("chargingStart", getCurrentTime())
                objJob.addProperty(
                    "chargerStatus",
                    STATUS.CHARGING.name
                )
            } else {
                activity.bookingObj.chargerDetails.charger.chargerStatus =
                    STATUS.STOPPED.name
                objJob.addProperty("energyConsumed", activity.energyConsumed)
                objJob.addProperty("chargingEnd", getCurrentTime())
                objJob.addProperty(
                    "chargerStatus",
                    STATUS.STOPPED.name
                )
            }
            val events = ChargerBookingEvents()
            events.bookingId = activity.bookingObj.booking.id
            events.request = objJob.toString()
            events.evenType = eventType
            events.timeStamp = getCurrentTime()
            activity.repository.insertOrUpdateEventBookingEvents(activity, events)
        } catch (e: Exception) {
            // Exceptions from the repository or from building the JSON are printed and swallowed,
            // so callers never see a failure.
            e.printStackTrace()
        }
    }
}
