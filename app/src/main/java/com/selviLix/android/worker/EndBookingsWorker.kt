/*
 * Replays locally stored charger booking events against the booking API, one at a time, until none
 * remain. doWork first prunes old data, then processPendingEvents reads the stored events and
 * passes the first one to handleEvent, which picks a sync, end or cancel flow by event type. Each
 * flow deletes the event once the server result counts as settled and then calls
 * processPendingEvents again, so the queue drains through recursion, and the worker stops itself
 * when it is empty. An event that is not settled stays stored, and the chain ends for this run.
 */
package com.selviLix.android.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.selviLix.android.data.BookingInternal
import com.selviLix.android.exception.BoltException
import com.selviLix.android.repository.BoltRepositoryV3
import com.selviLix.android.storage.database.data.ChargerBookingEvents
import com.selviLix.android.utilities.stopEndBookingsWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class EndBookingsWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(
    appContext,
    workerParams
) {
    private val repository = BoltRepositoryV3()

    private suspend fun handleEvent(
        chargerBookingEvent: ChargerBookingEvents
    ): Boolean {
        try {
            // Both tokens must be present: the API token comes from the work request's input data,
            // and the user token comes from the "userPrefs" shared preferences.
            val apiToken = inputData.getString("apiToken")
            val sharedPrefs = appContext.getSharedPreferences("userPrefs", Context.MODE_PRIVATE)
            val userToken = sharedPrefs.getString("user_token_key", null)

            // The event is not deleted here, so it remains queued for a later run.
            if (apiToken.isNullOrEmpty() || userToken.isNullOrEmpty()) {
                return false
            }
            // An unlisted event type matches no branch, so nothing is called, the event stays
            // stored, no further events are processed, and true is still returned.
            when (chargerBookingEvent.evenType) {
                "StartCharging", "StopCharging" -> {
                    syncBooking(
                        apiToken = apiToken,
                        userToken = userToken,
                        chargerBookingEvent = chargerBookingEvent
                    )
                }

                "EndBooking" -> {
                    endBookingFlow(
                        apiToken = apiToken,
                        userToken = userToken,
                        chargerBookingEvent = chargerBookingEvent
                    )
                }

                "CancelBooking" -> {
                    cancelBookingFlow(
                        apiToken = apiToken,
                        userToken = userToken,
                        chargerBookingEvent = chargerBookingEvent
                    )
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        return true
    }

    private suspend fun syncBooking(
        apiToken: String,
        userToken: String,
        chargerBookingEvent: ChargerBookingEvents
    ) {
        // This runs outside the try below, so a missing request throws to handleEvent's catch
        // instead of being swallowed here.
        val requestBody = requireNotNull(chargerBookingEvent.request)
            .toRequestBody("application/json".toMediaTypeOrNull())
        try {
            val booking = repository.updateBooking(
                bookingId = requireNotNull(chargerBookingEvent.bookingId),
                apiToken = apiToken,
                bearerToken = userToken,
                requestBody = requestBody
            )
            // A null response means the update was not accepted, so the event is kept and
            // recursion stops.
            if (booking != null) {
                deleteEndBookingEvents(chargerBookingEvent.id)
                processPendingEvents()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private suspend fun endBookingFlow(
        apiToken: String,
        userToken: String,
        chargerBookingEvent: ChargerBookingEvents
    ) {
        val requestBody = requireNotNull(chargerBookingEvent.request)
            .toRequestBody("application/json".toMediaTypeOrNull())
        try {
            val booking = repository.endBooking(
                bookingId = requireNotNull(chargerBookingEvent.bookingId),
                apiToken = apiToken,
                bearerToken = userToken,
                requestBody = requestBody
            )

            // Only ENDED or TERMINATED counts as settled; any other status leaves the event
            // queued.
            if (booking.booking.bookingStatus == BookingInternal.STATUS.ENDED.name ||
                booking.booking.bookingStatus == BookingInternal.STATUS.TERMINATED.name
            ) {

                deleteEndBookingEvents(chargerBookingEvent.id)
                processPendingEvents()
            }
        } catch (e: BoltException) {
            // The server's message text selects the recovery: a conflict or an already-ended
            // booking is treated as done, and the cancel-route message retries the event as a
            // cancellation. Any other message leaves the event stored. Errors thrown by
            // cancelBooking inside this catch propagate up to handleEvent.
            when (e.message) {
                "Booking data conflict",
                "booking already ended" -> {
                    deleteEndBookingEvents(chargerBookingEvent.id)
                    processPendingEvents()
                }

                "please go through cancel route to cancel booking" -> {
                    val booking = repository.cancelBooking(
                        bookingId = requireNotNull(chargerBookingEvent.bookingId),
                        apiToken = apiToken,
                        bearerToken = userToken
                    )
                    if (booking.booking.bookingStatus == BookingInternal.STATUS.CANCELLED.name
                    ) {
                        deleteEndBookingEvents(chargerBookingEvent.id)
                        processPendingEvents()
                    }
                }
            }
        }
    }

    private suspend fun cancelBookingFlow(
        apiToken: String,
        userToken: String,
        chargerBookingEvent: ChargerBookingEvents
    ) {
        val requestBody =
            requireNotNull(chargerBookingEvent.request).toRequestBody("application/json".toMediaTypeOrNull())
        try {
            val booking = repository.cancelBooking(
                bookingId = requireNotNull(chargerBookingEvent.bookingId),
                apiToken = apiToken,
                bearerToken = userToken
            )

            if (booking.booking.bookingStatus == BookingInternal.STATUS.CANCELLED.name) {
                deleteEndBookingEvents(chargerBookingEvent.id)
                processPendingEvents()
            }
        } catch (e: BoltException) {
            // Every BoltException from the cancel call also deletes the event, so a rejected
            // cancellation is never retried.
            deleteEndBookingEvents(chargerBookingEvent.id)
            processPendingEvents()
        }
    }

    /**
     * Each settled event calls back into this method through its flow, so the call depth grows
     * with the number of events handled in one run.
     */
    private suspend fun processPendingEvents() {
        val chargerEvents = repository.getChargerBookingEvents(context = appContext)
        // A null or empty list ends the queue and stops the worker.
        if (chargerEvents.isNullOrEmpty()) {
            stopEndBookingsWorker(appContext)
        } else {
            handleEvent(chargerEvents[0])
        }
    }

    private suspend fun deleteEndBookingEvents(id: Int) {
        repository.deleteChargerBookingEventsById(appContext, id)
    }

    private suspend fun deleteOldData() {
        repository.deleteOlderData(context = appContext)
    }

    override suspend fun doWork(): Result {
        // Database and network calls run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                // Pruning runs before processing. Only exceptions thrown by this first level
                // become a failure result, because those raised during event handling are caught
                // inside handleEvent.
                deleteOldData()
                processPendingEvents()
            } catch (e: Exception) {
                e.printStackTrace()
                return@withContext Result.failure()
            }
            return@withContext Result.success()
        }
    }

}
