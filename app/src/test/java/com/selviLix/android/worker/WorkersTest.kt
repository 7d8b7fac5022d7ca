package com.selviLix.android.worker

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.selviLix.android.managers.awaitMain
import com.selviLix.android.storage.database.AppDatabase
import com.selviLix.android.storage.database.data.ChargerBookingEvents
import com.selviLix.android.storage.database.data.ChargerLog
import com.selviLix.android.storage.database.data.EventLog
import com.selviLix.android.utilities.END_BOOKING_WORKER_MANAGER
import com.selviLix.android.utilities.UPLOAD_CHARGER_LOGS_WORKER_MANAGER
import com.selviLix.android.utilities.UPLOAD_EVENT_CHARGER_LOGS_WORKER_MANAGER
import com.selviLix.android.utilities.getCurrentTime
import com.selviLix.android.utilities.startEndBookingsWorker
import com.selviLix.android.utilities.startUploadEventLogsWorker
import com.selviLix.android.utilities.startUploadLogsWorker
import com.selviLix.stubs.backend.BackEnd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The workers under WorkManager's test support, started through `utilities/Utils.kt` or enqueued
 * as their callers enqueue them, moving what Room holds to the stand-in back end.
 */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = AppDatabase.getInstance(context)
    private lateinit var backEnd: BackEnd

    @Before
    fun setUp() {
        backEnd = BackEnd.shared()
        // Swaps in WorkManager's test implementation so the driver can meet constraints on demand.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // Starts a store session for user-asha and stores its token where the workers read it; the
        // refused-upload test replaces it with an unknown token.
        signIn(backEnd.store.startSession(backEnd.store.users.first { it.id == "user-asha" }))
        io { db.clearAllTables() }
    }

    /** The database is one instance for the whole run: leave it empty for the other tests. */
    @After
    fun tearDown() = io { db.clearAllTables() }

    /**
     * commit() writes synchronously, so the token is in place before any worker starts.
     */
    private fun signIn(session: String) =
        context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE).edit().putString("user_token_key", session).commit()

    /**
     * Runs DAO calls on the IO dispatcher and blocks the test until they return; Room rejects
     * queries on the main thread by default.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /** Meets the work's constraints and waits until it ends or, periodic, is enqueued for its next period. */
    private fun run(work: WorkInfo): WorkInfo {
        // Work with a network constraint stays enqueued until the test driver declares its
        // constraints met.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        return awaitMain {
            WorkManager.getInstance(context).getWorkInfoById(work.id).get()!!.takeIf {
                // A periodic worker returns to ENQUEUED after each run, so only a next schedule
                // time later than the one passed in shows that it has run; one-off work reaches a
                // finished state instead.
                it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis > work.nextScheduleTimeMillis
            }
        }
    }

    /**
     * single() requires exactly one work item under that unique name.
     */
    private fun runUnique(name: String) = run(WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single())

    /** As ChargerControlActivity, BleDiscoveryService and ChargerControlManager enqueue their one-off work. */
    private fun runOnce(request: OneTimeWorkRequest): WorkInfo {
        WorkManager.getInstance(context).beginWith(request).enqueue()
        // The info is read right after enqueueing, so its nextScheduleTimeMillis becomes the
        // baseline run() compares against.
        return run(WorkManager.getInstance(context).getWorkInfoById(request.id).get()!!)
    }

    /**
     * Every input value is a string, and each request needs a connected network, which run()
     * satisfies through the test driver.
     */
    private inline fun <reified W : androidx.work.ListenableWorker> oneOff(vararg input: Pair<String, String>) =
        OneTimeWorkRequestBuilder<W>().setInputData(workDataOf(*input))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()

    /**
     * The charger's own object, nested inside the store's charger entry.
     */
    private fun charger(id: String) = backEnd.store.charger(id)!!.getAsJsonObject("charger")

    @Test
    fun chargerLogsAreUploadedAndDeletedThenTheWorkerStops() {
        io {
            db.chargerLogsDao().insert(ChargerLog(logKey = "booking-7", logValue = "AAEC", timeStamp = "2026-01-01T10:00:00Z"))
            db.chargerLogsDao().insert(ChargerLog(logKey = "booking-7", logValue = "AwQF", timeStamp = "2026-01-01T10:05:00Z"))
        }
        startUploadLogsWorker(context, "stub-app-token")

        // With nothing left to send and no booking active, the worker cancels its own schedule.
        assertEquals(WorkInfo.State.CANCELLED, runUnique(UPLOAD_CHARGER_LOGS_WORKER_MANAGER).state)
        // Both rows are uploaded in insertion order, each tagged with the booking id taken from
        // logKey and with the signed-in user's id.
        assertEquals(listOf("booking-7 user-asha AAEC", "booking-7 user-asha AwQF"), backEnd.store.uploaded("chargingLogs").map {
            "${it.get("bookingId").asString} ${it.get("userId").asString} ${it.get("data").asString}"
        })
        // Rows are deleted from Room once uploaded.
        assertEquals(0, io { db.chargerLogsDao().getLogs() }.size)
    }

    @Test
    fun chargerLogsStayStoredWhenTheUploadIsRefused() {
        // An unknown session makes the back end refuse the upload.
        signIn("session-expired")
        io { db.chargerLogsDao().insert(ChargerLog(logKey = "booking-7", logValue = "AAEC", timeStamp = getCurrentTime())) }
        startUploadLogsWorker(context, "stub-app-token")

        // The worker stays scheduled for its next period rather than cancelling, and the row
        // remains in Room for a later try.
        assertEquals(WorkInfo.State.ENQUEUED, runUnique(UPLOAD_CHARGER_LOGS_WORKER_MANAGER).state)
        assertEquals(listOf("AAEC"), io { db.chargerLogsDao().getLogs() }.map { it.logValue })
        assertEquals(0, backEnd.store.uploaded("chargingLogs").size)
    }

    @Test
    fun offlineBookingEventsAreReplayedAndOldOnesDropped() {
        val store = backEnd.store
        val stale = store.newBooking("CHG001", "user-asha", 30)
        val charged = store.newBooking("CHG001", "user-asha", 60)
        val unused = store.newBooking("CHG002", "user-asha", 30)
        val now = getCurrentTime()
        io {
            val dao = db.chargerBookingEventsDao()
            // Dated 2020, this event is too old, so the worker drops it and the stale booking
            // stays BOOKED with no energy.
            dao.insert(ChargerBookingEvents(0, stale, "{\"energyConsumed\":1.0}", "EndBooking", "2020-01-01T00:00:00Z"))
            // The charged booking's start, stop and end events replay in order, leaving it ENDED
            // with 2.5.
            dao.insert(ChargerBookingEvents(0, charged, "{\"chargingStart\":\"$now\",\"chargerStatus\":\"CHARGING\"}", "StartCharging", now))
            dao.insert(ChargerBookingEvents(0, charged, "{\"energyConsumed\":2.5,\"chargerStatus\":\"STOPPED\"}", "StopCharging", now))
            dao.insert(ChargerBookingEvents(0, charged, "{\"energyConsumed\":2.5}", "EndBooking", now))
            // Nothing drawn: the server sends an end to the cancel route, and the worker cancels.
            dao.insert(ChargerBookingEvents(0, unused, "{\"energyConsumed\":0.0}", "EndBooking", now))
        }
        startEndBookingsWorker(context, "stub-app-token")

        // Once every event has been handled, the worker cancels its own schedule.
        assertEquals(WorkInfo.State.CANCELLED, runUnique(END_BOOKING_WORKER_MANAGER).state)
        assertEquals(listOf("BOOKED 0.0", "ENDED 2.5", "CANCELLED 0.0"), listOf(stale, charged, unused).map {
            store.bookings[it]!!.let { b -> "${b.get("bookingStatus").asString} ${b.get("energyConsumed").asDouble}" }
        })
        // Cancelling the unused booking frees CHG002 again.
        assertEquals("AVAILABLE", charger("CHG002").get("chargerStatus").asString)
        // Every event is removed from Room, whether it was replayed or dropped.
        assertEquals(0, io { db.chargerBookingEventsDao().getChargerBookingEvents() }.size)
    }

    @Test
    fun liveStatusPingReachesTheChargerByItsBleName() {
        // Read first so the test can show that the ping changes it.
        val lastPing = charger("CHG002").get("lastPing")
        // The worker gets the charger's Bluetooth name rather than its store id, and the ping
        // still lands on CHG002.
        val ping = oneOff<PingChargerLiveStatusWorker>("chargerId" to "BOLT_AABBCC000002", "apiToken" to "stub-app-token")
        assertEquals(WorkInfo.State.SUCCEEDED, runOnce(ping).state)
        assertNotEquals(lastPing, charger("CHG002").get("lastPing"))

        // A name that matches no charger makes the work end FAILED rather than being retried.
        val unknown = oneOff<PingChargerLiveStatusWorker>("chargerId" to "BOLT_000000000000", "apiToken" to "stub-app-token")
        assertEquals(WorkInfo.State.FAILED, runOnce(unknown).state)
    }

    @Test
    fun firmwareVersionPingReachesTheCharger() {
        val lastPing = charger("CHG001").get("lastPing").asString
        // The firmware version travels with the ping; the test only checks that CHG001's lastPing
        // moves.
        val ping = oneOff<PingFirmwareVersionWorker>("chargerId" to "BOLT_AABBCC000001", "apiToken" to "stub-app-token",
            "firmwareVersion" to "2.1.0")
        assertEquals(WorkInfo.State.SUCCEEDED, runOnce(ping).state)
        assertNotEquals(lastPing, charger("CHG001").get("lastPing").asString)
    }

    @Test
    fun previousBookingEnergyIsSent() {
        val booking = backEnd.store.newBooking("CHG001", "user-asha", 60)
        // Energy is passed as a string and ends up on the booking as the number 1.75.
        val update = oneOff<UpdatePreviousBookingWorker>("bookingId" to booking, "apiToken" to "stub-app-token",
            "energyConsumed" to "1.75")
        assertEquals(WorkInfo.State.SUCCEEDED, runOnce(update).state)
        assertEquals(1.75, backEnd.store.bookings[booking]!!.get("energyConsumed").asDouble, 0.0)
    }

    @Test
    fun eventLogsAreUploadedAndARefusedOneIsDroppedAfterItsRetries() {
        io {
            db.eventLogsDao().insert(EventLog(openUserId = "open-1", boltUserId = "user-asha", appVersion = "1.0", platform = "android",
                activity = "BOOKING_STARTED", latitude = 18.52, longitude = 73.85, timezone = "Asia/Kolkata", timestamp = "2026-01-01T10:00:00Z"))
            // This second log carries only the open user id and a timestamp, and the back end
            // refuses it.
            db.eventLogsDao().insert(EventLog(openUserId = "open-1", timestamp = "2026-01-01T10:01:00Z"))
        }
        startUploadEventLogsWorker(context, "stub-app-token")

        // Once the refused log's retries run out it is dropped, which leaves nothing to send, so
        // the worker cancels itself.
        assertEquals(WorkInfo.State.CANCELLED, runUnique(UPLOAD_EVENT_CHARGER_LOGS_WORKER_MANAGER).state)
        // Only the complete log reaches v1/data-log.
        assertEquals(listOf("open-1 user-asha BOOKING_STARTED 73.85"), backEnd.store.uploaded("v1/data-log").map {
            "${it.get("open_user_id").asString} ${it.get("bolt_user_id").asString} ${it.get("activity").asString} ${it.get("longitude").asDouble}"
        })
        // The DAO returns null, not an empty list, once the table is empty.
        assertEquals(null, io { db.eventLogsDao().getAllLog() })
    }
}
