/*
 * Builds the SQLite schema behind the Room database, checks on each open that the tables on disk
 * still match it, and creates one DAO implementation per table on first request. Room calls
 * createOpenHelper, and the RoomOpenHelper wired in there does several jobs: it creates the tables
 * on a new file, drops and rebuilds them on destructive migration, and compares identity hashes
 * and column layouts on open. It also starts the invalidation tracker, which tells observers about
 * writes to the three tables. clearAllTables empties every table in one transaction and then
 * compacts the file. The DAO getters create each instance under a lock, so concurrent callers
 * share one instance.
 */
package com.selviLix.android.storage.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.selviLix.android.storage.database.dao.ChargerBookingEventsDao;
import com.selviLix.android.storage.database.dao.ChargerBookingEventsDao_Impl;
import com.selviLix.android.storage.database.dao.ChargerLogsDao;
import com.selviLix.android.storage.database.dao.ChargerLogsDao_Impl;
import com.selviLix.android.storage.database.dao.EventLogsDao;
import com.selviLix.android.storage.database.dao.EventLogsDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of AppDatabase ("bolt-db", version 1): creates and checks the chargerLogs,
 * chargerBookingEvents and eventLogs tables and hands out one instance of each DAO.
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Cached DAOs, built on first request. They are volatile so that a thread taking a getter's
     * lock-free path sees a fully built object written by another thread.
     */
    private volatile ChargerLogsDao _chargerLogsDao;
    private volatile ChargerBookingEventsDao _chargerBookingEventsDao;
    private volatile EventLogsDao _eventLogsDao;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // Version 1 is compared with the version stored in the file to decide whether migrations
        // run. The two strings after the delegate are the identity and legacy hashes that Room
        // checks against room_master_table, so they must change whenever a table definition here
        // changes.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // IF NOT EXISTS lets this run on a file that already has the table. With
                // AUTOINCREMENT, SQLite never reuses the id of a deleted row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `chargerLogs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `logKey` TEXT, `logValue` TEXT, `logType` TEXT, `timeStamp` TEXT)");
                // The column is spelled evenType both here and in the validation below; the two
                // spellings must match exactly or every open fails validation.
                db.execSQL("CREATE TABLE IF NOT EXISTS `chargerBookingEvents` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bookingId` TEXT, `request` TEXT, `evenType` TEXT, `timeStamp` TEXT)");
                // Apart from the id columns, retryCount is the only NOT NULL column in the schema,
                // which matches its notNull flag in the validation below.
                db.execSQL("CREATE TABLE IF NOT EXISTS `eventLogs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `openUserId` TEXT, `boltUserId` TEXT, `appVersion` TEXT, `platform` TEXT, `activity` TEXT, `latitude` REAL, `longitude` REAL, `timezone` TEXT, `timestamp` TEXT, `retryCount` INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Writes the identity hash under a fixed key. INSERT OR REPLACE keeps a single row
                // however often this runs, and Room reads that row on later opens to confirm the
                // file matches this schema.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5c4d8b3e2f7a19b06d3e1c8a4f2b7e90')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Runs on destructive migration. RoomOpenHelper calls createAllTables right after
                // this to rebuild the tables, and registered callbacks hear of it only once the
                // drops are done.
                db.execSQL("DROP TABLE IF EXISTS `chargerLogs`");
                db.execSQL("DROP TABLE IF EXISTS `chargerBookingEvents`");
                db.execSQL("DROP TABLE IF EXISTS `eventLogs`");
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                // mDatabase is set before the invalidation tracker starts and before the callbacks
                // run, because both may query through it during this open.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
                // Runs before any migration step so that FTS sync triggers cannot fire while
                // tables are being altered.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            // Compares each expected table with what TableInfo.read finds in the file, in the
            // order chargerLogs, chargerBookingEvents, eventLogs. It returns at the first
            // mismatch, with both descriptions in the message. Room then fails the open, so an
            // entity column missing from here stops the database from opening.
            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
                final HashMap<String, TableInfo.Column> _columnsChargerLogs = new HashMap<String, TableInfo.Column>(5);
                // The Column arguments are name, SQL type, not-null flag, primary-key position and
                // default value. Only id has position 1; 0 means a column is not part of the key.
                _columnsChargerLogs.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsChargerLogs.put("logKey", new TableInfo.Column("logKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsChargerLogs.put("logValue", new TableInfo.Column("logValue", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsChargerLogs.put("logType", new TableInfo.Column("logType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsChargerLogs.put("timeStamp", new TableInfo.Column("timeStamp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final TableInfo _infoChargerLogs = new TableInfo("chargerLogs", _columnsChargerLogs, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                final TableInfo _existingChargerLogs = TableInfo.read(db, "chargerLogs");
                if (!_infoChargerLogs.equals(_existingChargerLogs)) {
                    return new RoomOpenHelper.ValidationResult(false, "chargerLogs(com.selviLix.android.storage.database.data.ChargerLog).\n"
                            + " Expected:\n" + _infoChargerLogs + "\n"
                            + " Found:\n" + _existingChargerLogs);
                }
                final HashMap<String, TableInfo.Column> _columnsChargerBookingEvents = new HashMap<String, TableInfo.Column>(5);
                _columnsChargerBookingEvents.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsChargerBookingEvents.put("bookingId", new TableInfo.Column("bookingId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsChargerBookingEvents.put("request", new TableInfo.Column("request", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsChargerBookingEvents.put("evenType", new TableInfo.Column("evenType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsChargerBookingEvents.put("timeStamp", new TableInfo.Column("timeStamp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final TableInfo _infoChargerBookingEvents = new TableInfo("chargerBookingEvents", _columnsChargerBookingEvents, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                final TableInfo _existingChargerBookingEvents = TableInfo.read(db, "chargerBookingEvents");
                if (!_infoChargerBookingEvents.equals(_existingChargerBookingEvents)) {
                    return new RoomOpenHelper.ValidationResult(false, "chargerBookingEvents(com.selviLix.android.storage.database.data.ChargerBookingEvents).\n"
                            + " Expected:\n" + _infoChargerBookingEvents + "\n"
                            + " Found:\n" + _existingChargerBookingEvents);
                }
                final HashMap<String, TableInfo.Column> _columnsEventLogs = new HashMap<String, TableInfo.Column>(11);
                _columnsEventLogs.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEventLogs.put("openUserId", new TableInfo.Column("openUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEventLogs.put("boltUserId", new TableInfo.Column("boltUserId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEventLogs.put("appVersion", new TableInfo.Column("appVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEventLogs.put("platform", new TableInfo.Column("platform", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEventLogs.put("activity", new TableInfo.Column("activity", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEventLogs.put("latitude", new TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEventLogs.put("longitude", new TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEventLogs.put("timezone", new TableInfo.Column("timezone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEventLogs.put("timestamp", new TableInfo.Column("timestamp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // The notNull true here matches INTEGER NOT NULL in the create statement; changing
                // either side alone makes the equals check below fail.
                _columnsEventLogs.put("retryCount", new TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final TableInfo _infoEventLogs = new TableInfo("eventLogs", _columnsEventLogs, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                final TableInfo _existingEventLogs = TableInfo.read(db, "eventLogs");
                if (!_infoEventLogs.equals(_existingEventLogs)) {
                    return new RoomOpenHelper.ValidationResult(false, "eventLogs(com.selviLix.android.storage.database.data.EventLog).\n"
                            + " Expected:\n" + _infoEventLogs + "\n"
                            + " Found:\n" + _existingEventLogs);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "5c4d8b3e2f7a19b06d3e1c8a4f2b7e90", "9f1e6a0c3b5d7e2a4c8b1d6f3a9e5c70");
        // Passes the callback to the factory from the configuration, so the SQLite helper opens
        // config.name and routes create, upgrade and open events through RoomOpenHelper.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // There are no shadow tables and no views, so observers are notified only of writes to
        // these three table names.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "chargerLogs", "chargerBookingEvents", "eventLogs");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless main-thread queries were allowed, because deleting and
        // vacuuming can block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The three deletes share one transaction, so either every table is emptied or, if a
            // delete fails, none is.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `chargerLogs`");
            _db.execSQL("DELETE FROM `chargerBookingEvents`");
            _db.execSQL("DELETE FROM `eventLogs`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Once the transaction has ended, a full WAL checkpoint moves logged pages into the
            // main file. The cursor is closed at once because only the side effect matters.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while the caller holds an
            // outer one; in that case the file keeps its size.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO interface to the converter classes its implementation needs, so Room can
        // check that every one was supplied to the database.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(ChargerLogsDao.class, ChargerLogsDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(ChargerBookingEventsDao.class, ChargerBookingEventsDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(EventLogsDao.class, EventLogsDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs or auto-migrations are declared, so a version change must be
        // handled by migrations given to the builder or by destructive fallback.
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<Migration>();
    }

    @Override
    public ChargerLogsDao chargerLogsDao() {
        // This lock-free path applies once the DAO exists; the volatile read sees a fully built
        // object.
        if (_chargerLogsDao != null) {
            return _chargerLogsDao;
        }
        // Checks again under the lock, because another thread may have created the DAO after the
        // first check; this keeps one instance per database.
        synchronized (this) {
            if (_chargerLogsDao == null) {
                _chargerLogsDao = new ChargerLogsDao_Impl(this);
            }
            return _chargerLogsDao;
        }
    }

    @Override
    public ChargerBookingEventsDao chargerBookingEventsDao() {
        // Uses the same double-checked creation as chargerLogsDao.
        if (_chargerBookingEventsDao != null) {
            return _chargerBookingEventsDao;
        }
        synchronized (this) {
            if (_chargerBookingEventsDao == null) {
                _chargerBookingEventsDao = new ChargerBookingEventsDao_Impl(this);
            }
            return _chargerBookingEventsDao;
        }
    }

    @Override
    public EventLogsDao eventLogsDao() {
        if (_eventLogsDao != null) {
            return _eventLogsDao;
        }
        synchronized (this) {
            if (_eventLogsDao == null) {
                _eventLogsDao = new EventLogsDao_Impl(this);
            }
            return _eventLogsDao;
        }
    }
}
