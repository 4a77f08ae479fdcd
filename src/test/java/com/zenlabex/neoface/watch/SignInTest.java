/*
 * Signs in through LoginActivity against a FaceServer with alice, who may view alerts and log out.
 * Good credentials store token, password and permissions and open MainActivity. Blank fields and a
 * wrong password give their messages and store nothing, and a missing address gives a connect
 * dialog that leads to Settings. loginScreen starts the server on demand, so tearDown stops it
 * only when one was started.
 */
package com.zenlabex.neoface.watch;

import android.content.DialogInterface;
import android.view.View;

import com.zenlabex.neoface.watch.permission.UserPermission;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import server.FaceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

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

    private LoginActivity loginScreen() {
        server = AppHost.server("--user", "alice:secret:MobileAppViewAlerts,MobileAppLogout");
        AppHost.useServer("localhost:" + server.port());
        return AppHost.start(LoginActivity.class);
    }

    @Test
    public void goodCredentialsStoreTokenAndPermissionsAndOpenMain() {
        LoginActivity login = loginScreen();
        AppHost.tapLogin(login, "alice", "secret");
        assertEquals(MainActivity.class.getName(), AppHost.nextStarted(login).getComponent().getClassName());
        assertNotNull(AppHost.prefs().getString("Token", null));
        assertEquals("secret", AppHost.prefs().getString("PASSWORD", null));
        // The permissions come back in the order the server listed them.
        assertEquals(Arrays.asList(UserPermission.VIEW_ALERTS_PERMISSION_NAME, UserPermission.LOGOUT_PERMISSION_NAME),
                PreferenceUtil.provideUserPermissions(login));
    }

    @Test
    public void emptyFieldsAndWrongPasswordGiveTheirMessages() {
        LoginActivity login = loginScreen();
        // A login of one space counts as empty, so blank text is rejected like no text.
        AppHost.tapLogin(login, " ", "secret");
        assertEquals(login.getString(R.string.login_empty), JobSteps.toast());
        AppHost.tapLogin(login, "alice", "");
        assertEquals(login.getString(R.string.password_empty), JobSteps.toast());
        // Failed checks leave the login button visible for another try.
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginBtn).getVisibility());

        AppHost.tapLogin(login, "alice", "wrong");
        // The wrong password is judged by the server, so the toast is pumped for; nothing may be
        // stored afterwards.
        AppHost.pumpUntil("the login_failed toast", () -> login.getString(R.string.login_failed).equals(JobSteps.toast()));
        assertNull(AppHost.prefs().getString("Token", null));
        assertNull(AppHost.prefs().getString("PASSWORD", null));
    }

    @Test
    public void noServerAddressGivesConnectionProblemDialogThatOpensSettings() {
        // No server address was set, so login shows the connect dialog, whose positive button
        // opens SettingsActivity.
        LoginActivity login = AppHost.start(LoginActivity.class);
        AppHost.tapLogin(login, "alice", "secret");
        assertEquals("Can't connect to the server", org.robolectric.Shadows.shadowOf(AppHost.latestAlert()).getMessage());
        AppHost.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SettingsActivity.class.getName(), AppHost.nextStarted(login).getComponent().getClassName());
    }
}
