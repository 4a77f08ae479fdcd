/*
 * Receives match data as JSON in an intent, turns each match into a notification event on the
 * accessory host, and records which event and image the user later picks so the watch control can
 * show it. onStartCommand builds a Match from the Matches extra on the add action and inserts an
 * event whose profile image points at a file named after the match id with a _captured suffix.
 * When the host reports a view event, onViewEvent recovers the match id from that image Uri, picks
 * a captured, enrolled or original image by the chosen action, and saves event id, time and image
 * Uri to preferences that SampleControlSmartWatch2 reads when it is created. Image files are
 * looked up in a NecNotification folder on external storage, or under the cache directory when
 * external storage is not mounted.
 */
package com.zenlabex.neoface.watch.notification.extension;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.dto.Match;
import com.zenlabex.neoface.watch.util.ValueUtils;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;
import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.extension.util.ExtensionService;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;
import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfoHelper;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import java.io.File;
import java.net.URLDecoder;

/**
 * The sample notification extension service will insert events for the Sample Notification
 * extension.
 */
public class NecExtensionService extends ExtensionService {

    /** The Log tag. */
    public static final String LOG_TAG = "NecNotificationExtension";

    /**
     * Extension key, this is a unique identifier representing the extension, and must always be the
     * same when communicating with the accessory.
     */
    public static final String EXTENSION_KEY = "com.sonymobile.smartconnect.extension.samplecontrol.key";

    /** The Constant EXTENSION_SPECIFIC_ID. */
    public static final String EXTENSION_SPECIFIC_ID = "NEC_EXTENSION_ID_NOTIFICATION";
    /**
     * Only intents with this action and a non-blank Matches extra create a notification event.
     */
    public static final String INTENT_ACTION_ADD = "com.zenlabex.extension.action.add";
    /**
     * Folder holding per-match image files; it is set in onCreate, so getImageUri depends on
     * onCreate having run.
     */
    private File dir;

    /** Creates a new instance. */
    public NecExtensionService() {
        // This key must equal the extension_key that NecRegistrationInformation registers, so host
        // and service refer to the same extension.
        super(EXTENSION_KEY);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate");
        File outFolder;
        String state = Environment.getExternalStorageState();
        // The folder is not created here; when a file is missing, getImageUri just falls back to
        // the default picture.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            outFolder = Environment.getExternalStorageDirectory();
        } else {
            outFolder = getCacheDir();
        }
        this.dir = new File(outFolder, "NecNotification");
    }

    /**
     * {@inheritDoc}
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The base class's start mode is returned unchanged, whatever this method does with the
        // intent.
        int retVal = super.onStartCommand(intent, flags, startId);
        // The intent can be null when the system restarts the service, so the extra is read only
        // after this check.
        if (intent != null) {
            String matchJson = intent.getStringExtra("Matches");
            if (INTENT_ACTION_ADD.equals(intent.getAction()) && ValueUtils.isNotBlank(matchJson)) {
                Log.d(LOG_TAG, "onStart action: INTENT_ACTION_ADD");
                Match match = new Match(matchJson);
                addData(match);
                stopSelfCheck();
            }
        }
        return retVal;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "onDestroy");
    }

    /**
     * Get the image Uri.
     *
     * @return The image Uri.
     */
    private String getImageUri(String id) {
        // Starts from the bundled default picture and switches to a file Uri only when the named
        // file exists in dir, e.g. id 42_captured gives the file Uri of dir/42_captured if that
        // file is there.
        String uriString = ExtensionUtils.getUriString(this, R.drawable.widget_default_userpic_bg);
        File imageFile = new File(this.dir, id);
        Uri imageFileUri = Uri.fromFile(imageFile);
        if (imageFileUri != null && imageFile.exists()) {
            uriString = imageFileUri.toString();
        }
        return uriString;
    }

    /**
     * Add a new notification event for the match.
     */
    private void addData(final Match match) {
        // Get sourceId for the notifications
        long sourceId = NotificationUtil.getSourceId(NecExtensionService.this,
                NecExtensionService.EXTENSION_SPECIFIC_ID);
        // A source id of -1 is treated as no registered source, and the match is dropped with only
        // a log entry.
        if (sourceId == -1L) {
            Log.e(LOG_TAG, "Failed to insert data");
            return;
        }
        String displayName = null;
        // The joined name is URL-decoded; if decoding throws, the raw first and last names joined
        // by a space are used instead.
        try {
            displayName = URLDecoder.decode(
                    match.getSubjectInfo().getFirstName() + " " +
                            match.getSubjectInfo().getLastName(), "UTF-8");
        } catch (Exception e) {
            displayName = match.getSubjectInfo().getFirstName() + " " + match.getSubjectInfo().getLastName();
        }
        StringBuilder messageBuf = new StringBuilder();
        // Security alerts show a fixed label in place of the watch-list name, so the watch list is
        // read only for other matches.
        if (match.isSecurityAlert()) {
            messageBuf.append(getString(R.string.security_alert));
        } else {
            messageBuf.append(getString(R.string.watch_list)).append(": ").append(match.getSubjectInfo().getWatchList().getName());
        }
        messageBuf.append("\n");
        messageBuf.append(getString(R.string.match_score)).append(": ").append(match.getScore()).append("\n");
        // Camera and location may be absent; a missing one leaves the text after its label empty
        // instead of throwing.
        messageBuf.append(getString(R.string.camera)).append(": ")
                .append(match.getCamera() != null ? match.getCamera().getName() : "").append("\n");
        messageBuf.append(getString(R.string.location)).append(": ")
                .append(match.getCamera() != null && match.getCamera().getLocation() != null ?
                        match.getCamera().getLocation().getName() : "");
        // The image Uri carries the match id, which onViewEvent recovers by stripping _captured
        // from the last path segment.
        String profileImageUri = getImageUri(match.getMatchId() + "_captured");
        // Insert event for the notification.
        ContentValues eventValues = new ContentValues();
        eventValues.put("readStatus", false);
        eventValues.put("display_name", displayName);
        eventValues.put("message", messageBuf.toString());
        eventValues.put("personal", 1);
        eventValues.put("profile_image_uri", profileImageUri);
        // publishedTime is the match's capture timestamp, not the moment of insertion.
        long publishedTime = match.getCaptureTimestamp();
        eventValues.put("publishedTime", publishedTime);
        eventValues.put("sourceId", sourceId);
        // Insert failures are logged and not rethrown, so onStartCommand still goes on to
        // stopSelfCheck.
        try {
            getContentResolver().insert(Notification.Event.URI, eventValues);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Failed to insert event", e);
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Failed to insert event, is Live Ware Manager installed?", e);
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Failed to insert event", e);
        }
    }

    @Override
    protected void onViewEvent(final Intent intent) {
        // The defaults -1 and null apply when the host leaves out the event id or the action.
        final int eventId = intent.getIntExtra("event_id", -1);
        final String actionId = intent.getStringExtra("action");

        // Reads back the event's image Uri to learn which match it belongs to; the int event id is
        // concatenated into the selection as a number.
        Cursor cursor = getContentResolver().query(Notification.Event.URI, new String[]{
                        "profile_image_uri"},
                "_id = " + eventId, null, null);
        String matchId = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    String imageUri = cursor.getString(cursor
                            .getColumnIndex("profile_image_uri"));
                    // E.g. the segment 42_captured yields match id 42; any failure here leaves
                    // matchId null, which skips the preference update below.
                    matchId = Uri.parse(imageUri).getLastPathSegment()
                            .replaceAll("_captured", "");
                } catch (Exception e) {
                }
            }
            cursor.close();
        }

        String type = "_captured";
        final Intent updateCountIntent = new Intent(
                "com.sonyericsson.home.action.UPDATE_BADGE");
        updateCountIntent.setPackage("com.sonymobile.smartconnect.smartwatch2");
        updateCountIntent.putExtra(
                "com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME",
                "com.zenlabex.neoface");
        updateCountIntent.putExtra(
                "com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);
        updateCountIntent.putExtra(
                "com.sonyericsson.home.intent.extra.badge.MESSAGE", 33);
        updateCountIntent.putExtra(
                "com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME",
                "com.zenlabex.neoface");
        // An unknown or missing action keeps the _captured default.
        if ("action_1".equals(actionId)) {
            type = "_captured";
        } else if ("action_2".equals(actionId)) {
            type = "_enrolled";
        } else if ("action_3".equals(actionId)) {
            type = "_original";
        }
        if (ValueUtils.isNotBlank(matchId)) {
            String imageUri = getImageUri(matchId + type);
            // commit writes synchronously, so the values are stored before the broadcasts below;
            // the control reads them in its constructor.
            PreferenceUtil.getPreferences(this, true).edit().putInt("EVENT_ID", eventId)
                    .putLong("EVENT_TIME", System.currentTimeMillis())
                    .putString("EVENT_IMAGE_URI", imageUri).commit();
        }
        // The incoming view intent is re-sent unchanged as a broadcast.
        sendBroadcast(intent);
        updateCountIntent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
        updateCountIntent.putExtra(
                "com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);
        // Putting an extra under an existing key replaces it, so the MESSAGE sent is this string,
        // not the number set earlier.
        updateCountIntent.putExtra(
                "com.sonyericsson.home.intent.extra.badge.MESSAGE", "99");
        // Only receivers holding the host-app permission receive the badge update.
        this.sendBroadcast(updateCountIntent,
                "com.sonyericsson.extras.liveware.aef.HOSTAPP_PERMISSION");
    }

    @Override
    protected void onRefreshRequest() {
        // Nothing to do.
    }

    @Override
    protected RegistrationInformation getRegistrationInformation() {
        return new NecRegistrationInformation(this);
    }

    @Override
    protected boolean keepRunningWhenConnected() {
        return true;
    }

    @Override
    public ControlExtension createControlExtension(final String hostAppPackageName) {
        // Only SmartWatch 2 hosts get a control extension.
        ControlExtension control = null;
        // Hosts failing this check get an IllegalArgumentException rather than a null control.
        boolean isSmartWatch2 = DeviceInfoHelper.isSmartWatch2ApiAndScreenDetected(this, hostAppPackageName);
        if (isSmartWatch2) {
            control = new SampleControlSmartWatch2(hostAppPackageName, this);
        } else {
            throw new IllegalArgumentException("No control for: " + hostAppPackageName);
        }
        return control;
    }
}
