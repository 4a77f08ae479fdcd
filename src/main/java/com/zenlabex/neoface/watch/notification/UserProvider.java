/*
 * Serves the users table of watch.db through AlertsProvider's query and write code, overriding
 * only the table, the Uri and the sort-order hooks. Changes are announced on this provider's own
 * Uri.
 */
package com.zenlabex.neoface.watch.notification;

import android.net.Uri;

/**
 * Stored users, in the users table of AlertsProvider's database.
 */
public class UserProvider extends AlertsProvider {

	public static final String AUTHORITY = "com.zenlabex.neoface.watch.users";

	public static final class USERS {
		public static final String TABLE = "users";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
		public static final String[] ALL_COLUMNS = {"_id", "user_login", "user_PASSWORD", "user_host", "user_token",
				"watchlists_content", "candidates_values"};
	}

	@Override
	protected String table() {
		return USERS.TABLE;
	}

	@Override
	protected Uri contentUri() {
		return USERS.CONTENT_URI;
	}

	@Override
	protected String defaultSortOrder() {
		// With null here, a query given no order passes null to SQLite, so the row order is not
		// defined.
		return null;
	}
}
