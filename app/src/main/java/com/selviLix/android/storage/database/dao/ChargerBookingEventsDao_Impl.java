/*
 * Stores and queries charger booking events in the chargerBookingEvents table through the Room
 * library, implementing ChargerBookingEventsDao over one shared RoomDatabase. The constructor
 * builds one insertion adapter and four reusable write statements. The five methods that write the
 * table directly each hand a Callable to CoroutinesRoom.execute, and that Callable wraps its
 * statement in a begin, setTransactionSuccessful, end transaction. The three read methods run
 * synchronously on the caller's thread and map cursor rows into ChargerBookingEvents objects or
 * booking-id strings. Null string arguments are bound as SQL NULL, and a comparison with NULL is
 * never true in SQL, so a null filter value matches no rows.
 */
package com.selviLix.android.storage.database.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selviLix.android.storage.database.data.ChargerBookingEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class ChargerBookingEventsDao_Impl implements ChargerBookingEventsDao {
    /**
     * Database shared by every statement and query here; all transactions begin and end on it.
     */
    private final RoomDatabase __db;
    /**
     * A SharedSQLiteStatement compiles its SQL once and hands the same statement back from
     * acquire. Callers must release it afterwards, because while it is held a second acquire
     * compiles a separate copy instead of reusing the cached one.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteByBookingId;
    private final SharedSQLiteStatement __preparedStmtOfDeleteById;
    private final SharedSQLiteStatement __preparedStmtOfDeleteOlderData;
    private final SharedSQLiteStatement __preparedStmtOfUpdateEvent;
    private final EntityInsertionAdapter<ChargerBookingEvents> __insertionAdapterOfChargerBookingEvents;

    public ChargerBookingEventsDao_Impl(RoomDatabase database) {
        this.__db = database;
        // Writes one entity per call with INSERT OR REPLACE, so a row that clashes on id or
        // another unique column is deleted and replaced instead of raising a constraint error.
        // nullif(?, 0) sends an id of 0 as NULL, so the table's key rule picks the stored value.
        // Any other id, for example 7, is written as 7 and replaces an existing row 7.
        this.__insertionAdapterOfChargerBookingEvents = new EntityInsertionAdapter<ChargerBookingEvents>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `chargerBookingEvents` (`id`,`bookingId`,`request`,`evenType`,`timeStamp`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ChargerBookingEvents value) {
                // Placeholders 1 to 5 follow the column list in createQuery. id is bound as a
                // long, and each of the four strings is bound as NULL when its getter returns
                // null.
                statement.bindLong(1, value.getId());
                if (value.getBookingId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getBookingId());
                }
                if (value.getRequest() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getRequest());
                }
                if (value.getEvenType() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getEvenType());
                }
                if (value.getTimeStamp() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getTimeStamp());
                }
            }
        };
        // Removes every event row of one booking in one statement, not just the first match.
        this.__preparedStmtOfDeleteByBookingId = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM chargerBookingEvents WHERE bookingId = ?";
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM chargerBookingEvents WHERE id = ?";
            }
        };
        // Overwrites request and timeStamp on all rows matching both booking id and event type.
        // When no row matches, nothing is inserted; creating the row is left to insert.
        this.__preparedStmtOfUpdateEvent = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE chargerBookingEvents SET request = ?, timeStamp = ?  WHERE bookingId = ? and evenType = ?";
            }
        };
        // date('now','-1 day') yields yesterday's UTC date as a 'YYYY-MM-DD' string. Because
        // timeStamp is bound as a string, the test is a string comparison: a row is deleted when
        // its stored text sorts at or before that string. The result therefore relies on timeStamp
        // values being written in the same year-first layout.
        this.__preparedStmtOfDeleteOlderData = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM chargerBookingEvents WHERE timeStamp <= date('now','-1 day')";
            }
        };
    }

    /**
     * Empty because every column here is bound and read as a plain string or integer, so no type
     * converter is involved.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object insert(final ChargerBookingEvents chargerBookingEvents, Continuation<? super Unit> continuation) {
        // The true flag makes CoroutinesRoom run the Callable on Room's transaction executor and
        // suspend the caller until it finishes. The explicit transaction inside means the insert
        // commits only once setTransactionSuccessful is reached; if the adapter throws,
        // endTransaction rolls it back.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                ChargerBookingEventsDao_Impl.this.__db.beginTransaction();
                try {
                    ChargerBookingEventsDao_Impl.this.__insertionAdapterOfChargerBookingEvents.insert(chargerBookingEvents);
                    ChargerBookingEventsDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ChargerBookingEventsDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteChargerBookingEventByBookingId(final String bookingId, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The statement is acquired and bound before the transaction starts. The finally
                // block ends the transaction first and then releases the statement, so the next
                // delete by booking id can reuse it even when this one throws.
                SupportSQLiteStatement _stmt = ChargerBookingEventsDao_Impl.this.__preparedStmtOfDeleteByBookingId.acquire();
                if (bookingId == null) {
                    _stmt.bindNull(1);
                } else {
                    _stmt.bindString(1, bookingId);
                }
                ChargerBookingEventsDao_Impl.this.__db.beginTransaction();
                try {
                    // The row count returned by executeUpdateDelete is discarded, so callers
                    // cannot tell whether any row matched.
                    _stmt.executeUpdateDelete();
                    ChargerBookingEventsDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ChargerBookingEventsDao_Impl.this.__db.endTransaction();
                    ChargerBookingEventsDao_Impl.this.__preparedStmtOfDeleteByBookingId.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteChargerBookingEventById(final int id, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement _stmt = ChargerBookingEventsDao_Impl.this.__preparedStmtOfDeleteById.acquire();
                // id is widened to long for binding; an id with no matching row simply deletes
                // nothing.
                _stmt.bindLong(1, id);
                ChargerBookingEventsDao_Impl.this.__db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    ChargerBookingEventsDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ChargerBookingEventsDao_Impl.this.__db.endTransaction();
                    ChargerBookingEventsDao_Impl.this.__preparedStmtOfDeleteById.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Object updateBooingEvent(final String request, final String eventType, final String bookingId, final String timestamp, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Binding follows the placeholder order in the SQL, not the parameter order:
                // request goes to 1, timestamp to 2, bookingId to 3 and eventType to 4. Any change
                // to the parameters or the SQL must keep these indexes in step.
                SupportSQLiteStatement _stmt = ChargerBookingEventsDao_Impl.this.__preparedStmtOfUpdateEvent.acquire();
                if (request == null) {
                    _stmt.bindNull(1);
                } else {
                    _stmt.bindString(1, request);
                }
                if (timestamp == null) {
                    _stmt.bindNull(2);
                } else {
                    _stmt.bindString(2, timestamp);
                }
                if (bookingId == null) {
                    _stmt.bindNull(3);
                } else {
                    _stmt.bindString(3, bookingId);
                }
                if (eventType == null) {
                    _stmt.bindNull(4);
                } else {
                    _stmt.bindString(4, eventType);
                }
                ChargerBookingEventsDao_Impl.this.__db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    ChargerBookingEventsDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ChargerBookingEventsDao_Impl.this.__db.endTransaction();
                    ChargerBookingEventsDao_Impl.this.__preparedStmtOfUpdateEvent.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteOlderData(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The query takes no arguments, so nothing is bound before running it inside the
                // transaction.
                SupportSQLiteStatement _stmt = ChargerBookingEventsDao_Impl.this.__preparedStmtOfDeleteOlderData.acquire();
                ChargerBookingEventsDao_Impl.this.__db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    ChargerBookingEventsDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ChargerBookingEventsDao_Impl.this.__db.endTransaction();
                    ChargerBookingEventsDao_Impl.this.__preparedStmtOfDeleteOlderData.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public List<ChargerBookingEvents> getChargerBookingEvents() {
        // The acquired query has zero bind slots, and rows come back in ascending id order.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM chargerBookingEvents ORDER BY id", 0);
        // Fails with IllegalStateException when called from a coroutine context inherited from a
        // suspending transaction, because that transaction's connection is held on another thread.
        this.__db.assertNotSuspendingTransaction();
        // false means the cursor is read directly instead of being copied into memory first, and
        // null means no cancellation signal. The finally block closes the cursor and releases the
        // pooled query object even if mapping throws.
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop; a missing column
            // throws instead of silently reading the wrong field.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfBookingId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookingId");
            int _cursorIndexOfRequest = CursorUtil.getColumnIndexOrThrow(_cursor, "request");
            int _cursorIndexOfEvenType = CursorUtil.getColumnIndexOrThrow(_cursor, "evenType");
            int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
            // getCount only presizes the list; an empty table yields an empty list, never null.
            List<ChargerBookingEvents> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // id is read with getInt. Each string column becomes null when the stored value is
                // SQL NULL, so the constructor receives exactly what was stored.
                ChargerBookingEvents _item = new ChargerBookingEvents(_cursor.getInt(_cursorIndexOfId), _cursor.isNull(_cursorIndexOfBookingId) ? null : _cursor.getString(_cursorIndexOfBookingId), _cursor.isNull(_cursorIndexOfRequest) ? null : _cursor.getString(_cursorIndexOfRequest), _cursor.isNull(_cursorIndexOfEvenType) ? null : _cursor.getString(_cursorIndexOfEvenType), _cursor.isNull(_cursorIndexOfTimeStamp) ? null : _cursor.getString(_cursorIndexOfTimeStamp));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<ChargerBookingEvents> getBookingEventByType(String eventType, String bookingId) {
        // The SQL puts bookingId first, so bookingId is bound to slot 1 and eventType to slot 2,
        // even though the method takes eventType first.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM chargerBookingEvents WHERE bookingId = ? and evenType = ?", 2);
        if (bookingId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, bookingId);
        }
        if (eventType == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, eventType);
        }
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfBookingId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookingId");
            int _cursorIndexOfRequest = CursorUtil.getColumnIndexOrThrow(_cursor, "request");
            int _cursorIndexOfEvenType = CursorUtil.getColumnIndexOrThrow(_cursor, "evenType");
            int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
            // As above, an empty list, not null, is returned when no row has both the given
            // booking id and event type.
            List<ChargerBookingEvents> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                ChargerBookingEvents _item = new ChargerBookingEvents(_cursor.getInt(_cursorIndexOfId), _cursor.isNull(_cursorIndexOfBookingId) ? null : _cursor.getString(_cursorIndexOfBookingId), _cursor.isNull(_cursorIndexOfRequest) ? null : _cursor.getString(_cursorIndexOfRequest), _cursor.isNull(_cursorIndexOfEvenType) ? null : _cursor.getString(_cursorIndexOfEvenType), _cursor.isNull(_cursorIndexOfTimeStamp) ? null : _cursor.getString(_cursorIndexOfTimeStamp));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<String> getEndEventBookingIds(String eventType, String eventType1) {
        // Returns the booking id of every row whose type equals either argument, ordered by the
        // timeStamp string. A booking with rows of both types, or several rows of one type,
        // appears once per row, so the list can hold duplicates.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT bookingId FROM chargerBookingEvents WHERE evenType = ? OR evenType= ? ORDER BY timeStamp", 2);
        if (eventType == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, eventType);
        }
        if (eventType1 == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, eventType1);
        }
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            List<String> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // Only one column is selected, so index 0 is read directly without a name lookup;
                // a NULL bookingId becomes a null entry in the list.
                String _item = _cursor.isNull(0) ? null : _cursor.getString(0);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Delegates to the default implementation declared on the Kotlin interface.
    @Override
    public Object insertOrUpdateEvent(ChargerBookingEvents chargerBookingEvents, Continuation<? super Unit> continuation) {
        return ChargerBookingEventsDao.DefaultImpls.insertOrUpdateEvent(this, chargerBookingEvents, continuation);
    }
}
