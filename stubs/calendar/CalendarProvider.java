package calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the device's calendar provider (content://com.android.calendar/), a host that
 * Robolectric does not have. It keeps the calendars, events and reminders tables, with the columns
 * the app reads and writes, in an in-memory SQLite database, and does real queries, inserts and
 * deletes on them. Tests register it under the "com.android.calendar" authority; it starts with no
 * calendars, and a test adds one through the content resolver, as a device account would.
 */
public class CalendarProvider extends ContentProvider {

   private SQLiteDatabase db;

   @Override
   public boolean onCreate() {
      db = SQLiteDatabase.create(null);
      db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, displayName TEXT,"
            + " selected INTEGER, access_level INTEGER)");
      db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
            + " description TEXT, dtstart INTEGER, dtend INTEGER, visibility INTEGER, hasAlarm INTEGER)");
      db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
            + " method INTEGER, minutes INTEGER)");
      return true;
   }

   /** The table is the URI's first path segment: calendars, events or reminders. */
   private static String table(Uri uri) {
      // Any id after the table name is ignored, so events/7 acts on the whole table, unlike the
      // device provider, which limits it to that row.
      return uri.getPathSegments().get(0);
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
   }

   /** Returns the table's URI with the new row's id appended, as .../events/7. */
   @Override
   public Uri insert(Uri uri, ContentValues values) {
      return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      return db.delete(table(uri), selection, selectionArgs);
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return db.update(table(uri), values, selection, selectionArgs);
   }

   @Override
   public String getType(Uri uri) {
      // Null here; the device provider returns MIME types.
      return null;
   }
}
