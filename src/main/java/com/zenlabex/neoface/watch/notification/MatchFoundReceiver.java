/*
 * Reacts to the ordered NEW_ALERT broadcast by showing one status-bar notification for the first
 * match in the payload. The match is read back from the alerts database by its MatchId. The
 * broadcast's "RESULT" JSON is read from "Matches", or from "TestNotifications" when that array is
 * missing or empty. The notification opens the alert details directly only when auto-login and a
 * user are stored; otherwise it opens the splash screen. A follow-up AlertNotify broadcast is sent
 * after the notification is created.
 */
package com.zenlabex.neoface.watch.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.SplashActivity;
import com.zenlabex.neoface.watch.dto.Match;
import com.zenlabex.neoface.watch.util.NotificationUtils;
import com.zenlabex.neoface.watch.util.ValueUtils;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchFoundReceiver extends BroadcastReceiver {

	private static final String TAG = "MatchFoundReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Notification received in status bar");

		String result = intent.getStringExtra("RESULT");

		JSONArray matches = null;
		try {
			JSONObject notifications = new JSONObject(result);
			matches = notifications.optJSONArray("Matches");
			if (matches == null || matches.length() == 0) {
				// If "TestNotifications" is also absent this throws, and matches keeps whatever
				// optJSONArray returned, so the empty-payload branch below is taken.
				matches = notifications.getJSONArray("TestNotifications");
			}
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "Can't get notifications", e);
		}

		if (matches != null && matches.length() != 0) {
			SharedPreferences preferences = PreferenceUtil.getPreferences(
					context, true);
			boolean autoLogin = ValueUtils.isNotBlank(preferences.getString("MobileClient.AutoLogin", null));
			String user = preferences.getString("USER", null);
			// Both conditions must hold, e.g. a stored auto-login value with a blank "USER" still
			// opens SplashActivity.
			Intent alertIntent = new Intent(context, autoLogin && ValueUtils.isNotBlank(user) ? AlertDetailsActivity.class
					: SplashActivity.class);
			try {
				AlertsSQLHelper dbHelper = new AlertsSQLHelper(context);
				// Only the first entry is looked up. Any failure in the lookup, the extras or the
				// notification is caught below, so nothing is shown and no AlertNotify broadcast
				// goes out.
				Match match = dbHelper.getMatch(matches.getJSONObject(0).getString("MatchId"));
				alertIntent.putExtra("RESULT", match.toString());
				alertIntent.putExtra("DATE", match.getSaveTime());
				alertIntent.putExtra("ID", match.getId());
				NotificationUtils.getInstance(context).createInfoNotification(context.getString(R.string.match_found),
						alertIntent);
				Intent i = new Intent("com.isd.neoface.AlertNotify");
				context.sendBroadcast(i);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		} else {
			Log.d(getClass().getSimpleName(), "Notifications are empty");
		}
	}
}
