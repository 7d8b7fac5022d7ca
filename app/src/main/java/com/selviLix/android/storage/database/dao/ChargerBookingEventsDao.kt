/*
 * Data access for booking events, which are keyed by booking id and event type.
 * insertOrUpdateEvent reads the matching rows first and then either inserts or updates them. Other
 * queries list ended or cancelled booking ids and prune rows older than a day.
 */
package com.selviLix.android.storage.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.selviLix.android.storage.database.data.ChargerBookingEvents

@Dao
interface ChargerBookingEventsDao {

    /**
     * chargerBookingEvents
     */
    @Query("SELECT * FROM chargerBookingEvents ORDER BY id")
    fun getChargerBookingEvents(): List<ChargerBookingEvents>

    /**
     * insert
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(chargerBookingEvents: ChargerBookingEvents)

    /**
     * delete
     */
    @Query("DELETE FROM chargerBookingEvents WHERE bookingId = :bookingId")
    suspend fun deleteChargerBookingEventByBookingId(bookingId: String)

    /**
     * Removes one row by its generated key, while the booking id delete removes every row for that
     * booking.
     */
    @Query("DELETE FROM chargerBookingEvents WHERE id = :id")
    suspend fun deleteChargerBookingEventById(id: Int)

    /**
     * With the default arguments this returns the ids of bookings with an EndBooking or
     * CancelBooking event, sorted by the text timeStamp. A booking with both events appears twice.
     */
    @Query("SELECT bookingId FROM chargerBookingEvents WHERE evenType = :eventType OR evenType= :eventType1 ORDER BY timeStamp")
    fun getEndEventBookingIds(
        eventType: String ="EndBooking",
        eventType1: String ="CancelBooking"
    ): List<String>

    @Query("SELECT * FROM chargerBookingEvents WHERE bookingId = :bookingId and evenType = :eventType")
    fun getBookingEventByType(
        eventType: String,
        bookingId: String
    ): List<ChargerBookingEvents>

    @Query("UPDATE chargerBookingEvents SET request = :request, timeStamp = :timestamp  WHERE bookingId = :bookingId and evenType = :eventType")
    suspend fun updateBooingEvent(
        request: String,
        eventType: String,
        bookingId: String,
        timestamp: String
    )

    /**
     * evenType and bookingId must be non-null, and on the update path request and timeStamp must
     * be too, or !! throws NullPointerException. Example: if a CancelBooking row already exists
     * for booking "A", that row is updated and no new row is added.
     */
    suspend fun insertOrUpdateEvent(chargerBookingEvents: ChargerBookingEvents) {
        if (getBookingEventByType(
                chargerBookingEvents.evenType!!,
                chargerBookingEvents.bookingId!!
            ).isEmpty()
        ) {
            insert(chargerBookingEvents)
        }else{
            // Every row that matches the pair gets the new request and timestamp, and its id stays
            // the same.
            updateBooingEvent(chargerBookingEvents.request!!,chargerBookingEvents.evenType!!,chargerBookingEvents.bookingId!!,chargerBookingEvents.timeStamp!!)
        }
    }

    /**
     * date('now','-1 day') gives a UTC 'YYYY-MM-DD' string, and the comparison is textual, so rows
     * are matched only if timeStamp is written in the same format.
     */
    @Query("DELETE FROM chargerBookingEvents WHERE timeStamp <= date('now','-1 day')")
    suspend fun deleteOlderData()
}
