/*
 * Reads and writes EventLog rows in the eventLogs table through Room. The constructor builds one
 * insert adapter and three reusable update statements against the given database. Each write runs
 * through CoroutinesRoom.execute inside its own transaction, so a failure rolls that write back.
 * Both reads pass their SQL to the private query helper, which blocks the calling thread and turns
 * each row into a new EventLog.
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

import com.selviLix.android.storage.database.data.EventLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO for the eventLogs table, in the same pattern as the charger logs DAO.
 */
public final class EventLogsDao_Impl implements EventLogsDao {
    /**
     * Every statement, transaction and query in this class goes through this one database.
     */
    private final RoomDatabase __db;
    /**
     * Built once; each insert binds a fresh EventLog into the same compiled INSERT statement.
     */
    private final EntityInsertionAdapter<EventLog> __insertionAdapterOfEventLog;
    /**
     * Each shared statement must be paired acquire then release in a finally block, or later calls
     * cannot reuse it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteLogById;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllLogs;
    private final SharedSQLiteStatement __preparedStmtOfUpdateRetryCount;

    public EventLogsDao_Impl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfEventLog = new EntityInsertionAdapter<EventLog>(database) {
            @Override
            public String createQuery() {
                // An id of 0 is bound as NULL rather than 0, and a nonzero id that matches an
                // existing row replaces that row instead of failing.
                return "INSERT OR REPLACE INTO `eventLogs` (`id`,`openUserId`,`boltUserId`,`appVersion`,`platform`,`activity`,`latitude`,`longitude`,`timezone`,`timestamp`,`retryCount`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, EventLog value) {
                // Indexes are 1-based and follow the column list above: id is 1, the nine nullable
                // columns are 2 to 10, and retryCount is 11.
                statement.bindLong(1, value.getId());
                // A nullable field binds NULL explicitly because the compiled statement is reused,
                // so every index must be set on each insert.
                if (value.getOpenUserId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getOpenUserId());
                }
                if (value.getBoltUserId() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getBoltUserId());
                }
                if (value.getAppVersion() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getAppVersion());
                }
                if (value.getPlatform() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getPlatform());
                }
                if (value.getActivity() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, value.getActivity());
                }
                // latitude and longitude are boxed, so they are unboxed for bindDouble only after
                // the null check.
                if (value.getLatitude() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindDouble(7, value.getLatitude());
                }
                if (value.getLongitude() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindDouble(8, value.getLongitude());
                }
                if (value.getTimezone() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getTimezone());
                }
                if (value.getTimestamp() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getTimestamp());
                }
                // retryCount is never null and is bound as a long.
                statement.bindLong(11, value.getRetryCount());
            }
        };
        this.__preparedStmtOfDeleteLogById = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM eventLogs WHERE id = ?";
            }
        };
        this.__preparedStmtOfDeleteAllLogs = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM eventLogs";
            }
        };
        this.__preparedStmtOfUpdateRetryCount = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // retryCount is parameter 1 and id is parameter 2, matching the bind order in
                // updateRetryCount.
                return "UPDATE eventLogs SET retryCount = ? WHERE id =?";
            }
        };
    }

    /**
     * Every column maps to a primitive, a boxed number or a String, so no type converters are
     * needed.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object insert(final EventLog eventLog, Continuation<? super Unit> continuation) {
        // Passing true runs the callable on Room's transaction executor, and the returned Object
        // is the suspend result.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // endTransaction in finally commits only if setTransactionSuccessful was reached,
                // so an exception from insert leaves the table unchanged.
                EventLogsDao_Impl.this.__db.beginTransaction();
                try {
                    EventLogsDao_Impl.this.__insertionAdapterOfEventLog.insert(eventLog);
                    EventLogsDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventLogsDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteLogById(final long id, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The id is bound before the transaction starts. The statement is released after
                // endTransaction, in the same finally block, even when the delete throws.
                SupportSQLiteStatement _stmt = EventLogsDao_Impl.this.__preparedStmtOfDeleteLogById.acquire();
                _stmt.bindLong(1, id);
                EventLogsDao_Impl.this.__db.beginTransaction();
                try {
                    // A missing id deletes zero rows without error, and the affected-row count is
                    // discarded.
                    _stmt.executeUpdateDelete();
                    EventLogsDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventLogsDao_Impl.this.__db.endTransaction();
                    EventLogsDao_Impl.this.__preparedStmtOfDeleteLogById.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteAllLogs(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement _stmt = EventLogsDao_Impl.this.__preparedStmtOfDeleteAllLogs.acquire();
                EventLogsDao_Impl.this.__db.beginTransaction();
                try {
                    // This takes no parameters and removes every row in one transaction.
                    _stmt.executeUpdateDelete();
                    EventLogsDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventLogsDao_Impl.this.__db.endTransaction();
                    EventLogsDao_Impl.this.__preparedStmtOfDeleteAllLogs.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Object updateRetryCount(final long id, final int retryCount, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement _stmt = EventLogsDao_Impl.this.__preparedStmtOfUpdateRetryCount.acquire();
                // Binding order matters: the new count fills the SET placeholder and the id fills
                // the WHERE placeholder.
                _stmt.bindLong(1, retryCount);
                _stmt.bindLong(2, id);
                EventLogsDao_Impl.this.__db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    EventLogsDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    EventLogsDao_Impl.this.__db.endTransaction();
                    EventLogsDao_Impl.this.__preparedStmtOfUpdateRetryCount.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public List<EventLog> getAllLogs() {
        // SQLite column names ignore case, so timeStamp refers to the timestamp column. The
        // strings are compared as text and NULL timestamps come first, so the order is
        // chronological only when the stored strings sort that way.
        return query("SELECT * FROM eventLogs ORDER BY timeStamp");
    }

    /**
     * The oldest row, or null when the table is empty.
     */
    @Override
    public EventLog getAllLog() {
        // The same ordering with LIMIT 1 gives at most one row, which is the first row getAllLogs
        // would return.
        List<EventLog> _rows = query("SELECT * FROM eventLogs ORDER BY timeStamp Limit 1");
        return _rows.isEmpty() ? null : _rows.get(0);
    }

    private List<EventLog> query(String sql) {
        // Both callers pass literal SQL, so the query takes zero bind arguments.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(sql, 0);
        // This is a blocking read, and Room rejects it when called inside a suspending transaction
        // on this thread.
        this.__db.assertNotSuspendingTransaction();
        // The cursor is not copied into memory and has no cancellation signal.
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            // Column indexes are looked up by name once per query. A missing column throws before
            // any row is read.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfOpenUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "openUserId");
            int _cursorIndexOfBoltUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "boltUserId");
            int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "appVersion");
            int _cursorIndexOfPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "platform");
            int _cursorIndexOfActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "activity");
            int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
            int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
            int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
            int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
            // The list is sized to the row count, so an empty table returns an empty list, never
            // null.
            List<EventLog> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // Arguments must follow EventLog's constructor order. Nullable columns are checked
                // with isNull so that NULL stays null, while id and retryCount are read directly.
                EventLog _item = new EventLog(_cursor.getLong(_cursorIndexOfId), _cursor.isNull(_cursorIndexOfOpenUserId) ? null : _cursor.getString(_cursorIndexOfOpenUserId), _cursor.isNull(_cursorIndexOfBoltUserId) ? null : _cursor.getString(_cursorIndexOfBoltUserId), _cursor.isNull(_cursorIndexOfAppVersion) ? null : _cursor.getString(_cursorIndexOfAppVersion), _cursor.isNull(_cursorIndexOfPlatform) ? null : _cursor.getString(_cursorIndexOfPlatform), _cursor.isNull(_cursorIndexOfActivity) ? null : _cursor.getString(_cursorIndexOfActivity), _cursor.isNull(_cursorIndexOfLatitude) ? null : _cursor.getDouble(_cursorIndexOfLatitude), _cursor.isNull(_cursorIndexOfLongitude) ? null : _cursor.getDouble(_cursorIndexOfLongitude), _cursor.isNull(_cursorIndexOfTimezone) ? null : _cursor.getString(_cursorIndexOfTimezone), _cursor.isNull(_cursorIndexOfTimestamp) ? null : _cursor.getString(_cursorIndexOfTimestamp), _cursor.getInt(_cursorIndexOfRetryCount));
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the pooled query both happen even when mapping
            // throws. _statement must not be used after release.
            _cursor.close();
            _statement.release();
        }
    }
}
