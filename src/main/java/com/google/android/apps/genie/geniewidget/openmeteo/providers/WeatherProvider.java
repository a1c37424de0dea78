/*
 * Keeps one SQLite table and maps the provider calls straight onto it. Query, insert and delete
 * ignore the Uri and act on the whole table, filtered only by the caller's selection. The helper
 * creates the database file on first access, and that is when its onCreate runs the table DDL.
 * Rows change only through delete and insert.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves the weather of the last refresh, one row per condition, in the columns that
 * WeatherAdapter.forecastToContentValues writes.
 */
public class WeatherProvider extends ContentProvider {

  public static final Uri CONTENT_URI =
      Uri.parse("content://com.google.android.apps.genie.geniewidget.openmeteo.weather/forecasts");

  private static final String TABLE = "forecasts";

  private SQLiteOpenHelper helper;

  @Override
  public boolean onCreate() {
    // Version 1 of weather.db; the helper opens the file lazily, so nothing touches the disk in
    // this onCreate.
    helper = new SQLiteOpenHelper(getContext(), "weather.db", null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        // _id is the integer primary key, so SQLite gives each new row a larger id, and a query
        // sorted by _id returns rows in insert order.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, begins INTEGER,"
            + " ends INTEGER, description TEXT, chancePrecipitation INTEGER, wind TEXT,"
            + " humidity TEXT, fakeLocation TEXT, location TEXT, timestamp INTEGER,"
            + " temperature INTEGER, highTemperature INTEGER, lowTemperature INTEGER,"
            + " pointInTime TEXT, sunrise TEXT, sunset TEXT, iconUrl TEXT, iconResId INTEGER)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    };
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null,
        null, sortOrder);
  }

  @Override
  public String getType(Uri uri) {
    // The same type is returned for every Uri, since there is only the one table.
    return "vnd.android.cursor.dir/vnd.genie.weather";
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // A failed insert returns -1, and that value then ends up in the returned Uri.
    long id = helper.getWritableDatabase().insert(TABLE, null, values);
    return Uri.withAppendedPath(CONTENT_URI, Long.toString(id));
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Weather rows are replaced, not updated");
  }
}
