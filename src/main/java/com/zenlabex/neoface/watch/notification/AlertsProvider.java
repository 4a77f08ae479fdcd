/*
 * A content provider over one table of the SQLite database watch.db. Three protected hooks choose
 * the table, the notification Uri and the default sort order, and a subclass overrides them to
 * serve a different table through the same code. The Uri argument of query, insert, update and
 * delete is not read, so every call goes to table(). A query's cursor watches contentUri(), and
 * each successful write notifies that Uri. onCreate must run before any other call, because it
 * creates the helper they all use.
 */
package com.zenlabex.neoface.watch.notification;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The stored alerts, one row per saved match. A query without a sort order returns the oldest
 * alert first. Every change is announced on CONTENT_URI, so loaders and cursor adapters reload.
 */
public class AlertsProvider extends ContentProvider {

	public static final String AUTHORITY = "com.zenlabex.neoface.watch.alerts";

	public static final class ALERTS {
		public static final String TABLE = "alerts";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
		/**
		 * Same names and order as the columns created in DatabaseHelper.onCreate.
		 */
		public static final String[] ALL_COLUMNS = {"_id", "match_id", "shown", "time", "save_time", "content"};
		public static final String DEFAULT_SORT_ORDER = "time ASC, _id ASC";
	}

	/**
	 * The database of both providers: the alerts table and UserProvider's users table.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// onCreate runs only when watch.db does not yet exist at this version; a database that
			// already exists keeps its tables as they are.
			super(context, "watch.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Both providers' tables are created here, because both providers open the same file
			// through this helper.
			db.execSQL("CREATE TABLE " + ALERTS.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, match_id TEXT, "
					+ "shown INTEGER, time INTEGER, save_time INTEGER, content TEXT)");
			db.execSQL("CREATE TABLE " + UserProvider.USERS.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "user_login TEXT, user_PASSWORD TEXT, user_host TEXT, user_token TEXT, "
					+ "watchlists_content TEXT, candidates_values TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper databaseHelper;

	/** The table and the Uri of this provider's rows; UserProvider gives its own. */
	protected String table() {
		return ALERTS.TABLE;
	}

	protected Uri contentUri() {
		return ALERTS.CONTENT_URI;
	}

	protected String defaultSortOrder() {
		return ALERTS.DEFAULT_SORT_ORDER;
	}

	@Override
	public boolean onCreate() {
		databaseHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No grouping or having clause. A null sortOrder falls back to the hook, which gives "time
		// ASC, _id ASC" here, so the oldest alert comes first and ties go by insertion order.
		Cursor cursor = databaseHelper.getReadableDatabase().query(table(), projection, selection, selectionArgs,
				null, null, sortOrder == null ? defaultSortOrder() : sortOrder);
		// The cursor is told about later notifyChange calls on this Uri, which is what lets an
		// observing loader reload.
		cursor.setNotificationUri(getContext().getContentResolver(), contentUri());
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// For this class the result is
		// "vnd.android.cursor.dir/vnd.com.zenlabex.neoface.watch.alerts.alerts".
		return "vnd.android.cursor.dir/vnd." + contentUri().getAuthority() + "." + table();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = databaseHelper.getWritableDatabase().insert(table(), null, values);
		// SQLiteDatabase.insert returns -1 when the row is rejected; the caller then gets null,
		// and no observer is notified.
		if (id == -1) {
			return null;
		}
		getContext().getContentResolver().notifyChange(contentUri(), null);
		return ContentUris.withAppendedId(contentUri(), id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = databaseHelper.getWritableDatabase().delete(table(), selection, selectionArgs);
		// Observers are notified only when at least one row changed, so an empty delete or update
		// does not trigger a reload.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(contentUri(), null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = databaseHelper.getWritableDatabase().update(table(), values, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(contentUri(), null);
		}
		return count;
	}
}
