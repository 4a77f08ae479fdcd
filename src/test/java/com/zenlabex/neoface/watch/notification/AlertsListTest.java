/*
 * Checks the alert screens against a local FaceServer: the list built from polled matches, the
 * details screen opened from the match notification, and the trimming of stored alerts by age and
 * count. It also checks the store and content provider underneath. Server sightings and test
 * notifications only become alerts once Alerts.poll runs the RequestService, and the tests then
 * pump the main loop until the views catch up. Each test that needs a server starts its own, and
 * tearDown stops it only when one was made.
 */
package com.zenlabex.neoface.watch.notification;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlabex.neoface.watch.AppHost;
import com.zenlabex.neoface.watch.MainActivity;
import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.dto.Match;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

import server.FaceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertsListTest {

    /**
     * The user can both view and delete alerts; the max-age test uses a view-only user, which
     * hides the delete buttons.
     */
    private static final String USER = "alice:secret:MobileAppViewAlerts,MobileAppDeleteAlerts";
    private FaceServer server;

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void listShowsAlertsNewestFirstAndItsMenuReadsAndDeletesThem() {
        server = AppHost.server("--user", USER, "--watchlist", "VIP:3:default", "--watchlist", "Staff:1");
        server.enrol("Ada", "Lovelace", "VIP", AppHost.photo(0));
        server.enrol("Bob", "Stone", "Staff", AppHost.photo(1));
        MainActivity main = AppHost.signIn(server, "alice", "secret");
        server.sighting(AppHost.photo(0), "Gate", "Lobby", 1, 0.95);
        server.sighting(AppHost.photo(1), "Door", "Yard", 2, 0.95);
        // Together with the two sightings this makes three alerts; the test one appears as Jane
        // Doe from the Sample watchlist.
        server.testNotification(false);
        Alerts.poll();
        TextView count = (TextView) main.findViewById(R.id.alertTxt);
        // The unread badge on the main screen updates asynchronously after the poll.
        AppHost.pumpUntil("three unread alerts", () -> "3".equals(count.getText().toString()));

        main.findViewById(R.id.alertBtn).performClick();
        Activity list = AppHost.followNext(main);
        ListView rows = (ListView) list.findViewById(R.id.listView);
        AppHost.pumpUntil("three rows", () -> rows.getChildCount() == 3);
        // Rows are newest first: the test notification, then Bob, then Ada, the reverse of their
        // creation.
        View sample = rows.getChildAt(0);
        View bob = rows.getChildAt(1);
        View ada = rows.getChildAt(2);
        assertEquals(Arrays.asList("Jane Doe", "Sample", "Any Camera"), Arrays.asList(text(sample, R.id.nameTxt),
                text(sample, R.id.watchlistTxt), text(sample, R.id.cameraTxt)));
        assertEquals(R.drawable.eleanor, shadowOf(image(sample)).getCreatedFromResId());
        assertEquals("Bob Stone", text(bob, R.id.nameTxt));
        // Bob's row shows a security alert with the level 2 given in his sighting, in place of a
        // watchlist.
        assertTrue(bob.findViewById(R.id.securityAlertTxt).isShown());
        assertFalse(bob.findViewById(R.id.watchlistContainer).isShown());
        assertEquals("2", text(bob, R.id.securityLevelTxt));
        assertEquals(Arrays.asList("Ada Lovelace", "VIP", "Gate"), Arrays.asList(text(ada, R.id.nameTxt),
                text(ada, R.id.watchlistTxt), text(ada, R.id.cameraTxt)));
        assertFalse(text(ada, R.id.dateTxt).isEmpty());
        AppHost.pumpUntil("the photos", () -> image(ada) != null && image(bob) != null);
        // The right-hand drawable of the name text marks an unread alert.
        assertNotNull(newMarker(ada));
        // Opening Ada's alert and closing the details marks only that alert as read; the top row
        // keeps its marker.
        ada.findViewById(R.id.container).performClick();
        AppHost.followNext(list).finish();
        AppHost.pumpUntil("the opened alert's marker to go", () -> newMarker(rows.getChildAt(2)) == null);
        assertNotNull(newMarker(rows.getChildAt(0)));

        list.findViewById(R.id.menuBtn).performClick();
        // Read all clears every marker and leaves no stored alert with shown = 0.
        list.findViewById(R.id.readAllBtn).performClick();
        AppHost.pumpUntil("the markers to go", () -> newMarker(rows.getChildAt(0)) == null);
        assertEquals(0, Alerts.count("shown = ?", "0"));

        // A row's delete removes one alert from the list and the store; delete all then empties
        // both, and the empty view shows.
        ada.findViewById(R.id.deleteBtn).performClick();
        AppHost.pumpUntil("the row to go", () -> rows.getChildCount() == 2);
        assertEquals(2, Alerts.count(null));
        list.findViewById(R.id.menuBtn).performClick();
        list.findViewById(R.id.deleteAllBtn).performClick();
        AppHost.pumpUntil("an empty list", () -> list.findViewById(android.R.id.empty).isShown());
        assertEquals(0, Alerts.count(null));
    }

    @Test
    public void detailsShowMatchAndSubjectOpenTheirPhotosAndDelete() throws Exception {
        server = AppHost.server("--user", USER, "--watchlist", "VIP:3:default", "--auto-login", "on");
        String photoId = server.enrol("Ada", "Lovelace", "VIP", AppHost.photo(0));
        AppHost.signIn(server, "alice", "secret");
        // sighting returns the ids of the matches it created; the first is Ada's.
        String matchId = server.sighting(AppHost.photo(0), "Gate", "Lobby", 1, 0.95).get(0);
        Alerts.poll();
        AppHost.pumpUntil("the match notification", () -> Alerts.matchNotification() != null);
        // The notification's content intent carries the alert JSON as its RESULT extra, and
        // starting it opens the details.
        Intent open = shadowOf(Alerts.matchNotification().contentIntent).getSavedIntent();
        Activity details = AppHost.startIntent(open);
        assertEquals(AlertDetailsActivity.class, details.getClass());
        assertTrue(AppHost.texts(details).containsAll(Arrays.asList("Ada Lovelace", "VIP", "Gate", "Lobby")));
        ViewGroup tiles = (ViewGroup) details.findViewById(R.id.container);
        AppHost.pumpUntil("both photos", () -> image(tiles.getChildAt(0)) != null && image(tiles.getChildAt(1)) != null);
        // Showing the details marks the alert as read in the store.
        AppHost.pumpUntil("the alert to be read", () -> Alerts.count("shown = ?", "1") == 1);

        // Tile 1 is the enrolled photo, opened with its photo id and ORIGINAL true; tile 0 is the
        // captured frame, opened with the match id and ORIGINAL false.
        tiles.getChildAt(1).findViewById(R.id.contentBtn).performClick();
        Intent enrolled = AppHost.nextStarted(details);
        assertEquals(photoId, enrolled.getStringExtra("ID"));
        assertTrue(enrolled.getBooleanExtra("ORIGINAL", false));
        tiles.getChildAt(0).findViewById(R.id.contentBtn).performClick();
        Intent frame = AppHost.nextStarted(details);
        assertEquals(matchId, frame.getStringExtra("ID"));
        assertFalse(frame.getBooleanExtra("ORIGINAL", true));
        Activity photo = AppHost.startIntent(frame);
        AppHost.pumpUntil("the captured frame", () -> ((ViewGroup) photo.findViewById(R.id.container)).getChildCount() == 1);

        // Custom fields under SubjectCustomData in the RESULT JSON must show their names and
        // values on the details screen.
        JSONObject withFields = new JSONObject(open.getStringExtra("RESULT")).put("SubjectCustomData",
                new JSONObject("{\"CustomFields\":[{\"CustomFieldName\":\"Badge\",\"CustomFieldValue\":\"B-7\"}]}"));
        Activity more = AppHost.startIntent(new Intent(open).putExtra("RESULT", withFields.toString()));
        assertTrue(AppHost.texts(more).containsAll(Arrays.asList("Badge", "B-7")));

        // Deleting from the details screen finishes it and removes the alert from the store.
        details.findViewById(R.id.deleteBtn).performClick();
        assertTrue(details.isFinishing());
        assertEquals(0, Alerts.count(null));
    }

    @Test
    public void listDropsAlertsOlderThanTheServersMaxAgeAndKeepsAtMostAHundred() {
        // A max age of 3600 seconds is 3600000 ms. "old", captured 7200000 ms ago, is past it,
        // while m0 and m1, about 10 minutes old, are within it.
        server = AppHost.server("--user", "alice:secret:MobileAppViewAlerts", "--max-age", "3600");
        AlertsSQLHelper store = new AlertsSQLHelper(AppHost.signIn(server, "alice", "secret"));
        long now = System.currentTimeMillis();
        store.saveMatch(match("old", now - 7200000));
        store.saveMatch(match("m0", now - 600000));
        store.saveMatch(match("m1", now - 599000));
        Activity list = AppHost.start(AlertsActivity.class);
        // Without the delete permission, the delete buttons are hidden.
        assertEquals(View.GONE, list.findViewById(R.id.deleteAllBtn).getVisibility());
        AppHost.pumpUntil("the old alert to go", () -> Alerts.count(null) == 2);
        assertEquals(View.GONE, ((ListView) list.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.deleteBtn).getVisibility());
        assertNull(store.getMatch("old"));

        // m2 to m99 add 98 alerts, for 100 with m0 and m1. Reopening the list is expected to leave
        // 99 by dropping the oldest, m0 (now - 600000), and keeping m1 (now - 599000).
        for (int i = 2; i < 100; i++) {
            store.saveMatch(match("m" + i, now - 600000 + i * 1000));
        }
        AppHost.start(AlertsActivity.class);
        AppHost.pumpUntil("the list to keep 99", () -> Alerts.count(null) == 99);
        assertNull(store.getMatch("m0"));
        assertNotNull(store.getMatch("m1"));
    }

    @Test
    public void providerSelectsByMatchTimeAndShownFlag() {
        AlertsSQLHelper store = new AlertsSQLHelper(AppHost.app());
        store.saveMatch(match("a", 3000));
        store.saveMatch(match("b", 1000));
        store.saveMatch(match("c", 2000));
        // The matches were saved out of time order. getLastMatch gives b, the earliest capture at
        // 1000, and getFirstMatch gives a, the latest at 3000.
        assertEquals("b", store.getLastMatch().getMatchId());
        assertEquals("a", store.getFirstMatch().getMatchId());
        Match c = store.getMatch("c");
        c.setAlreadyShown(true);
        // Saving an existing id updates its row: the count stays 3, and only c is no longer
        // unread.
        assertTrue(store.saveMatch(c));
        assertEquals(3, Alerts.count(null));
        assertEquals(2, Alerts.count("shown = ?", "0"));

        // Given 2000, deleteMatch removes b, which was captured at 1000.
        store.deleteMatch(2000L);
        assertNull(store.getMatch("b"));
        store.deleteMatchFromID();
        assertNull(store.getMatch("c"));
        store.readAll();
        assertEquals(0, Alerts.count("shown = ?", "0"));
        store.deleteMatch("a");
        assertEquals(0, Alerts.count(null));
        new UserSQLHelper(AppHost.app()).deleteMatchFromID();
    }

    private static Match match(String id, long time) {
        // A minimal match: id, capture time in ms, and a subject with first name F, last name
        // equal to the id, and the VIP watchlist; the save time is set to now.
        Match match = new Match("{\"MatchId\":\"" + id + "\",\"CaptureTimestamp\":" + time
                + ",\"SubjectInfo\":{\"FirstName\":\"F\",\"LastName\":\"" + id + "\",\"Watchlist\":{\"Name\":\"VIP\"}}}");
        match.setSaveTime(new Date());
        return match;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static android.graphics.drawable.Drawable image(View row) {
        return ((ImageView) row.findViewById(R.id.imageView)).getDrawable();
    }

    private static Object newMarker(View row) {
        // Index 2 of getCompoundDrawables is the right-hand drawable (left, top, right, bottom).
        return ((TextView) row.findViewById(R.id.nameTxt)).getCompoundDrawables()[2];
    }
}
