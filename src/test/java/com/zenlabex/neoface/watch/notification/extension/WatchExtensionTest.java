/*
 * Robolectric tests of the watch extension against WatchHost, a content provider registered under
 * both SDK authorities that holds the host's extension, display, source and event tables. A test
 * broadcasts a host intent to the extension's receiver, picks out the NecExtensionService start it
 * causes and delivers it to one service instance, which is created on the first run and then
 * reused. Match tests also start a face server, sign in, run one RequestService poll and feed the
 * extension starts it queued, in order. The tests then read the rows the extension wrote or the
 * layout broadcasts it sent.
 */
package com.zenlabex.neoface.watch.notification.extension;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.widget.ListView;

import com.sonyericsson.extras.liveware.aef.control.Control;
import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.zenlabex.neoface.watch.AppHost;
import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.notification.RequestService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.WatchHost;
import server.FaceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WatchExtensionTest {

    /**
     * WATCH_2 is added as a display with control API version 2 and OLD_WATCH with version 1; only
     * WATCH_2 must get a layout.
     */
    private static final String WATCH_2 = "host.watch2";
    private static final String OLD_WATCH = "host.watch1";

    private Application app;
    private String pkg;
    private WatchHost host;
    private FaceServer server;
    /**
     * Null until run() first builds it; later intents reach the same instance, so what earlier
     * intents left, such as the event chosen on the watch, is seen by later ones.
     */
    private ServiceController<NecExtensionService> service;

    @Before
    public void setUp() {
        AppHost.reset();
        app = AppHost.app();
        pkg = app.getPackageName();
        // The phone's external storage is mounted, where the watch icons are kept.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Must be registered before any host intent is sent, since the extension's registration
        // and event writes go through the content resolver to this provider.
        host = Robolectric.setupContentProvider(WatchHost.class, WatchHost.AUTHORITIES);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void hostRegistersTheExtensionAndItsSource() {
        hostSends(WatchHost.registerRequest(pkg));

        ContentValues extension = only(Registration.Extension.URI);
        assertEquals(app.getString(R.string.app_name), extension.getAsString("name"));
        assertEquals(ExstensionPreferenceActivity.class.getName(), extension.getAsString("configurationActivity"));
        assertEquals(NecExtensionService.EXTENSION_KEY, extension.getAsString("extension_key"));
        assertEquals(pkg, extension.getAsString("packageName"));
        assertEquals("android.resource://" + pkg + "/" + R.drawable.icon_extension_48,
                extension.getAsString("extension48PxIconUri"));
        // The five API versions are joined into one string: notification 1, control 1, target
        // control 2, widget 0 and sensor 0.
        assertEquals("1 1 2 0 0", extension.getAsString("notificationApiVersion") + " "
                + extension.getAsString("controlApiVersion") + " " + extension.getAsString("targetControlApiVersion")
                + " " + extension.getAsString("widgetApiVersion") + " " + extension.getAsString("sensorApiVersion"));

        ContentValues source = only(Notification.Source.URI);
        assertEquals(app.getString(R.string.source_name), source.getAsString("name"));
        assertEquals(NecExtensionService.EXTENSION_SPECIFIC_ID, source.getAsString("extension_specific_id"));
        assertEquals(pkg, source.getAsString("packageName"));
        assertEquals("1", source.getAsString("enabled"));
        assertEquals(app.getString(R.string.action_event_3), source.getAsString("action_3"));
    }

    @Test
    public void newMatchesBecomeWatchEventsAndTheChosenPictureShowsOnASmartWatch2() throws Exception {
        server = AppHost.server("--user", "alice:secret:MobileAppViewAlerts",
                "--watchlist", "VIP:3:default", "--watchlist", "Staff:1");
        hostSends(WatchHost.registerRequest(pkg));
        host.addDisplay(WATCH_2, 220, 176, 2);
        host.addDisplay(OLD_WATCH, 128, 128, 1);
        AppHost.signIn(server, "alice", "secret");
        byte[] face = AppHost.photo(0);
        // The same photo is enrolled for both subjects, so one sighting yields two match ids,
        // Ann's then Bob's, the same order as the event rows.
        server.enrol("Ann", "Lee", "VIP", face);
        server.enrol("Bob", "Kay", "Staff", face);

        // A camera at a level-2 location sees the face: Bob's watchlist is below that level.
        long before = System.currentTimeMillis();
        // before and after bracket the sighting; each event's publishedTime must fall between
        // them.
        List<String> ids = server.sighting(face, "Gate", "Lobby", 2, 0.95);
        long after = System.currentTimeMillis();
        // Signing in queued a RequestService start; running it once polls the server and queues
        // one NecExtensionService start per new match, which the next two lines run in order.
        Robolectric.buildService(RequestService.class, AppHost.nextService(RequestService.class)).create().startCommand(0, 1);
        run(AppHost.nextService(NecExtensionService.class));
        run(AppHost.nextService(NecExtensionService.class));

        File icons = new File(Environment.getExternalStorageDirectory(), "NecNotification");
        List<ContentValues> events = rows(Notification.Event.URI);
        assertEquals(2, events.size());
        // Ann's message names her watchlist, while Bob's carries the security-alert text; both
        // then give the score to five decimals, the camera and the location.
        String[] lines = {app.getString(R.string.watch_list) + ": VIP", app.getString(R.string.security_alert)};
        String[] names = {"Ann Lee", "Bob Kay"};
        for (int i = 0; i < 2; i++) {
            ContentValues event = events.get(i);
            assertEquals(names[i], event.getAsString("display_name"));
            assertEquals(lines[i] + "\nMatch score: 1.00000\nCamera: Gate\nLocation: Lobby", event.getAsString("message"));
            // The profile image is the _captured file in the NecNotification folder of external
            // storage; the _enrolled and _original files must also decode as bitmaps.
            assertEquals(Uri.fromFile(new File(icons, ids.get(i) + "_captured")).toString(),
                    event.getAsString("profile_image_uri"));
            long time = event.getAsLong("publishedTime");
            assertTrue(time >= before && time <= after);
            for (String type : new String[] {"_captured", "_enrolled", "_original"}) {
                assertNotNull(type, BitmapFactory.decodeFile(new File(icons, ids.get(i) + type).getPath()));
            }
        }

        // Choosing action_3 on Ann's event selects her picture for the watch; the event id travels
        // as an int.
        hostSends(WatchHost.viewEvent(pkg, events.get(0).getAsLong("_id"), "action_3"));
        hostSends(WatchHost.control(pkg, Control.Intents.CONTROL_START, OLD_WATCH));
        hostSends(WatchHost.control(pkg, Control.Intents.CONTROL_RESUME, OLD_WATCH));
        // A display with control API version 1 gets no layout, even after start and resume.
        assertEquals(0, layoutsShown().size());

        hostSends(WatchHost.control(pkg, Control.Intents.CONTROL_START, WATCH_2));
        hostSends(WatchHost.control(pkg, Control.Intents.CONTROL_RESUME, WATCH_2));
        // No layout was broadcast before this point, so index 0 is the one for WATCH_2.
        Intent shown = layoutsShown().get(0);
        assertEquals(WATCH_2, shown.getPackage());
        assertEquals(R.layout.sample_control_2, shown.getIntExtra(Control.Intents.EXTRA_LAYOUT, 0));
        // The first data bundle binds imageView to the URI of Ann's _original picture.
        Bundle picture = (Bundle) shown.getParcelableArrayExtra(Control.Intents.EXTRA_LAYOUT_DATA)[0];
        assertEquals(R.id.imageView, picture.getInt(Control.Intents.LAYOUT_REFERENCE));
        assertEquals(Uri.fromFile(new File(icons, ids.get(0) + "_original")).toString(),
                picture.getString(Control.Intents.DATA_URI));
        // The click only has to be handled without an exception; nothing is checked after it.
        hostSends(WatchHost.control(pkg, Control.Intents.CONTROL_OBJECT_CLICK, WATCH_2)
                .putExtra(Control.Intents.EXTRA_LAYOUT_REFERENCE, R.id.imageView));
    }

    @Test
    public void withoutMountedStorageAMatchStillBecomesAWatchEventWithItsIconInTheCacheFolder() {
        // Overrides the mounted state from setUp before any match is processed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        server = AppHost.server("--user", "alice:secret:MobileAppViewAlerts", "--watchlist", "VIP:3:default");
        hostSends(WatchHost.registerRequest(pkg));
        AppHost.signIn(server, "alice", "secret");
        server.enrol("Ann", "Lee", "VIP", AppHost.photo(0));
        String id = server.sighting(AppHost.photo(0), "Gate", "Lobby", 2, 0.95).get(0);
        Robolectric.buildService(RequestService.class, AppHost.nextService(RequestService.class)).create().startCommand(0, 1);
        run(AppHost.nextService(NecExtensionService.class));

        File icon = new File(new File(app.getCacheDir(), "NecNotification"), id + "_captured");
        assertEquals(Uri.fromFile(icon).toString(), only(Notification.Event.URI).getAsString("profile_image_uri"));
        assertNotNull(BitmapFactory.decodeFile(icon.getPath()));
    }

    @Test
    public void clearingAsksThenDeletesThisExtensionsEventsOrSaysTheHostRefused() {
        hostSends(WatchHost.registerRequest(pkg));
        // ours is this extension's source and theirs belongs to another package; two events go to
        // ours and one to theirs.
        long ours = only(Notification.Source.URI).getAsLong("_id");
        ContentValues other = new ContentValues();
        other.put("packageName", "other.extension");
        long theirs = ContentUris.parseId(app.getContentResolver().insert(Notification.Source.URI, other));
        for (long source : new long[] {ours, ours, theirs}) {
            ContentValues event = new ContentValues();
            event.put("sourceId", source);
            app.getContentResolver().insert(Notification.Event.URI, event);
        }

        ExstensionPreferenceActivity screen = AppHost.start(ExstensionPreferenceActivity.class);
        ListView list = screen.getListView();
        // The adapter is null until the preference screen is built.
        AppHost.pumpUntil("the preferences", () -> list.getAdapter() != null);
        assertEquals(app.getString(R.string.preference_option_clear),
                ((Preference) list.getAdapter().getItem(0)).getTitle().toString());

        // With refusing set, WatchHost.delete throws SecurityException; the extension must show
        // the failure toast and keep all three events.
        host.refusing = true;
        clear(screen, list);
        assertEquals(app.getString(R.string.clear_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(3, rows(Notification.Event.URI).size());

        host.refusing = false;
        // Once deletion is allowed, only the events of this extension's own source are removed,
        // leaving the other source's event.
        clear(screen, list);
        assertEquals(app.getString(R.string.clear_success), ShadowToast.getTextOfLatestToast());
        List<ContentValues> left = rows(Notification.Event.URI);
        assertEquals(1, left.size());
        assertEquals(theirs, (long) left.get(0).getAsLong("sourceId"));
    }

    /**
     * Clicks the first preference, checks that the confirmation text is shown, accepts it, then
     * pumps so the delete and its toast happen before the caller checks.
     */
    private void clear(ExstensionPreferenceActivity screen, ListView list) {
        list.performItemClick(null, 0, 0);
        assertTrue(AppHost.texts(screen).contains(app.getString(R.string.preference_option_clear_txt)));
        AppHost.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.pump(100);
    }

    /**
     * The host sends an intent to the extension's receiver, which starts the extension's service.
     * Robolectric also hands the receiver the view intent the service broadcasts again (to its own
     * component, which Android delivers to no receiver): such starts are passed over.
     */
    private void hostSends(Intent intent) {
        app.sendBroadcast(intent);
        Intent started;
        do {
            // Starts whose action differs from the one sent are skipped; only the matching start
            // is run.
            started = AppHost.nextService(NecExtensionService.class);
        } while (!intent.getAction().equals(started.getAction()));
        run(started);
    }

    /** The running extension service takes the intent, as Android delivers each start to it. */
    private void run(Intent intent) {
        if (service == null) {
            service = Robolectric.buildService(NecExtensionService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    private List<Intent> layoutsShown() {
        List<Intent> shown = new ArrayList<>();
        // getBroadcastIntents returns every broadcast since the app started, so the list only
        // grows within a test.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Control.Intents.CONTROL_PROCESS_LAYOUT.equals(intent.getAction())) {
                shown.add(intent);
            }
        }
        return shown;
    }

    private List<ContentValues> rows(Uri uri) {
        List<ContentValues> rows = new ArrayList<>();
        // A null projection returns every column, sorting by _id keeps insertion order, and
        // try-with-resources closes the cursor.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }

    private ContentValues only(Uri uri) {
        List<ContentValues> rows = rows(uri);
        assertEquals(1, rows.size());
        return rows.get(0);
    }
}
