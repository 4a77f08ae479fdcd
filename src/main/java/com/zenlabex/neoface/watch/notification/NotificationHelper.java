/*
 * Returns a stable client registration id. On the first call with nothing stored, it creates a
 * random UUID and saves it in the application preferences, so later calls return the same value.
 */
package com.zenlabex.neoface.watch.notification;

import android.content.Context;
import android.util.Log;

import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import java.util.UUID;

public class NotificationHelper {

	private static String TAG = NotificationHelper.class.getSimpleName();

	public static String getRegistrationId(Context context) {
		String registrationId = PreferenceUtil.getString(context, PreferenceUtil.PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			registrationId = UUID.randomUUID().toString();
			PreferenceUtil.putString(context, PreferenceUtil.PROPERTY_REG_ID, registrationId);
		}
		return registrationId;
	}
}
