/*
 * Follows a cold start. The first activity asks for runtime permissions, then SplashActivity
 * stores server configuration and routes to LoginActivity, or to MainActivity when a user and
 * password are saved. startGranted grants every request and follows two hops, checking that the
 * middle one is the splash. The server knows only alice, with face search and a match limit of 7.
 */
package com.zenlabex.neoface.watch;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.FaceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    private FaceServer server;

    @Before
    public void setUp() {
        AppHost.reset();
        server = AppHost.server("--user", "alice:secret:MobileAppFaceSearch", "--max-matches", "7");
        AppHost.useServer("localhost:" + server.port());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Activity startGranted() {
        Activity first = AppHost.launch();
        AppHost.grantRequested(first);
        Activity splash = AppHost.followNext(first);
        assertEquals(SplashActivity.class, splash.getClass());
        return AppHost.followNext(splash);
    }

    @Test
    public void startStoresConfigurationAndOpensLoginThenMainWithSavedUser() {
        assertEquals(LoginActivity.class, startGranted().getClass());
        assertEquals("7", AppHost.prefs().getString("MobileClient.SearchSubjectMaxMatchesCount", null));
        // The splash stores the server's version, "2.5.0", under Global.ServerVersion along with
        // the match limit.
        assertEquals("2.5.0", AppHost.prefs().getString("Global.ServerVersion", null));

        // Preferences persist between the two starts, so the saved user and password now lead past
        // login to MainActivity.
        AppHost.prefs().edit().putString("USER", "alice").putString("PASSWORD", "secret").commit();
        assertEquals(MainActivity.class, startGranted().getClass());
    }

    @Test
    public void deniedPermissionIsNamedAndSplashStillOpens() {
        Activity first = AppHost.launch();
        // Denying the camera names it in the toast, yet the start still goes on to the splash.
        JobSteps.deny(first, Manifest.permission.CAMERA);
        assertEquals("Permissions [Camera] are denied.", JobSteps.toast());
        assertEquals(SplashActivity.class, AppHost.followNext(first).getClass());
    }

    @Test
    public void savedUserTheServerNoLongerKnowsGetsUserDeletedDialogThenLogin() {
        // bob is not a user on the server, so the splash shows user_delete_from_db and its
        // positive button leads to login.
        AppHost.prefs().edit().putString("USER", "bob").putString("PASSWORD", "gone").commit();
        Activity first = AppHost.launch();
        AppHost.grantRequested(first);
        Activity splash = AppHost.followNext(first);
        AppHost.pumpUntil("the user-deleted dialog", () -> AppHost.latestAlert() != null && AppHost.latestAlert().isShowing());
        assertTrue(AppHost.texts(splash).contains(splash.getString(R.string.user_delete_from_db)));
        AppHost.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class, AppHost.followNext(splash).getClass());
    }
}
