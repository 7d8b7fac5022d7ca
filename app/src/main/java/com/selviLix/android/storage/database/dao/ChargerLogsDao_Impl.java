/*
 * Stores and reads charger log entries in the chargerLogs table through the Room library, over one
 * shared RoomDatabase. The constructor builds an insertion adapter and three reusable delete
 * statements. The insert and the three deletes are suspending calls run by CoroutinesRoom.execute,
 * each inside a begin, setTransactionSuccessful, end transaction. Each delete releases its shared
 * statement in a finally block so it can be reused. The single read, getLogs, runs synchronously
 * on the caller's thread and maps every row to a ChargerLog.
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

import com.selviLix.android.storage.database.data.ChargerLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class ChargerLogsDao_Impl implements ChargerLogsDao {
    private final RoomDatabase __db;
    /**
     * Reusable compiled statements: each must be released after acquire, or later calls compile
     * fresh copies instead of sharing this one.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllLogs;
    private final SharedSQLiteStatement __preparedStmtOfDeleteById;
    private final SharedSQLiteStatement __preparedStmtOfDeleteByKey;
    private final EntityInsertionAdapter<ChargerLog> __insertionAdapterOfChargerLog;

    public ChargerLogsDao_Impl(RoomDatabase database) {
        this.__db = database;
        // INSERT OR REPLACE with nullif(?, 0): an id of 0 is sent as NULL and left to the table's
        // key rule, while a nonzero id overwrites the row already holding it instead of failing.
        this.__insertionAdapterOfChargerLog = new EntityInsertionAdapter<ChargerLog>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `chargerLogs` (`id`,`logKey`,`logValue`,`logType`,`timeStamp`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, ChargerLog value) {
                // Bind indexes 1 to 5 match the column order id, logKey, logValue, logType,
                // timeStamp, and null getters bind SQL NULL.
                statement.bindLong(1, value.getId());
                if (value.getLogKey() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getLogKey());
                }
                if (value.getLogValue() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getLogValue());
                }
                if (value.getLogType() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getLogType());
                }
                if (value.getTimeStamp() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getTimeStamp());
                }
            }
        };
        // Deletes every log row sharing the key, not just one.
        this.__preparedStmtOfDeleteByKey = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM chargerLogs WHERE logKey = ?";
            }
        };
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM chargerLogs WHERE id = ?";
            }
        };
        // With no WHERE clause, this empties the whole table in one statement.
        this.__preparedStmtOfDeleteAllLogs = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM chargerLogs";
            }
        };
    }

    /**
     * Empty because every column is bound and read as a plain string or integer.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object insert(final ChargerLog chargerLog, Continuation<? super Unit> continuation) {
        // The true flag runs the Callable on Room's transaction executor and suspends the caller.
        // The insert commits only once setTransactionSuccessful is reached; any exception from the
        // adapter lets endTransaction roll it back.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                ChargerLogsDao_Impl.this.__db.beginTransaction();
                try {
                    ChargerLogsDao_Impl.this.__insertionAdapterOfChargerLog.insert(chargerLog);
                    ChargerLogsDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ChargerLogsDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteLogByKey(final String logKey, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement _stmt = ChargerLogsDao_Impl.this.__preparedStmtOfDeleteByKey.acquire();
                // A null logKey binds NULL, and logKey = NULL is never true, so that call deletes
                // nothing.
                if (logKey == null) {
                    _stmt.bindNull(1);
                } else {
                    _stmt.bindString(1, logKey);
                }
                ChargerLogsDao_Impl.this.__db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    ChargerLogsDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ChargerLogsDao_Impl.this.__db.endTransaction();
                    // Release comes after endTransaction in the finally block, so the shared
                    // statement is freed for the next caller even if the delete throws.
                    ChargerLogsDao_Impl.this.__preparedStmtOfDeleteByKey.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteLogById(final int id, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement _stmt = ChargerLogsDao_Impl.this.__preparedStmtOfDeleteById.acquire();
                // id is widened to long for binding; an id with no row deletes nothing.
                _stmt.bindLong(1, id);
                ChargerLogsDao_Impl.this.__db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    ChargerLogsDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ChargerLogsDao_Impl.this.__db.endTransaction();
                    ChargerLogsDao_Impl.this.__preparedStmtOfDeleteById.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteAllLogs(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Nothing to bind. The row count from executeUpdateDelete is discarded, so callers
                // cannot learn how many logs were removed.
                SupportSQLiteStatement _stmt = ChargerLogsDao_Impl.this.__preparedStmtOfDeleteAllLogs.acquire();
                ChargerLogsDao_Impl.this.__db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    ChargerLogsDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    ChargerLogsDao_Impl.this.__db.endTransaction();
                    ChargerLogsDao_Impl.this.__preparedStmtOfDeleteAllLogs.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public List<ChargerLog> getLogs() {
        // Rows are ordered by comparing timeStamp as stored strings, so the order is chronological
        // only when every timeStamp string sorts the same way as the time it records.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM chargerLogs ORDER BY timeStamp", 0);
        this.__db.assertNotSuspendingTransaction();
        // The cursor is read directly, with no in-memory copy and no cancellation signal. The
        // finally block closes it and releases the pooled query even if mapping throws.
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            // Name lookups happen once before the loop; a missing column throws
            // IllegalArgumentException rather than misreading data.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfLogKey = CursorUtil.getColumnIndexOrThrow(_cursor, "logKey");
            int _cursorIndexOfLogValue = CursorUtil.getColumnIndexOrThrow(_cursor, "logValue");
            int _cursorIndexOfLogType = CursorUtil.getColumnIndexOrThrow(_cursor, "logType");
            int _cursorIndexOfTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp");
            List<ChargerLog> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // id is read with getInt, and SQL NULL string columns stay null. An empty table
                // gives an empty list rather than null.
                ChargerLog _item = new ChargerLog(_cursor.getInt(_cursorIndexOfId), _cursor.isNull(_cursorIndexOfLogKey) ? null : _cursor.getString(_cursorIndexOfLogKey), _cursor.isNull(_cursorIndexOfLogValue) ? null : _cursor.getString(_cursorIndexOfLogValue), _cursor.isNull(_cursorIndexOfLogType) ? null : _cursor.getString(_cursorIndexOfLogType), _cursor.isNull(_cursorIndexOfTimeStamp) ? null : _cursor.getString(_cursorIndexOfTimeStamp));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
