// Stand-in for the watch's host app (the phone app that runs watch extensions): its provider of
// extensions, displays, sources and events (one in-memory database), and the intents it sends to an
// extension's receiver. Tests register it with Robolectric under AUTHORITIES.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sonyericsson.extras.liveware.aef.control.Control;
import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.aef.registration.Registration;

public class WatchHost extends ContentProvider {

    public static final String AUTHORITIES = Notification.AUTHORITY + ";" + Registration.AUTHORITY;

    private static final String[] TABLES = {
        "extension (_id INTEGER PRIMARY KEY, name, configurationActivity, configurationText, extension_key,"
                + " iconLargeUri, extensionIconUri, extension48PxIconUri, extensionIconUriBlackWhite, packageName,"
                + " launchMode, notificationApiVersion, controlApiVersion, targetControlApiVersion,"
                + " widgetApiVersion, sensorApiVersion)",
        "display (_id INTEGER PRIMARY KEY, hostAppPackageName, width, height, controlApiVersion)",
        "source (_id INTEGER PRIMARY KEY, enabled, iconUri1, iconUri2, iconUriBlackWhite, updateTime, name,"
                + " extension_specific_id, packageName, textToSpeech, color, action_1, action_2, action_3,"
                + " action_icon_1, action_icon_2, action_icon_3)",
        "event (_id INTEGER PRIMARY KEY, sourceId INTEGER, readStatus, display_name, message, personal,"
                + " profile_image_uri, publishedTime)"
    };

    private SQLiteDatabase db;

    /** When set, the host refuses to delete, as it does for an extension it does not trust. */
    public boolean refusing;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(uri.getLastPathSegment(), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(uri.getLastPathSegment(), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        if (refusing) {
            throw new SecurityException("The host refuses " + uri);
        }
        return db.delete(uri.getLastPathSegment(), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** A watch connected to the host app hostAppPackageName: its display. */
    public void addDisplay(String hostAppPackageName, int width, int height, int controlApiVersion) {
        ContentValues values = new ContentValues();
        values.put(Registration.Display.HOST_APP_PACKAGE_NAME, hostAppPackageName);
        values.put(Registration.Display.WIDTH, width);
        values.put(Registration.Display.HEIGHT, height);
        values.put(Registration.Display.CONTROL_API_VERSION, controlApiVersion);
        db.insertOrThrow("display", null, values);
    }

    // The intents the host app sends to the extension's package.

    public static Intent registerRequest(String extensionPackage) {
        return new Intent(Registration.Intents.REGISTER_REQUEST).setPackage(extensionPackage);
    }

    /** The user opened an event on the watch and chose action "action_1".."action_3". */
    public static Intent viewEvent(String extensionPackage, long eventId, String action) {
        return new Intent(Notification.Intents.VIEW_EVENT_DETAIL).setPackage(extensionPackage)
                .putExtra(Notification.Intents.EXTRA_EVENT_ID, (int) eventId)
                .putExtra(Notification.Intents.EXTRA_ACTION, action);
    }

    /** A control intent (Control.Intents.CONTROL_START, ...) from the host app hostAppPackageName. */
    public static Intent control(String extensionPackage, String action, String hostAppPackageName) {
        return new Intent(action).setPackage(extensionPackage)
                .putExtra(Control.Intents.EXTRA_HOST_APP_PACKAGE_NAME, hostAppPackageName);
    }
}
