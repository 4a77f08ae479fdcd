package com.zenlabex.neoface.watch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.FaceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private FaceServer server;

    @Before
    public void setUp() {
        AppHost.reset();
        server = AppHost.server("--user", "alice:secret:MobileAppLogout");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SettingsActivity settings(String host, String port) {
        SettingsActivity settings = AppHost.start(SettingsActivity.class,
                new Intent(AppHost.app(), SettingsActivity.class).putExtra("ON_LOGIN", true));
        type(settings, R.id.hostTxt, host);
        type(settings, R.id.portTxt, port);
        return settings;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String dialogMessage() {
        return shadowOf(AppHost.latestAlert()).getMessage().toString();
    }

    @Test
    public void applyStoresAddressProxyAndNotificationSwitch() {
        SettingsActivity settings = settings("localhost", String.valueOf(server.port()));
        type(settings, R.id.proxyHostTxt, "proxy.local");
        type(settings, R.id.proxyPortTxt, "3128");
        ((CheckBox) settings.findViewById(R.id.enabledCheckBox)).setChecked(false);
        settings.findViewById(R.id.applyBtn).performClick();

        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("localhost:" + server.port(), JobSteps.prefs().getString("URL", null));
        assertEquals("proxy.local", JobSteps.prefs().getString("PROXY_HOST", null));
        assertEquals("3128", JobSteps.prefs().getString("PROXY_PORT", null));
        assertEquals(false, JobSteps.prefs().getBoolean("ENABLE_NOTIFICATION", true));
    }

    @Test
    public void portOutsideOneTo65535GivesIncorrectPortAndStoresNothing() {
        SettingsActivity settings = settings("localhost", "");
        for (String port : new String[] {"", "0", "65536", "99999", "080", "8o"}) {
            type(settings, R.id.portTxt, port);
            settings.findViewById(R.id.applyBtn).performClick();
            assertEquals(port, settings.getString(R.string.incorrect_port), dialogMessage());
        }
        assertNull(JobSteps.prefs().getString("URL", null));
        type(settings, R.id.portTxt, "65535");
        settings.findViewById(R.id.applyBtn).performClick();
        assertEquals("localhost:65535", JobSteps.prefs().getString("URL", null));
    }

    @Test
    public void testConnectionPassesAgainstServerAndFailsWhereNothingListens() {
        SettingsActivity settings = settings("localhost", String.valueOf(server.port()));
        settings.findViewById(R.id.testConnectionBtn).performClick();
        AppHost.pumpUntil("ping_passed", () -> settings.getString(R.string.ping_passed).equals(JobSteps.toast()));

        server.stop();
        settings.findViewById(R.id.testConnectionBtn).performClick();
        AppHost.pumpUntil("the connection-problem dialog", () -> AppHost.latestAlert().isShowing()
                && "Can't connect to the server".equals(dialogMessage()));
    }

    @Test
    public void logoutClearsCredentialsAndOpensLogin() {
        AppHost.useServer("localhost:" + server.port());
        LoginActivity login = AppHost.start(LoginActivity.class);
        JobSteps.signIn(login, "alice", "secret");
        Activity main = AppHost.followNext(login);
        main.findViewById(R.id.settingsBtn).performClick();
        Activity settings = AppHost.followNext(main);

        settings.findViewById(R.id.logoutBtn).performClick();
        assertEquals(LoginActivity.class.getName(), AppHost.nextStarted(settings).getComponent().getClassName());
        assertNull(JobSteps.prefs().getString("USER", null));
        assertNull(JobSteps.prefs().getString("PASSWORD", null));
        assertNull(JobSteps.prefs().getString("Token", null));
    }

    @Test
    public void sendLogSharesLogFile() {
        SettingsActivity settings = settings("localhost", "8000");
        settings.findViewById(R.id.sendLogBtn).performClick();
        Intent[] chooser = new Intent[1];
        AppHost.pumpUntil("the share chooser", () -> (chooser[0] = shadowOf(settings).getNextStartedActivity()) != null);
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri log = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("Log.txt", log.getLastPathSegment());
    }
}
