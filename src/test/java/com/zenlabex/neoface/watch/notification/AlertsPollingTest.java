/*
 * Robolectric tests of the alert path from a test face server to the phone. RequestService polls
 * the server, stores matches through AlertsSQLHelper and posts notifications; when it wants
 * another run it starts itself again, and the tests detect that as a queued started service. Each
 * test gets a reset AppHost and its own server from setUp, and tearDown stops that server. The
 * tests steer the service through the app's shared preferences, editing URL, USER, PASSWORD, Token
 * and LAST_CAPTURED_TIME between runs to point it at other servers, and they read ATTEMPT_COUNT
 * back.
 */
package com.zenlabex.neoface.watch.notification;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import com.zenlabex.neoface.watch.AppHost;
import com.zenlabex.neoface.watch.MainActivity;
import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.SplashActivity;
import com.zenlabex.neoface.watch.dto.Match;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import server.FaceServer;

import static com.zenlabex.neoface.watch.AppHost.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertsPollingTest {

    private FaceServer server;

    @Before
    public void setUp() {
        // Runs before the server is started, so the server and the sign-in begin from AppHost's
        // reset state rather than from what the previous test left.
        AppHost.reset();
        server = AppHost.server("--user", "alice:secret:MobileAppViewAlerts", "--watchlist", "VIP:3:default");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sightingBecomesStoredAlertAndNotification() {
        server.enrol("Ada", "Lovelace", "VIP", AppHost.photo(0));
        MainActivity main = AppHost.signIn(server, "alice", "secret");
        // The service must already hold a foreground notification before any sighting is made.
        RequestService service = Alerts.poll();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // The list holds one match id per enrolled subject the sighting matched; with only Ada
        // enrolled, ids.get(0) is her match.
        List<String> ids = server.sighting(AppHost.photo(0), "Gate", "Lobby", 1, 0.95);
        // Polling runs asynchronously, so the test pumps until the notification appears instead of
        // checking at once.
        AppHost.pumpUntil("the match notification", () -> Alerts.matchNotification() != null);

        Match stored = new AlertsSQLHelper(main).getMatch(ids.get(0));
        assertEquals("Ada", stored.getSubjectInfo().getFirstName());
        // After storing the match, LAST_CAPTURED_TIME must equal that match's event timestamp.
        assertEquals(stored.getEventTimestamp(), prefs().getLong("LAST_CAPTURED_TIME", 0));
        // The notification opens SplashActivity, and its RESULT extra is a string from which Match
        // rebuilds the same match id.
        Intent open = shadowOf(Alerts.matchNotification().contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ids.get(0), new Match(open.getStringExtra("RESULT")).getMatchId());

        TextView count = (TextView) main.findViewById(R.id.alertTxt);
        AppHost.pumpUntil("the unread count", () -> count.isShown() && "1".equals(count.getText().toString()));
        // Expects a RequestService start queued for the next poll after the match was delivered.
        AppHost.nextService(RequestService.class);
    }

    @Test
    public void testAlertInAnAnswerWithoutMatchesShowsAnImmutableNotification() throws Exception {
        // processResult gets an answer directly, with no server: it has no matches, only one test
        // notification (TimeStamp 5, not a security alert), and that alone must raise an immutable
        // match notification.
        Robolectric.buildService(RequestService.class).create().get().processResult(new JSONObject(
                "{\"Success\":true,\"TestNotifications\":[{\"TimeStamp\":5,\"SecurityAlert\":false}]}"));
        AppHost.pumpUntil("the match notification", () -> Alerts.matchNotification() != null);
        assertTrue(shadowOf(Alerts.matchNotification().contentIntent).isImmutable());
    }

    @Test
    public void pushMessageAndWifiComingBackRestartPolling() {
        Bundle push = new Bundle();
        push.putString("message", "match");
        // A push with message "match" must make GcmIntentService start RequestService;
        // getNextStartedService removes that start, so the Wi-Fi checks begin with an empty queue
        // and the later connect is the only start left for the final assertion.
        Robolectric.buildService(GcmIntentService.class, new Intent().putExtras(push)).create().startCommand(0, 1);
        AppHost.pumpUntil("the push to start polling", () -> shadowOf(AppHost.app()).peekNextStartedService() != null);
        assertEquals(RequestService.class.getName(),
                shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());

        assertFalse(wifi(NetworkInfo.State.DISCONNECTED));
        assertTrue(wifi(NetworkInfo.State.CONNECTED));
        assertEquals(RequestService.class.getName(),
                shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
    }

    /** The host reports a Wi-Fi change; true when the app then asked for a service. */
    private boolean wifi(NetworkInfo.State state) {
        ConnectivityManager manager = AppHost.app().getSystemService(ConnectivityManager.class);
        // The shadow's Wi-Fi state is set before the broadcast so the app's receiver reads the new
        // state; idling the main looper lets that receiver run before the peek.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(AppHost.app()).peekNextStartedService() != null;
    }

    @Test
    public void lostSessionIsRenewedButA401ThatOutlastsTheReLoginsStopsPolling() throws Exception {
        // The stored token "lost" is unknown to the server, so the first request fails and the
        // service has to log in again with USER and PASSWORD.
        prefs().edit().putString("URL", "localhost:" + server.port()).putString("USER", "alice")
                .putString("PASSWORD", "secret").putString("Token", "lost").putLong("LAST_CAPTURED_TIME", 1).commit();
        // Gives this poll a result; getLastMatch then shows it was stored after the re-login.
        server.testNotification(false);
        RequestService service = Robolectric.buildService(RequestService.class).create().get();
        assertTrue(pollOnce(service));
        assertNotEquals("lost", prefs().getString("Token", null));
        assertNotNull(new AlertsSQLHelper(service).getLastMatch());

        // calls[0] counts Login requests and calls[1] all others; an array lets the handler lambda
        // change them.
        int[] calls = new int[2];
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", exchange -> {
            boolean login = exchange.getRequestURI().getPath().endsWith("/Login");
            calls[login ? 0 : 1]++;
            byte[] body = "{\"Success\":true,\"Token\":\"new\"}".getBytes();
            // Login always succeeds with token "new", while every other request gets 401, so each
            // fresh token is refused again.
            exchange.sendResponseHeaders(login ? 200 : 401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        prefs().edit().putString("URL", "localhost:" + refusing.getAddress().getPort()).commit();
        assertFalse(pollOnce(service));
        refusing.stop(0);
        // Trace: request 1 gets 401, then login 1, request 2, and so on up to login 5; request 6
        // gets 401 and the service gives up without a sixth login, so no next run is asked for.
        assertArrayEquals(new int[]{5, 6}, calls);
    }

    @Test
    public void moreThanTenFailedConnectionsInARowStopPolling() throws Exception {
        String gone = "localhost:" + AppHost.freePort();
        prefs().edit().putString("URL", gone).putString("USER", "alice").putString("PASSWORD", "secret")
                .putLong("LAST_CAPTURED_TIME", 1).commit();
        RequestService service = Robolectric.buildService(RequestService.class).create().get();
        // Ten failed runs in a row still schedule another run; the eleventh stops polling.
        for (int i = 1; i <= 10; i++) {
            assertTrue(pollOnce(service));
        }
        assertFalse(pollOnce(service));

        server.testNotification(false);
        prefs().edit().putString("URL", "localhost:" + server.port()).commit();
        // One successful poll resets ATTEMPT_COUNT to 0, so the next failure counts as the first
        // in a row again and reschedules.
        assertTrue(pollOnce(service));
        assertEquals(0, prefs().getInt("ATTEMPT_COUNT", -1));
        prefs().edit().putString("URL", gone).commit();
        assertTrue(pollOnce(service));
    }

    /** One run of the service's worker; true when it asked for the next run. */
    private static boolean pollOnce(RequestService service) {
        // Clearing first makes the peek below see only a start made by this run.
        shadowOf(AppHost.app()).clearStartedServices();
        // Calls the worker method directly on the test thread, then idles the main looper so that
        // work posted there also runs.
        service.onHandleIntent(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(AppHost.app()).peekNextStartedService() != null;
    }
}
