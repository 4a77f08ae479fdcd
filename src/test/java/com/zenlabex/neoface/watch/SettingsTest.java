/*
 * Exercises SettingsActivity against a FaceServer whose user alice may log out. Apply stores the
 * address, proxy and notification switch, and the port must be a plain number from 1 to 65535. The
 * connection test passes or shows a dialog, and once signed in the address is locked and logout
 * clears credentials. Send log shares the log file. settings() opens the screen with ON_LOGIN set
 * and types host and port. setUp and tearDown start and stop the server around each test.
 */
package com.zenlabex.neoface.watch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import server.FaceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        AppHost.type(settings, R.id.hostTxt, host);
        AppHost.type(settings, R.id.portTxt, port);
        return settings;
    }

    /**
     * Message of the most recent alert dialog, as a string.
     */
    private static String dialogMessage() {
        return shadowOf(AppHost.latestAlert()).getMessage().toString();
    }

    @Test
    public void applyStoresAddressProxyAndNotificationSwitch() {
        SettingsActivity settings = settings("localhost", String.valueOf(server.port()));
        AppHost.type(settings, R.id.proxyHostTxt, "proxy.local");
        AppHost.type(settings, R.id.proxyPortTxt, "3128");
        ((CheckBox) settings.findViewById(R.id.enabledCheckBox)).setChecked(false);
        settings.findViewById(R.id.applyBtn).performClick();

        // Apply finishes the screen with RESULT_OK once the values are stored.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals("localhost:" + server.port(), AppHost.prefs().getString("URL", null));
        assertEquals("proxy.local", AppHost.prefs().getString("PROXY_HOST", null));
        assertEquals("3128", AppHost.prefs().getString("PROXY_PORT", null));
        assertEquals(false, AppHost.prefs().getBoolean("ENABLE_NOTIFICATION", true));
    }

    @Test
    public void portOutsideOneTo65535GivesIncorrectPortAndStoresNothing() {
        SettingsActivity settings = settings("localhost", "");
        // Each value fails: empty, 0, above 65535, a leading zero, a letter; every one shows
        // incorrect_port and leaves URL unset.
        for (String port : new String[] {"", "0", "65536", "99999", "080", "8o"}) {
            AppHost.type(settings, R.id.portTxt, port);
            settings.findViewById(R.id.applyBtn).performClick();
            assertEquals(port, settings.getString(R.string.incorrect_port), dialogMessage());
        }
        assertNull(AppHost.prefs().getString("URL", null));
        // 65535 is the highest port accepted and is stored with the host as host:port.
        AppHost.type(settings, R.id.portTxt, "65535");
        settings.findViewById(R.id.applyBtn).performClick();
        assertEquals("localhost:65535", AppHost.prefs().getString("URL", null));
    }

    @Test
    public void testConnectionPassesAgainstServerAndFailsWhereNothingListens() {
        SettingsActivity settings = settings("localhost", String.valueOf(server.port()));
        settings.findViewById(R.id.testConnectionBtn).performClick();
        // The ping runs in the background, so the test pumps until the ping_passed toast appears.
        AppHost.pumpUntil("ping_passed", () -> settings.getString(R.string.ping_passed).equals(JobSteps.toast()));

        // With the server stopped, the same button must end in the connect dialog.
        server.stop();
        settings.findViewById(R.id.testConnectionBtn).performClick();
        AppHost.pumpUntil("the connection-problem dialog", () -> AppHost.latestAlert().isShowing()
                && "Can't connect to the server".equals(dialogMessage()));
    }

    @Test
    public void signedInAddressIsLockedAndLogoutClearsCredentialsAndOpensLogin() {
        Activity main = AppHost.signIn(server, "alice", "secret");
        main.findViewById(R.id.settingsBtn).performClick();
        Activity settings = AppHost.followNext(main);
        // Once signed in, host and port are disabled, so the address cannot change under a live
        // session.
        assertFalse(settings.findViewById(R.id.hostTxt).isEnabled());
        assertFalse(settings.findViewById(R.id.portTxt).isEnabled());

        // Logout clears USER, PASSWORD and Token and opens LoginActivity.
        settings.findViewById(R.id.logoutBtn).performClick();
        assertEquals(LoginActivity.class.getName(), AppHost.nextStarted(settings).getComponent().getClassName());
        assertNull(AppHost.prefs().getString("USER", null));
        assertNull(AppHost.prefs().getString("PASSWORD", null));
        assertNull(AppHost.prefs().getString("Token", null));
    }

    @Test
    public void sendLogSharesLogFile() throws Exception {
        SettingsActivity settings = settings("localhost", String.valueOf(server.port()));
        // The connection test runs first so the log holds a request to this server's port.
        settings.findViewById(R.id.testConnectionBtn).performClick();
        AppHost.pumpUntil("ping_passed", () -> settings.getString(R.string.ping_passed).equals(JobSteps.toast()));
        settings.findViewById(R.id.sendLogBtn).performClick();
        Intent[] chooser = new Intent[1];
        // The share is wrapped in a chooser whose EXTRA_INTENT is an ACTION_SEND with the log uri
        // in EXTRA_STREAM; it is pumped for because it is not started at once.
        AppHost.pumpUntil("the share chooser", () -> (chooser[0] = shadowOf(settings).getNextStartedActivity()) != null);
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri log = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("Log.txt", log.getLastPathSegment());
        // The app's own request of this test, to this server's port, is in the log.
        String text = new String(Files.readAllBytes(Paths.get(log.getPath())), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Request GET") && text.contains("localhost:" + server.port() + "/"));
    }
}
