/*
 * Drives a fresh install through its first screens: the permission screen comes first, granting
 * what it asks for leads to the splash screen, and the splash hands over to the login screen. The
 * login screen is expected to show both fields together with an alert whose text is the
 * connection-problem string. AppHost.reset in setUp gives each run a clean app.
 */
package com.zenlabex.neoface.watch;

import android.app.Activity;

import com.zenlabex.neoface.watch.permission.FirstPermissionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void firstStartAsksPermissionsThenShowsLoginWithConnectionProblem() {
        Activity first = AppHost.launch();
        assertEquals(FirstPermissionActivity.class, first.getClass());
        AppHost.grantRequested(first);

        Activity splash = AppHost.followNext(first);
        assertEquals(SplashActivity.class, splash.getClass());

        Activity login = AppHost.followNext(splash);
        assertEquals(LoginActivity.class, login.getClass());
        assertTrue(login.findViewById(R.id.loginTxt).isShown());
        assertTrue(login.findViewById(R.id.passwordTxt).isShown());
        // This test points the app at no server, so the login screen is expected to open with the
        // connection alert already up.
        assertTrue(AppHost.latestAlert().isShowing());
        assertTrue(AppHost.texts(login).contains(login.getString(R.string.connection_problem)));
    }
}
