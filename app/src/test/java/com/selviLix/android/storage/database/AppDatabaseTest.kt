/*
 * Checks three DAOs of the AppDatabase singleton: charger logs, charger booking events and event
 * logs. Reads run on Dispatchers.IO, either through withContext or by running the whole case in
 * runBlocking(Dispatchers.IO), because Room by default refuses blocking queries on the main
 * thread. Inserts, deletes and updates are called straight from runBlocking.
 */
package com.selviLix.android.storage.database

import androidx.test.core.app.ApplicationProvider
import com.selviLix.android.storage.database.data.ChargerBookingEvents
import com.selviLix.android.storage.database.data.ChargerLog
import com.selviLix.android.storage.database.data.EventLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val db = AppDatabase.getInstance(ApplicationProvider.getApplicationContext())

    @Test
    fun chargerLogsComeBackInTimeOrderAndDeleteByKey() = runBlocking {
        val dao = db.chargerLogsDao()
        // The later timestamp is inserted first, so reading back a then b shows the DAO orders by
        // time rather than by insertion. The ISO strings sort the same way as the times they hold.
        dao.insert(ChargerLog(logKey = "booking-2", logValue = "b", timeStamp = "2026-12-16T10:00:00Z"))
        dao.insert(ChargerLog(logKey = "booking-1", logValue = "a", timeStamp = "2026-12-16T09:00:00Z"))
        val logs = withContext(Dispatchers.IO) { dao.getLogs() }
        assertEquals(listOf("a", "b"), logs.map { it.logValue })

        // Deleting by key removes only that row and leaves the other log.
        dao.deleteLogByKey("booking-1")
        assertEquals(listOf("booking-2"), withContext(Dispatchers.IO) { dao.getLogs() }.map { it.logKey })
    }

    @Test
    fun bookingEventIsInsertedOnceThenUpdatedInPlace() = runBlocking(Dispatchers.IO) {
        val dao = db.chargerBookingEventsDao()
        // Two events share one booking id. The second replaces the first instead of adding a row,
        // so two rows remain and b1 holds the newer request.
        dao.insertOrUpdateEvent(ChargerBookingEvents(bookingId = "b1", request = "{\"energy\":1}", evenType = "EndBooking", timeStamp = "2026-12-16"))
        dao.insertOrUpdateEvent(ChargerBookingEvents(bookingId = "b1", request = "{\"energy\":2}", evenType = "EndBooking", timeStamp = "2026-12-17"))
        dao.insertOrUpdateEvent(ChargerBookingEvents(bookingId = "b2", request = "{}", evenType = "CancelBooking", timeStamp = "2026-12-15"))

        val events = dao.getChargerBookingEvents()
        assertEquals(2, events.size)
        assertEquals("{\"energy\":2}", events.first { it.bookingId == "b1" }.request)
        // getEndEventBookingIds lists both bookings, with b2 (the earlier timestamp) first.
        assertEquals(listOf("b2", "b1"), dao.getEndEventBookingIds())
    }

    @Test
    fun eventLogsKeepRetryCountAndOldestFirst() = runBlocking {
        val dao = db.eventLogsDao()
        // An empty table gives null rather than throwing.
        assertNull(withContext(Dispatchers.IO) { dao.getAllLog() })
        dao.insert(EventLog(activity = "later", latitude = 12.5, timestamp = "2026-12-16T10:00:00Z"))
        // Fields left out keep their defaults. The row with the earlier timestamp comes back even
        // though it was inserted second.
        dao.insert(EventLog(activity = "first", longitude = 77.25, timestamp = "2026-12-16T09:00:00Z"))
        val oldest = withContext(Dispatchers.IO) { dao.getAllLog() }!!
        assertEquals("first", oldest.activity)
        assertEquals(77.25, oldest.longitude!!, 0.0)

        // Sets the retry count to 3 on the row found by its id.
        dao.updateRetryCount(oldest.id, 3)
        assertEquals(3, withContext(Dispatchers.IO) { dao.getAllLog() }!!.retryCount)
    }
}
