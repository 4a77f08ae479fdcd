package com.zenlabex.neoface.watch.notification;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stored users, in the users table of AlertsProvider's database.
 */
public class UserProvider extends ContentProvider {

	public static final String AUTHORITY = "com.zenlabex.neoface.watch.users";

	public static final class USERS {
		public static final String TABLE = "users";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
		public static final String[] ALL_COLUMNS = {"_id", "user_login", "user_PASSWORD", "user_host", "user_token",
				"watchlists_content", "candidates_values"};
	}

	private AlertsProvider.DatabaseHelper databaseHelper;

	@Override
	public boolean onCreate() {
		databaseHelper = new AlertsProvider.DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = databaseHelper.getReadableDatabase().query(USERS.TABLE, projection, selection, selectionArgs,
				null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), USERS.CONTENT_URI);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + USERS.TABLE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = databaseHelper.getWritableDatabase().insert(USERS.TABLE, null, values);
		if (id == -1) {
			return null;
		}
		getContext().getContentResolver().notifyChange(USERS.CONTENT_URI, null);
		return ContentUris.withAppendedId(USERS.CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = databaseHelper.getWritableDatabase().delete(USERS.TABLE, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(USERS.CONTENT_URI, null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = databaseHelper.getWritableDatabase().update(USERS.TABLE, values, selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(USERS.CONTENT_URI, null);
		}
		return count;
	}
}
