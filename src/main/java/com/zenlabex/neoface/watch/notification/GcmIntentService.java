/*
 * Runs on the IntentService worker thread for each incoming message and does nothing when the
 * extras are empty. processResult takes server JSON, accepts only successful responses that carry
 * Matches, and hands them to processMatch. processMatch saves each match through AlertsSQLHelper,
 * advances the LAST_CAPTURED_TIME preference to the newest event timestamp among the saved
 * matches, and sends an ordered broadcast to MatchFoundReceiver. The image helpers download
 * captured faces, frames and enrolled photos into a cache directory plus a 150x150 icon directory.
 * doRequest re-logs in and retries on HTTP 401.
 */
package com.zenlabex.neoface.watch.notification;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.ResponseCodeException;
import com.zenlabex.neoface.watch.dto.Match;
import com.zenlabex.neoface.watch.notification.extension.NecExtensionService;
import com.zenlabex.neoface.watch.util.FileUtil;
import com.zenlabex.neoface.watch.util.image.ImageUtils;
import com.zenlabex.neoface.watch.util.network.HttpUtil;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles an incoming GCM message by starting {@code RequestService}.
 */
public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	public static final int MESSAGE_NOTIFICATION_ID = 435345;
	private static String TAG = GcmIntentService.class.getSimpleName();
	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;

	/**
	 * Both directories are null until checkDir(false) and checkDir(true) set them;
	 * loadAndSaveImage writes into both.
	 */
	private File iconDir;

	private File cacheDir;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		NotificationUtil.getEventsWhere(this);

		if (extras.isEmpty()) {

		} else { // has effect of unparcelling Bundle

			intent.getExtras().getString("TestNotifications");
			Intent notifyIntent = new Intent(getApplicationContext(),
					RequestService.class);

			// RequestService is started with a fresh intent, so none of the message extras are
			// passed to it.
			getApplicationContext().startService(notifyIntent);
		}
	}

	/**
	 * Uses external storage when its state is "mounted", otherwise the app's internal cache dir.
	 * Creates the subdirectory if absent and stores it in cacheDir or iconDir, depending on the
	 * flag.
	 */
	private void checkDir(boolean cache) {
		String subPath;
		if (cache) {
			subPath = getString(R.string.nec_tmp_images);
		} else {
			subPath = getString(R.string.nec_notification_extension);
		}
		final File baseDir;
		if ("mounted".equals(Environment.getExternalStorageState())) {
			baseDir = Environment.getExternalStorageDirectory();
		} else {
			baseDir = getCacheDir();
		}

		File dir = new File(baseDir, subPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		if (cache) {
			cacheDir = dir;
		} else {
			iconDir = dir;
		}
	}

	private String createKey(String route, String name) {
		// Every '/' and '.' becomes '-'; for example route "/a.b/Photo" and name "7" give
		// "-a-b-Photo-7".
		return (route + "-" + name).replaceAll("[/.]", "-");
	}

	/**
	 * The full bitmap is written to cacheDir first, then decoded again from that file within a
	 * 150x150 bound, and the smaller result is written to iconDir under iconName.
	 */
	private void loadAndSaveImage(URL url, String imageName, String iconName)
			throws IOException {
		Bitmap bitmap = HttpUtil.getBitmap(this, url);
		File originFile = new File(cacheDir, imageName);
		FileUtil.saveBitampToFile(bitmap, originFile);
		bitmap = ImageUtils.decodeBitmapFromFile(originFile.getAbsolutePath(),
				150, 150);
		File iconFile = new File(iconDir, iconName);
		FileUtil.saveBitampToFile(bitmap, iconFile);
	}

	private void saveMatchIcon(String matchId) {
		try {
			URL url = new URL(
					HttpUtil.getUrlWithKey(
							this,
							"/NEC.Identity.NeoFace.Mobile.Service/CapturedFace/"
									+ matchId));

			String imageName = createKey(
					"/NEC.Identity.NeoFace.Mobile.Service/CapturedFace",
					matchId);
			loadAndSaveImage(url, imageName, matchId + "_captured");

		} catch (Exception e) {
			Log.e(TAG, "Can't create notification icon", e);
		}
	}

	private void saveOriginalImage(String matchId) {
		// The maxWidth preference defaults to 500. It is appended with '&', joining it to the
		// query string the keyed URL already carries.
		int maxWidth = PreferenceUtil.getPreferences(this, true).getInt(
				"MAX_SIZE", 500);
		try {
			URL url = new URL(HttpUtil.getUrlWithKey(this,
					"/NEC.Identity.NeoFace.Mobile.Service/CapturedFrame/"
							+ matchId) + "&maxWidth=" + maxWidth);

			String imageName = createKey(
					"/NEC.Identity.NeoFace.Mobile.Service/CapturedFrame",
					matchId);
			loadAndSaveImage(url, imageName, matchId + "_original");

		} catch (Exception e) {
			Log.e(TAG, "Can't create notification icon", e);
		}
	}

	private void saveEnrolledImage(String matchId, String imageId) {
		try {
			URL url = new URL(HttpUtil.getUrlWithKey(this,
					"/NEC.Identity.NeoFace.Mobile.Service/Photo/" + imageId));

			String imageName = createKey(
					"/NEC.Identity.NeoFace.Mobile.Service/Photo", imageId);
			loadAndSaveImage(url, imageName, matchId + "_enrolled");

		} catch (Exception e) {
			Log.e(TAG, "Can't create notification icon", e);
		}
	}

	private long getStartCaptureDate() throws Exception {
		SharedPreferences pref = PreferenceUtil.getPreferences(this, true);
		// -1 marks an unset preference. In that case the server time is fetched, stored and
		// returned, and request or JSON errors are thrown to the caller.
		long date = pref.getLong("LAST_CAPTURED_TIME", -1);
		if (date == -1) {
			String result = doRequest(
					HttpUtil.getUrlWithKey(this,
							"/NEC.Identity.NeoFace.Mobile.Service/ServerTime"),
					null);
			JSONObject json = new JSONObject(result);
			date = json.getLong("ServerTime");
			pref.edit().putLong("LAST_CAPTURED_TIME", date).commit();
		}
		return date;
	}

	public void processResult(JSONObject json) {
		if (json != null) {
			// A missing ErrorCode reads as 0 and passes, but a missing Success reads as false, so
			// the response is ignored.
			int errorCode = json.optInt("ErrorCode");
			boolean success = json.optBoolean("Success");
			if (errorCode <= 0 && success) {
				if (json.has("Matches")) {
					processMatch(json);
				}
			}
		}
	}

	private void processMatch(JSONObject json) {

		// Defaults to 0 here, unlike the -1 sentinel in getStartCaptureDate.
		long lastTime = PreferenceUtil.getPreferences(this, true).getLong(
				"LAST_CAPTURED_TIME", 0);
		long updatedTime = lastTime;
		PreferenceUtil.getPreferences(this,
				true).getBoolean("ENABLE_EXTENSION_NOTIFICATION", true);
		try {
			JSONArray matches = json.getJSONArray("Matches");

			// An empty Matches array returns before any directory is created or preference is
			// written.
			if (matches.length() == 0) return;
			
			AlertsSQLHelper sqlHelper = new AlertsSQLHelper(this);
            // Every match from one response gets the same save time.
            final Date saveDate = new Date();
			checkDir(true);
			checkDir(false);
			int matchesCount = 0;
			for (int i = 0; i < matches.length(); i++) {
				Match match = new Match(matches.getJSONObject(i));
                match.setSaveTime(saveDate);
				// Matches that fail to save neither count toward the broadcast nor advance the
				// stored time.
				boolean saved = sqlHelper.saveMatch(match);
				
				if(saved) {
					// Keeps the largest event timestamp among saved matches; with lastTime 100 and
					// events 150 then 120, updatedTime ends at 150.
					if (updatedTime < match.getEventTimestamp()) {
						updatedTime = match.getEventTimestamp();
					}
					
					new AsyncTask<Void, Void, Void>(){
						@Override
						protected Void doInBackground(Void... params) {
							return null;
						}
					}.execute();
					
					matchesCount++;
				}
			}
			// The broadcast is sent only when at least one match was saved, and it carries the
			// whole response JSON.
			if (matchesCount > 0) {
				Intent sIntent = new Intent(getBaseContext(),
                        MatchFoundReceiver.class);
                sIntent.putExtra("RESULT", json.toString());
                sIntent.setAction("com.isd.neoface.notification.NEW_ALERT");
                // This second setAction replaces the first, so the broadcast goes out with action
                // "ACTION - 1".
                sIntent.setAction("ACTION - 1");
                sendOrderedBroadcast(sIntent, null);
            }
		} catch (Exception e) {
			// An exception stops the loop, but the time from matches saved before it is still
			// written below.
			Log.e(TAG, "Can't take captured time", e);
		}

		// The stored time only ever moves forward.
		if (updatedTime > lastTime) {
			PreferenceUtil.getPreferences(this, true).edit()
					.putLong("LAST_CAPTURED_TIME", updatedTime).commit();
		}
	}

	private void createExtenstionNotification(Match alert) {
		Intent i = new Intent(this, NecExtensionService.class);
		i.setAction("com.zenlabex.extension.action.add");
		i.putExtra("Matches", alert.toString());
		startService(i);
	}

	/**
	 * A plain number is parsed directly. Otherwise the text between the first '(' and ')' is
	 * taken, up to any '+'; for example "/Date(1400000000000+0100)/" gives 1400000000000.
	 */
	private long getDate(String date) {
		try {
			return Long.parseLong(date);
		} catch (Exception e) {
			Log.d(TAG, "Not a long type " + date);
		}
		int firstIndex = date.indexOf("(");
		int secondIndex = date.indexOf(")");
		String inner = date.substring(firstIndex + 1, secondIndex);
		return Long.parseLong(inner.split("[+]")[0]);
	}

	private String doRequest(String url, Integer connectionManagerTimeout)
			throws Exception {
		// Each 401 triggers a re-login and a retry while attemptCount is 0 through 4, giving 5
		// re-logins and 6 requests at most. The sixth 401 and any other response code are
		// rethrown, and other exception types propagate unchanged.
		int attemptCount = 0;
		while (true) {
			try {
				return HttpUtil
						.get(this, url, connectionManagerTimeout);
			} catch (ResponseCodeException ex) {
				if (ex.getCode() == HttpStatus.SC_UNAUTHORIZED) {
					if (attemptCount++ < 5) {
						HttpUtil.reLogin(this);
						continue;
					}
				}

				throw ex;
			}
		}

	}

}
