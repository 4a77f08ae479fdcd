/*
 * Long-polls the server for matches newer than the stored LAST_CAPTURED_TIME, stores new ones in
 * the alerts database, and then schedules the next poll. Saved matches may also have three images
 * fetched into local folders and be handed to NecExtensionService. An ordered NEW_ALERT broadcast
 * carries the response to MatchFoundReceiver. State shared between runs lives in the application
 * preferences: LAST_CAPTURED_TIME advances as matches are saved, and ATTEMPT_COUNT counts
 * connection failures in a row. checkDir must run for both folders before any image is saved.
 */
package com.zenlabex.neoface.watch.notification;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.ResponseCodeException;
import com.zenlabex.neoface.watch.dto.Match;
import com.zenlabex.neoface.watch.notification.extension.NecExtensionService;
import com.zenlabex.neoface.watch.util.FileUtil;
import com.zenlabex.neoface.watch.util.NotificationUtils;
import com.zenlabex.neoface.watch.util.ValueUtils;
import com.zenlabex.neoface.watch.util.image.ImageUtils;
import com.zenlabex.neoface.watch.util.network.HttpUtil;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.util.Date;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestService extends IntentService {

	private static final String TAG = "Request Service";
	/**
	 * Set only by checkDir(true) and checkDir(false). loadAndSaveImage writes into both, so the
	 * two calls must come first.
	 */
	private File cacheDir;
	private File iconDir;

	public RequestService() {
		super("RequestService");
		// With redelivery on, an intent whose onHandleIntent was cut short by the process being
		// killed is delivered again.
		setIntentRedelivery(true);
	}

	private void checkDir(boolean cache) {
		File extDir;
		String dir;
		if (cache) {
			dir = getString(R.string.nec_tmp_images);
		} else {
			dir = getString(R.string.nec_notification_extension);
		}
		// Uses external storage when mounted and the app's internal cache otherwise, so the folder
		// location can differ from run to run.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			extDir = Environment.getExternalStorageDirectory();
		} else {
			extDir = getCacheDir();
		}
		extDir = new File(extDir, dir);
		if (!extDir.exists()) {
			extDir.mkdirs();
		}
		if (cache) {
			cacheDir = extDir;
		} else {
			iconDir = extDir;
		}
	}

	@Override
	public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
		// The foreground notification is shown on every start, before the intent is queued for the
		// worker thread.
		NotificationUtils.getInstance(getApplicationContext()).createAndShowForegroundNotification(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences sharedPreferences = PreferenceUtil.getPreferences(
				this, true);
		// With the default ":8000", split gives ["", "8000"]; urlParts[0] is blank, so the method
		// returns without rescheduling and polling stops.
		String url = sharedPreferences.getString("URL", ":8000");
		String user = sharedPreferences.getString("USER", "");
		int attempt = sharedPreferences.getInt("ATTEMPT_COUNT", 0);
		String[] urlParts = url.split(":");
		if (!sharedPreferences.getBoolean("ENABLE_NOTIFICATION", true) || ValueUtils.isBlank(urlParts[0])) {
			return;
		}
		boolean reschedule = true;
		try {
			// The default is 60 s. The server is asked to wait that long (30 s when the value is 0
			// or less). The client read timeout is 2 s longer, e.g. 60 gives 62000 ms. A value of
			// 0 or less passes null instead.
			int connectionTimeout = sharedPreferences.getInt("CONNECTION_TIMEOUT", 60);
			long lastTime = getStartCaptureDate();
			int maxWaitTime = connectionTimeout <= 0 ? 30 : connectionTimeout;
			String parameters = HttpUtil.getUrlWithKey(this, "/NEC.Identity.NeoFace.Mobile.Service/GetMatches")
					+ "&lastMatchTimestamp=" + lastTime + "&waitTimeout=" + maxWaitTime;
			String result = doRequest(parameters, connectionTimeout <= 0 ? null : ((connectionTimeout + 2) * 1000));
			// Settings are read again after the long wait. If notifications were turned off,
			// another run moved LAST_CAPTURED_TIME, or the user or URL changed meanwhile, the
			// response is only logged.
			boolean isEnabled = sharedPreferences.getBoolean("ENABLE_NOTIFICATION", true);
			long newTime = getStartCaptureDate();
			if (isEnabled && lastTime == newTime
					&& user.equals(sharedPreferences.getString("USER", null))
					&& url.equals(sharedPreferences.getString("URL", null))) {
				JSONObject responseJson = new JSONObject(result);
				JSONArray matches = responseJson.getJSONArray("Matches");
				for (int i = 0; i < matches.length(); i++) {
					JSONObject object = matches.getJSONObject(i);
					String matchId = object.optString("MatchId");
					String alertSecurity = object.optString("SecurityAlert");
					if (alertSecurity.equals("1")) {
						// A match flagged "1" is stored under a suffixed id, e.g. "abc" becomes
						// "abc_1", so its id differs from the plain one.
						object.put("MatchId", matchId + "_1");
					}
				}
				processResult(responseJson);
			} else {
				Log.d(TAG, "Enabled: " + isEnabled + " , diff in time(request timestamp: " + lastTime
						+ ", new timestamp: " + newTime + ", result: " + result);
			}
			// Reached even when the response was discarded; any completed request clears the
			// connection-failure count.
			sharedPreferences.edit().putInt("ATTEMPT_COUNT", 0).commit();
		} catch (ResponseCodeException e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
			// A 401 that survives doRequest's re-login retries stops the polling loop.
			if (e.getCode() == HttpStatus.SC_UNAUTHORIZED) {
				reschedule = false;
			}
		} catch (ConnectException e) {
			// The count persists across runs. Runs 1 to 10 in a row still reschedule; the 11th
			// connection failure stops polling.
			++attempt;
			sharedPreferences.edit().putInt("ATTEMPT_COUNT", attempt).commit();
			if (attempt > 10) {
				reschedule = false;
			}
		} catch (Exception e) {
			// Other errors, such as bad JSON, are logged, and the next poll is still scheduled.
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
		if (reschedule) {
			NotificationUtils.startCheckNotification(this);
		}
	}

	/**
	 * After a 401, re-logs in and retries with the new token up to 5 times, so at most 6 GETs are made. Any other
	 * error is thrown at once.
	 */
	private String doRequest(String path, Integer timeout) throws Exception {
		int loginAttempt = 0;
		while (true) {
			try {
				return HttpUtil.get(this, path, timeout);
			} catch (ResponseCodeException e) {
				if (e.getCode() == HttpStatus.SC_UNAUTHORIZED) {
					if (loginAttempt < 5) {
						HttpUtil.reLogin(this);
						// Swaps the first token value up to the next '&', e.g. "token=old&x=1"
						// becomes "token=NEW&x=1", using the Token that reLogin stored.
						path = path.replaceFirst("token=[^&]*", "token=" + PreferenceUtil.getPreferences(this, true).getString("Token", ""));
						loginAttempt++;
					} else {
						throw e;
					}
				} else {
					throw e;
				}
			}
		}
	}

	private String createKey(String path, String id) {
		// Turns both '/' and '.' into '-', e.g. path "/A.B/C" with id "7" gives "-A-B-C-7".
		return (path + "-" + id).replaceAll("[/.]", "-");
	}

	/**
	 * The full download is written to cacheDir under key. It is then decoded back from that file
	 * with 150 by 150 limits, and the result is written to iconDir under targetName.
	 */
	private void loadAndSaveImage(URL loadURL, String key, String targetName) throws IOException {
		Bitmap bitmap = HttpUtil.getBitmap(this, loadURL);
		File cacheImage = new File(cacheDir, key);
		FileUtil.saveBitampToFile(bitmap, cacheImage);
		bitmap = ImageUtils.decodeBitmapFromFile(cacheImage.getAbsolutePath(), 150, 150);
		File iconFile = new File(iconDir, targetName);
		FileUtil.saveBitampToFile(bitmap, iconFile);
	}

	/**
	 * Each of the three image savers logs and swallows its own error, so one failed download does
	 * not stop the others or the match loop.
	 */
	private void saveMatchIcon(String matchId) {
		try {
			URL url = new URL(HttpUtil.getUrlWithKey(this, "/NEC.Identity.NeoFace.Mobile.Service/CapturedFace/"
					+ matchId));
			String key = createKey("/NEC.Identity.NeoFace.Mobile.Service/CapturedFace", matchId);
			loadAndSaveImage(url, key, matchId + "_captured");
		} catch (Exception e) {
			Log.e(TAG, "Can't create notification icon", e);
		}
	}

	private void saveOriginalImage(String matchId) {
		int size = PreferenceUtil.getPreferences(this, true).getInt(
				"MAX_SIZE", 500);
		try {
			// The frame request adds maxWidth from MAX_SIZE, which defaults to 500.
			URL url = new URL(HttpUtil.getUrlWithKey(this, "/NEC.Identity.NeoFace.Mobile.Service/CapturedFrame/"
					+ matchId) + "&maxWidth=" + size);
			String key = createKey("/NEC.Identity.NeoFace.Mobile.Service/CapturedFrame", matchId);
			loadAndSaveImage(url, key, matchId + "_original");
		} catch (Exception e) {
			Log.e(TAG, "Can't create notification icon", e);
		}
	}

	private void saveEnrolledImage(String matchId, String id) {
		try {
			URL url = new URL(HttpUtil.getUrlWithKey(this, "/NEC.Identity.NeoFace.Mobile.Service/Photo/" + id));
			// The cache file is keyed by the photo id, but the icon file is named after the match
			// id.
			String key = createKey("/NEC.Identity.NeoFace.Mobile.Service/Photo", id);
			loadAndSaveImage(url, key, matchId + "_enrolled");
		} catch (Exception e) {
			Log.e(TAG, "Can't create notification icon", e);
		}
	}

	/**
	 * -1 means no stored time. The first call asks the server for its current time and stores it,
	 * so the first poll only asks for matches after that moment. A failure here propagates to
	 * onHandleIntent.
	 */
	private long getStartCaptureDate() throws Exception {
		SharedPreferences preferences = PreferenceUtil.getPreferences(this,
				true);
		long startTime = preferences.getLong("LAST_CAPTURED_TIME", -1);
		if (startTime == -1) {
			String result = doRequest(HttpUtil.getUrlWithKey(this, "/NEC.Identity.NeoFace.Mobile.Service/ServerTime"),
					null);
			JSONObject jsonObject = new JSONObject(result);
			startTime = jsonObject.getLong("ServerTime");
			preferences.edit().putLong("LAST_CAPTURED_TIME", startTime).commit();
		}
		return startTime;
	}

	/**
	 * Stores the matches and test notifications of a server response and
	 * broadcasts a new alert if any of them were saved.
	 * 
	 * @param json server response
	 */
	public void processResult(JSONObject json) {
		if (json != null) {
			int errorCode = json.optInt("ErrorCode");
			boolean success = json.optBoolean("Success");
			// A missing ErrorCode reads as 0 and a missing Success reads as false, so the response
			// must report Success true.
			if (errorCode <= 0 && success) {
				boolean isMatch = processMatch(json);
				// processTestNotification is called before || is evaluated, so both kinds are
				// stored even when matches were saved. The broadcast carries json after both
				// methods changed it.
				if (processTestNotification(json) || isMatch) {
					Intent intent = new Intent(getBaseContext(), MatchFoundReceiver.class);

					// Allow listening applications to cancel the broadcast or
					// modify the information being broadcast, by making this
					// an ordered broadcast. See the BroadcastReceiver class for
					// more information on Ordered Broadcasts
					intent.putExtra("RESULT", json.toString());
					intent.setAction("com.isd.neoface.notification.NEW_ALERT");
					sendOrderedBroadcast(intent, null);
				}
			}
		}
	}

	/**
	 * Only the first test notification is turned into a match. A fixed template is used, and its
	 * id, timestamps and security flag are overwritten. The "TestNotifications" array in json is
	 * then replaced with the generated match objects, so the receiver can find them by MatchId.
	 * Returns true when the save succeeded.
	 */
	private boolean processTestNotification(JSONObject json) {
		long lastTime = PreferenceUtil.getPreferences(this, true).getLong(
				"LAST_CAPTURED_TIME", 0);
		long newTime = lastTime;
		int counter = 0;
		try {
			if (!json.has("TestNotifications")) {
				return false;
			}
			JSONArray jsonArray = json.getJSONArray("TestNotifications");

			if (jsonArray.length() == 0) {
				return false;
			}

			AlertsSQLHelper sqlHelper = new AlertsSQLHelper(this);
			Date saveTime = new Date();
			checkDir(true);
			checkDir(false);

			JSONArray array = new JSONArray();

			for (int i = 0; i < 1; i++) {
				JSONObject matchJson = jsonArray.getJSONObject(i);
				Match match = new Match(
						"{\"Camera\":{\"CameraId\":\"CameraId\",\"CameraName\":\"Any Camera\",\"Description\":\"Any Camera\",\n\t"
								+ "\"Location\":{\"Description\":\"Somewhere\",\"LocationId\":\"LocationId\",\"Name\":\"Somewhere\",\n\t\t"
								+ "\"SecurityLevel\":{\"Level\":4,\"Name\":\"Default\"},\n\t\t"
								+ "\"Site\":{\"Name\":\"Default Site\",\"SiteId\":\"SiteId\"}\n\t\t"
								+ "},\"SecurityLevel\":null},\n\t"
								+ "\"CaptureTimestamp\":1432233307813,\n\t"
								+ "\"CapturedFaceId\":\"CapturedFaceId\",\n\t"
								+ "\"EventTimestamp\":1432233313290,\n\t"
								+ "\"MatchId\":\"MatchId\",\n\t"
								+ "\"Score\":\"0.00000\",\n\t"
								+ "\"SecurityAlert\":false,\n\t"
								+ "\"SubjectInfo\":{\"FirstName\":\"Jane\",\"LastName\":\"Doe\",\"SecurityLevel\":null,\"Title\":null,\n\t\t"
								+ "\"Watchlist\":{\"Colour\":null,\"Description\":\"Sample\",\"IsDefault\":1,\"Name\":\"Sample\",\n\t\t\t"
								+ "\"SecurityLevel\":{\"Level\":2,\"Name\":\"Default\"},\n\t\t\t"
								+ "\"WatchlistId\":\"WatchlistId\"}\n\t\t\t"
								+ "},\n\t\t\t\"SubjectPhotoId\":\"SubjectPhotoId\"}");
				// Ids take the form "MATCH0_" plus the save time in milliseconds, e.g.
				// "MATCH0_1000" for a save time of 1000.
				match.setMatchId("MATCH" + i + "_" + saveTime.getTime());
				match.setCaptureTimestamp(matchJson.getLong("TimeStamp"));
				match.setSecurityAlert(matchJson.getBoolean("SecurityAlert"));
				match.setSaveTime(saveTime);
				match.setEventTimestamp(matchJson.getLong("TimeStamp"));
				array.put(match.getObject());

				if (sqlHelper.saveMatch(match)) {
					if (newTime < match.getEventTimestamp()) {
						newTime = match.getEventTimestamp();
					}
					counter++;
				}

			}

			json.put("TestNotifications", array);

		} catch (Exception e) {
			Log.e(TAG, "Exception on test alert process", e);
		}

		// The stored time only moves forward, and only to the newest event that was actually
		// saved, even if an exception cut the work short.
		if (newTime > lastTime) {
			PreferenceUtil.getPreferences(this, true).edit()
					.putLong("LAST_CAPTURED_TIME", newTime).commit();
		}
		return counter > 0;
	}

	/**
	 * Saves every match in "Matches". Only saved matches count, move the newest event time
	 * forward, and, when ENABLE_EXTENSION_NOTIFICATION is on (default true), get their images
	 * saved and NecExtensionService started. Returns true if at least one was saved.
	 */
	private boolean processMatch(JSONObject json) {
		long lastTime = PreferenceUtil.getPreferences(this, true).getLong(
				"LAST_CAPTURED_TIME", 0);
		long newTime = lastTime;
		boolean isExtension = PreferenceUtil.getPreferences(this, true).getBoolean(
				"ENABLE_EXTENSION_NOTIFICATION", true);
		int counter = 0;
		try {
			if (!json.has("Matches")) {
				return false;
			}
			JSONArray jsonArray = json.getJSONArray("Matches");
			if (jsonArray.length() == 0) {
				return false;
			}
			AlertsSQLHelper sqlHelper = new AlertsSQLHelper(this);
			Date saveTime = new Date();
			checkDir(true);
			checkDir(false);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject matchJson = jsonArray.getJSONObject(i);
				Match match = new Match(matchJson);
				match.setSaveTime(saveTime);
				if (sqlHelper.saveMatch(match)) {
					if (newTime < match.getEventTimestamp()) {
						newTime = match.getEventTimestamp();
					}
					counter++;
					if (isExtension) {
						saveMatchIcon(match.getMatchId());
						saveOriginalImage(match.getMatchId());
						saveEnrolledImage(match.getMatchId(), match.getSubjectPhotoId());
						Intent extensionIntent = new Intent(this, NecExtensionService.class);
						extensionIntent.setAction(NecExtensionService.INTENT_ACTION_ADD);
						extensionIntent.putExtra("Matches", match.toString());
						startService(extensionIntent);
					}
				}

			}
		} catch (Exception e) {
			Log.e(TAG, "Can't take captured time", e);
		}
		if (newTime > lastTime) {
			PreferenceUtil.getPreferences(this, true).edit()
					.putLong("LAST_CAPTURED_TIME", newTime).commit();
		}
		return counter > 0;
	}

	/**
	 * Accepts a plain number, or the digits between '(' and any '+' inside parentheses, e.g.
	 * "x(123+0100)" gives 123.
	 */
	private long getDate(String jsonDate) {
		long epoch = 0;
		try {
			epoch = Long.parseLong(jsonDate);
		} catch (Exception e) {
			Log.d(TAG, "Not a long type " + jsonDate);
			epoch = Long.parseLong(jsonDate.substring(jsonDate.indexOf("(") + 1, jsonDate.indexOf(")")).split("[+]")[0]);
		}
		return epoch;
	}
}
