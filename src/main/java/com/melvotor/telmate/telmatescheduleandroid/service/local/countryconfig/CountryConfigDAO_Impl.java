/*
 * Stores and reads country configuration rows in the `country_config` table of a Room database,
 * with every operation run as a suspending call through DBUtil.performSuspending and finished via
 * the caller's Continuation. The constructor builds one insert adapter, and insertAll reuses it
 * for the whole array it is given. getAll turns each result row back into a CountryConfigEntity by
 * finding columns by name, and deleteAll empties the table. The only shared state is the database
 * handle and that adapter.
 */
package com.melvotor.telmate.telmatescheduleandroid.service.local.countryconfig;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CountryConfigDAO_Impl implements CountryConfigDAO {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<CountryConfigEntity> __insertAdapterOfCountryConfigEntity;

  public CountryConfigDAO_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfCountryConfigEntity = new EntityInsertAdapter<CountryConfigEntity>() {
      @Override
      protected String createQuery() {
        // OR REPLACE makes an insert whose key conflicts with an existing row overwrite that row
        // instead of failing. The placeholder order here must match the bind indexes one to five
        // below.
        return "INSERT OR REPLACE INTO `country_config` (`countryCode`,`friendlyName`,`messagingURL`,`schedulingURL`,`flagResourceId`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final CountryConfigEntity entity) {
        // Each string field binds SQL NULL when it is absent, so a null in the entity is stored as
        // NULL.
        if (entity.getCountryCode() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getCountryCode());
        }
        if (entity.getFriendlyName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getFriendlyName());
        }
        if (entity.getMessagingURL() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getMessagingURL());
        }
        if (entity.getSchedulingURL() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getSchedulingURL());
        }
        // flagResourceId is read as a primitive int and widened to long, so it needs no null
        // branch.
        statement.bindLong(5, entity.getFlagResourceId());
      }
    };
  }

  @Override
  public Object insertAll(final CountryConfigEntity[] params,
      final Continuation<? super Unit> $completion) {
    // Runs on a writable connection inside a transaction, so the rows of the whole array are
    // committed together.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfCountryConfigEntity.insert(_connection, params);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object getAll(final Continuation<? super List<CountryConfigEntity>> $completion) {
    final String _sql = "SELECT * FROM country_config";
    // Uses a read-only connection without a transaction, since it only selects.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Columns are found by name, so the column order of SELECT * does not matter. A column
        // missing from the table throws here before any row is read.
        final int _columnIndexOfCountryCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "countryCode");
        final int _columnIndexOfFriendlyName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "friendlyName");
        final int _columnIndexOfMessagingURL = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "messagingURL");
        final int _columnIndexOfSchedulingURL = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "schedulingURL");
        final int _columnIndexOfFlagResourceId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "flagResourceId");
        final List<CountryConfigEntity> _result = new ArrayList<CountryConfigEntity>();
        // step advances one row per call and returns false at the end. An empty table therefore
        // returns an empty list, not null.
        while (_stmt.step()) {
          final CountryConfigEntity _item;
          final String _tmpCountryCode;
          if (_stmt.isNull(_columnIndexOfCountryCode)) {
            _tmpCountryCode = null;
          } else {
            _tmpCountryCode = _stmt.getText(_columnIndexOfCountryCode);
          }
          final String _tmpFriendlyName;
          if (_stmt.isNull(_columnIndexOfFriendlyName)) {
            _tmpFriendlyName = null;
          } else {
            _tmpFriendlyName = _stmt.getText(_columnIndexOfFriendlyName);
          }
          final String _tmpMessagingURL;
          if (_stmt.isNull(_columnIndexOfMessagingURL)) {
            _tmpMessagingURL = null;
          } else {
            _tmpMessagingURL = _stmt.getText(_columnIndexOfMessagingURL);
          }
          final String _tmpSchedulingURL;
          if (_stmt.isNull(_columnIndexOfSchedulingURL)) {
            _tmpSchedulingURL = null;
          } else {
            _tmpSchedulingURL = _stmt.getText(_columnIndexOfSchedulingURL);
          }
          final int _tmpFlagResourceId;
          // Narrows the stored long back to int. The value was written from an int, so it fits.
          _tmpFlagResourceId = (int) (_stmt.getLong(_columnIndexOfFlagResourceId));
          _item = new CountryConfigEntity(_tmpCountryCode,_tmpFriendlyName,_tmpMessagingURL,_tmpSchedulingURL,_tmpFlagResourceId);
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when mapping a row throws.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM country_config";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // A single step runs the whole DELETE, which removes every row in one statement.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed because every column maps to a string or an int.
    return Collections.emptyList();
  }
}
