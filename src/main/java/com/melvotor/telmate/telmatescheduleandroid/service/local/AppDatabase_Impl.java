/*
 * Room database with one entity table, country_config. createOpenDelegate tells Room how to
 * create, drop and validate that table at schema version 1 under IDENTITY_HASH. The invalidation
 * tracker, clearAllTables and the table list all name that same table, and countryConfigDao
 * creates one DAO lazily and shares it.
 */
package com.melvotor.telmate.telmatescheduleandroid.service.local;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import com.melvotor.telmate.telmatescheduleandroid.service.local.countryconfig.CountryConfigDAO;
import com.melvotor.telmate.telmatescheduleandroid.service.local.countryconfig.CountryConfigDAO_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of AppDatabase; Room.databaseBuilder finds it by name. The identity hash
 * stands for the schema below: change both together.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Written into room_master_table when the tables are created and checked by Room when the
  // database opens, so a stored schema that does not match is detected.
  private static final String IDENTITY_HASH = "5c1e2bd0a1b0f0e07b7b7c6a1f2b9d11";

  // volatile, so the unlocked null check in countryConfigDao sees a DAO that another thread has
  // fully built.
  private volatile CountryConfigDAO _countryConfigDAO;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Schema version 1; both hash arguments are IDENTITY_HASH.
    return new RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // countryCode is the primary key, so there is one row per country code; every column is
        // NOT NULL, including the INTEGER flagResourceId.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `country_config` (`countryCode` TEXT NOT NULL, `friendlyName` TEXT NOT NULL, `messagingURL` TEXT NOT NULL, `schedulingURL` TEXT NOT NULL, `flagResourceId` INTEGER NOT NULL, PRIMARY KEY(`countryCode`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row holding the current hash even when the tables are
        // created again.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only the entity table is dropped; room_master_table stays.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `country_config`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // The invalidation tracker is set up on each open so that writes to country_config reach
        // its observers.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(@NonNull final SQLiteConnection connection) {
        final Map<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(5);
        // The fourth argument is the primary key position: 1 for countryCode and 0 for every other
        // column.
        _columns.put("countryCode", new TableInfo.Column("countryCode", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("friendlyName", new TableInfo.Column("friendlyName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("messagingURL", new TableInfo.Column("messagingURL", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("schedulingURL", new TableInfo.Column("schedulingURL", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("flagResourceId", new TableInfo.Column("flagResourceId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _info = new TableInfo("country_config", _columns,
            new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existing = TableInfo.read(connection, "country_config");
        // A table whose columns, types, nullability or key differ from the entity, or a table that
        // is absent, fails validation, and the message carries both descriptions.
        if (!_info.equals(_existing)) {
          return new RoomOpenDelegate.ValidationResult(false,
              "country_config(com.melvotor.telmate.telmatescheduleandroid.service.local.countryconfig.CountryConfigEntity).\n Expected:\n" + _info + "\n Found:\n" + _existing);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow tables or views; only country_config is tracked.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "country_config");
  }

  @Override
  public void clearAllTables() {
    // false because the schema declares no foreign keys.
    super.performClear(false, "country_config");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(CountryConfigDAO.class, CountryConfigDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public CountryConfigDAO countryConfigDao() {
    // Double-checked locking: once the DAO exists the fast path skips the lock, and the check
    // inside the lock stops two threads from each building one.
    if (_countryConfigDAO != null) {
      return _countryConfigDAO;
    } else {
      synchronized(this) {
        if(_countryConfigDAO == null) {
          _countryConfigDAO = new CountryConfigDAO_Impl(this);
        }
        return _countryConfigDAO;
      }
    }
  }
}
