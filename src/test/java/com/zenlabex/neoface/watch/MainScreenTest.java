/*
 * Checks the main screen a signed-in user reaches. It covers which of four feature buttons each
 * user's permissions enable, that configuration and watchlists from the server land in
 * preferences, and that Settings opens for a result. It also checks that a feature screen denied a
 * runtime permission names it and closes, and that the unread-alerts badge follows the alerts
 * database. setUp starts a FaceServer with two users, a match limit and two watchlists and points
 * the app at its port, and tearDown stops it. Each test reaches the main screen through
 * LoginActivity via signIn.
 */
package com.zenlabex.neoface.watch;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zenlabex.neoface.watch.dto.Match;
import com.zenlabex.neoface.watch.notification.AlertsSQLHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import server.FaceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The order here fixes the digit order of the string enabled() builds: face search, enrolment,
     * alert, camera.
     */
    private static final int[] BUTTONS = {R.id.faceSearchBtn, R.id.enrollmentBtn, R.id.alertBtn, R.id.cameraBtn};

    private FaceServer server;

    @Before
    public void setUp() {
        AppHost.reset();
        // Each --user value reads user:password:permissions, as the assertions confirm: alice gets
        // face search and enrolment, bob face search and alerts. The two --watchlist entries are
        // why aliceWATCH_IDS_ALL holds two ids.
        server = AppHost.server("--user", "alice:secret:MobileAppFaceSearch,MobileAppSubjectEnrolment",
                "--user", "bob:pw:MobileAppFaceSearch,MobileAppViewAlerts", "--max-matches", "7",
                "--watchlist", "VIP:3:default", "--watchlist", "Staff:1");
        AppHost.useServer("localhost:" + server.port());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Activity signIn(String user, String password) {
        return AppHost.signIn(AppHost.start(LoginActivity.class), user, password);
    }

    /**
     * Packs the four enabled states into one string of 0 and 1 so a single assertEquals checks
     * them all; alice's face search and enrolment give "1100".
     */
    private static String enabled(Activity main) {
        StringBuilder states = new StringBuilder();
        for (int id : BUTTONS) {
            states.append(main.findViewById(id).isEnabled() ? '1' : '0');
        }
        return states.toString();
    }

    @Test
    public void buttonsFollowPermissionsAndConfigurationAndWatchlistsAreStored() {
        Activity main = signIn("alice", "secret");
        assertEquals("1100", enabled(main));
        // Configuration and watchlists arrive after sign-in rather than with it, so the test polls
        // until both the per-user watchlist key and the match limit of 7 are stored.
        AppHost.pumpUntil("configuration and watchlists", () -> AppHost.prefs().contains("alice" + "WATCH_IDS_ALL")
                && "7".equals(AppHost.prefs().getString("MobileClient.SearchSubjectMaxMatchesCount", null)));
        assertEquals(2, AppHost.prefs().getStringSet("aliceWATCH_IDS_ALL", null).size());
        // bob holds face search and view alerts, so the first and third buttons light: "1010".
        // Neither user has a camera permission, so the last digit stays 0.
        assertEquals("1010", enabled(signIn("bob", "pw")));

        // main is still alice's screen; Settings is started for a result, which Robolectric
        // records instead of launching.
        main.findViewById(R.id.settingsBtn).performClick();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void featureScreenAsksItsPermissionsAndClosesNamingTheDenied() {
        Activity main = signIn("alice", "secret");
        main.findViewById(R.id.faceSearchBtn).performClick();
        Activity ask = AppHost.followNext(main);
        // The feature screen, not main, asks for its runtime permissions; denying read storage
        // makes it toast the readable name in brackets and finish.
        JobSteps.deny(ask, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals("Permissions [Read from SD] are denied.", JobSteps.toast());
        assertTrue(ask.isFinishing());
    }

    @Test
    public void unreadAlertsCountShowsStoredUnreadAlerts() {
        // Alerts are saved before sign-in so the main screen finds them on start; only the first
        // of four is marked shown, leaving 3 unread.
        AlertsSQLHelper alerts = new AlertsSQLHelper(AppHost.app());
        for (int i = 0; i < 4; i++) {
            Match match = new Match();
            match.setMatchId("m" + i);
            match.setSaveTime(new Date());
            match.setAlreadyShown(i == 0);
            alerts.saveMatch(match);
        }
        Activity main = signIn("bob", "pw");
        TextView count = main.findViewById(R.id.alertTxt);
        AppHost.pumpUntil("the unread count", () -> "3".equals(count.getText().toString()) && count.isShown());

        // After every alert is marked read, the AlertNotify broadcast makes the screen recount,
        // and with zero unread the badge hides instead of showing 0.
        alerts.readAll();
        main.sendBroadcast(new Intent("com.isd.neoface.AlertNotify"));
        AppHost.pumpUntil("the count to hide", () -> !count.isShown());
    }
}
