package com.selviLix.android.repository

import android.content.Context
import com.selviLix.android.api.response.Failure
import com.selviLix.android.api.response.errorResult
import com.selviLix.android.api.response.isSuccess
import com.selviLix.android.api.response.result
import com.selviLix.android.api.v3.RevosBoltServiceV3
import com.selviLix.android.api.v3.RevosWalletService
import com.selviLix.android.api.v3.data.BookingLogsResponse
import com.selviLix.android.api.v3.data.FeedbackQuestionsResponse
import com.selviLix.android.api.v3.data.ShareChargerResponse
import com.selviLix.android.data.Booking
import com.selviLix.android.data.BookingData
import com.selviLix.android.exception.BoltException
import com.selviLix.android.storage.database.AppDatabase
import com.selviLix.android.storage.database.data.ChargerBookingEvents
import com.selviLix.android.storage.database.data.ChargerLog
import com.selviLix.android.storage.prefs.LocalPrefs
import okhttp3.RequestBody

/**
 * Wraps the remote booking, feedback and wallet services and the local prefs and database. Methods
 * that need storage take a Context and look up the database instance on each call.
 */
public class BoltRepositoryV3 {
    
    
    /**
     * Both services are built once when the repository is constructed and reused for every call.
     */
    private var boltService: RevosBoltServiceV3 = RevosBoltServiceV3.create()
    private var walletService: RevosWalletService = RevosWalletService.create()

    fun saveActiveBookingDataMap(context: Context, bookings: HashMap<String, BookingData>) {
        LocalPrefs.saveActiveBookingDataMap(context, bookings)
    }

    fun getActiveBookingDataMap(context: Context): HashMap<String, BookingData>? {
        return LocalPrefs.getActiveBookingDataMap(context)
    }
    
    suspend fun addUserFeedback(
        apiToken: String,
        stage: String,
        bearerToken: String,
        requestBody: RequestBody
    ): String {
        // Only BoltException is caught here, so other exceptions from the call reach the caller
        // unchanged.
        try {
            val response = getBoltFeedbackService().addUserFeedback(apiToken, stage, bearerToken, requestBody)
            // A result counts only when the HTTP call succeeds, a body is present and the body's
            // own status is 201. An HTTP success with any other body status is still treated as a
            // failure.
            if (response.isSuccess() && response.result() != null) {
                if (response.body()?.status == 201) {
                    return response.result()!!.message
                } else {
                    throw BoltException("Failed to add feedback")
                }
            } else {
                val failure: Failure? = response.errorResult()
                // Only a 400 failure passes the server's message on to the caller; every other
                // failure gets the generic message.
                if (failure != null && failure.status == 400) {
                    throw BoltException(failure.message)
                } else {
                    throw BoltException("Failed to add feedback")
                }
            }
        } catch (e: BoltException) {
            throw e
        }
    }

    suspend fun getFeedbackQuestions(
        apiToken: String,
        bearerToken: String,
        productType: String
    ): ArrayList<FeedbackQuestionsResponse.FeedbackData> {
        // Every failure, including the BoltExceptions thrown inside this block, is replaced by one
        // generic BoltException, so callers see the same message whatever went wrong.
        try {
            val response = getBoltFeedbackService().getFeedbackQuestions(apiToken, bearerToken, productType)
            if (response.isSuccess() && response.result() != null) {
                // The body's own status must be 200, not just the HTTP code.
                if (response.body()?.status == 200) {
                    return response.result()!!.data
                } else {
                    throw BoltException("Failed fetch feedback questions")
                }
            } else {
                throw BoltException("Failed fetch feedback questions")
            }
        } catch (e: Exception) {
            throw BoltException("Failed fetch feedback questions")
        }
    }

    suspend fun getBookingLogs(
        apiToken: String,
        bearerToken: String,
        bookingId: String
    ): ArrayList<BookingLogsResponse.Data> {
        // As with the feedback questions, any failure becomes the same generic BoltException,
        // after its stack trace is printed.
        try {
            val response = getRevosBoltService().getBookingLogs(apiToken, bearerToken, bookingId)
            if (response.isSuccess() && response.result() != null) {
                if (response.body()?.status == 200) {
                    return response.result()!!.data
                } else {
                    throw BoltException("Failed to fetch booking logs")
                }
            } else {
                throw BoltException("Failed to fetch booking logs")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw BoltException("Failed to fetch booking logs")
        }
    }

    suspend fun shareCharger(
        apiToken: String,
        bearerToken: String,
        requestBody: RequestBody
    ): ShareChargerResponse {
        // Any failure, including the non-201 case below, ends up as the same generic
        // BoltException.
        try {
            val response = getRevosBoltService().shareCharger(apiToken, bearerToken, requestBody)
            if (response.isSuccess() && response.result() != null) {
                // A shared charger is reported with status 201
                if (response.body()?.status == 201) {
                    return response.result()!!
                } else {
                    throw BoltException("Failed to share charger")
                }
            } else {
                throw BoltException("Failed to share charger")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw BoltException("Failed to share charger")
        }
    }

    fun saveActiveBookingList(context: Context, bookings: List<Booking>) {
        LocalPrefs.saveActiveBookingList(context, bookings)
    }

    fun clearActiveBookingList(context: Context) {
        LocalPrefs.clearActiveBookingList(context)
    }

    fun getActiveBookingsOffline(context: Context): List<Booking>? {
        return LocalPrefs.getActiveBookingsOffline(context)
    }

    fun savePlacesKey(context: Context, key: String) {
        LocalPrefs.savePlacesKey(context, key)
    }

    fun getPlacesKey(context: Context): String? {
        return LocalPrefs.getPlacesKey(context)
    }

    suspend fun insertChargerLogs(context: Context, chargerLog: ChargerLog) {
        AppDatabase.getInstance(context).chargerLogsDao().insert(chargerLog)
    }

    fun getChargerLogs(context: Context): List<ChargerLog> {
        return AppDatabase.getInstance(context).chargerLogsDao().getLogs()
    }

    suspend fun deleteChargerLogsById(context: Context, id: Int) {
        AppDatabase.getInstance(context).chargerLogsDao().deleteLogById(id)
    }

    suspend fun insertChargerBookingEvents(context: Context, chargerBookingEvents: ChargerBookingEvents) {
        AppDatabase.getInstance(context).chargerBookingEventsDao().insert(chargerBookingEvents)
    }

    suspend fun insertOrUpdateEventBookingEvents(context: Context, chargerBookingEvents: ChargerBookingEvents) {
        AppDatabase.getInstance(context).chargerBookingEventsDao().insertOrUpdateEvent(chargerBookingEvents)
    }

    fun getChargerBookingEvents(context: Context): List<ChargerBookingEvents> {
        return AppDatabase.getInstance(context).chargerBookingEventsDao().getChargerBookingEvents()
    }

    fun getBookingEventByType(context: Context, eventType: String, bookingId: String): List<ChargerBookingEvents> {
        return AppDatabase.getInstance(context).chargerBookingEventsDao().getBookingEventByType(eventType, bookingId)
    }

    fun getEndEventBookingIds(context: Context): List<String> {
        return AppDatabase.getInstance(context).chargerBookingEventsDao().getEndEventBookingIds()
    }

    suspend fun deleteChargerBookingEventsById(context: Context, id: Int) {
        AppDatabase.getInstance(context).chargerBookingEventsDao().deleteChargerBookingEventById(id)
    }

    suspend fun deleteOlderData(context: Context) {
        AppDatabase.getInstance(context).chargerBookingEventsDao().deleteOlderData()
    }

}
