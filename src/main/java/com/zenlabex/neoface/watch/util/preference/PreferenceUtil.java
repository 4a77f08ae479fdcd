/*
 * Gives static, commit-on-write access to one private application preferences file, which is
 * opened once and cached in a static field. The two-argument getPreferences picks between that
 * file and the default shared preferences. Typed get/put helpers, clear and remove all work on the
 * application file. Each writer commits synchronously before returning. Key names and rating
 * values are exposed as constants.
 */
package com.zenlabex.neoface.watch.util.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenlabex.neoface.watch.permission.UserPermission;

import java.util.List;

public class PreferenceUtil {

	private PreferenceUtil() {

	}

	/**
	 * Name of the application preferences file; changing it points every caller at a new, empty
	 * file.
	 */
	public static final String APPLICATION_PREFERENCE = "RETOUCHME_PREFERENCE";
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String RATE_APP = "RATE_APP";
	public static final String ASK_RATING = "ASK_RATING";
	public static final String CLIENT_ID = "CLIENT_ID";
	public static final String SHOW_GALLERY_HELP = "SHOW_GALLERY_HELP";
	public static final String SHOW_PHOTO_HELP = "SHOW_PHOTO_HELP";
	public static final String SHOW_ORDER_HELP = "SHOW_ORDER_HELP";
	/**
	 * Stored rating states: RATE_LATER 0, DONT_REMIND 1, RATED 2.
	 */
	public static final int DONT_REMIND = 1;
	public static final int RATED = 2;
	public static final int RATE_LATER = 0;
	public static final String NOTIFIATION_ID = "NOTIFIATION_ID";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String START_SHOWN = "START_SHOWN";
	public static final String READY_IMAGES = "READY_IMAGES";
	public static final String REQUESTS = "REQUESTS";
	public static final String SERVICES = "SERVICES";

	/**
	 * Filled on first use and kept for the life of the process; later Context arguments have no
	 * effect on which file is used.
	 */
	private static SharedPreferences settings;

	public static SharedPreferences getPreferences(Context context) {
		if (settings == null) {
			// The application context is used so the cached instance holds no Activity.
			settings = context.getApplicationContext().getSharedPreferences(APPLICATION_PREFERENCE, Context.MODE_PRIVATE);
		}
		return settings;
	}

	/**
	 * true: the application's own file, false: the default shared preferences (camera set-up).
	 */
	public static SharedPreferences getPreferences(Context context, boolean application) {
		if (application) {
			return getPreferences(context);
		}
		// The default preferences are looked up on each call and are not cached in settings.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * The permission names LoginActivity stored as a JSON array, or null when none were stored.
	 */
	public static List<UserPermission> provideUserPermissions(Context context) {
		String permissions = getPreferences(context).getString("permissions", null);
		if (permissions == null) {
			return null;
		}
		// The anonymous TypeToken keeps the generic List type, so Gson builds UserPermission
		// elements instead of plain maps.
		return new Gson().fromJson(permissions, new TypeToken<List<UserPermission>>() {
		}.getType());
	}

	public static boolean getBoolean(Context context, String property, boolean default_) {
		return getPreferences(context).getBoolean(property, default_);
	}

	public static long getLong(Context context, String property, long default_) {
		return getPreferences(context).getLong(property, default_);
	}

	public static void putLong(Context context, String property, long value) {
		Editor editor = getPreferences(context).edit();
		editor.putLong(property, value);
		// commit writes before returning; its boolean result is not passed on to the caller.
		editor.commit();
	}

	public static int getInt(Context context, String property, int default_) {
		return getPreferences(context).getInt(property, default_);
	}

	public static void putInt(Context context, String property, int value) {
		Editor editor = getPreferences(context).edit();
		editor.putInt(property, value);
		editor.commit();
	}

	public static void putBoolean(Context context, String property, boolean value) {
		Editor editor = getPreferences(context).edit();
		editor.putBoolean(property, value);
		editor.commit();
	}

	public static String getString(Context context, String property, String default_) {
		return getPreferences(context).getString(property, default_);
	}

	public static void putString(Context context, String property, String value) {
		Editor editor = getPreferences(context).edit();
		editor.putString(property, value);
		editor.commit();
	}

	/**
	 * Wipes every key in the application file, including registration_id, so NotificationHelper
	 * creates a new id on its next call.
	 */
	public static void clear(Context context) {
		Editor editor = getPreferences(context).edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Removing a key that is not present changes nothing, and later reads return the caller's
	 * default.
	 */
	public static void remove(Context context, String property) {
		Editor editor = getPreferences(context).edit();
		editor.remove(property);
		editor.commit();
	}
}
