/*
 * Drives HttpAsynkTask with a stubbed doRequest to see what text each outcome hands its handlers:
 * "result" to the success handler, otherwise the error text. It also checks token renewal against
 * a real FaceServer and how the default ErrorHandler chooses between a dialog and a toast. task()
 * builds a task whose handlers write into got[0]. outcome() runs it and pumps until a handler has
 * filled that slot.
 */
package com.zenlabex.neoface.watch;

import android.app.Activity;

import com.zenlabex.neoface.watch.util.network.HttpAsynkTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import server.FaceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What HttpAsynkTask hands its handlers for each way a call to the server ends. */
@RunWith(RobolectricTestRunner.class)
public class NetworkErrorsTest {

    /**
     * A bare Activity is enough to host the tasks and the dialogs they raise.
     */
    private Activity screen;
    private String[] got;

    @Before
    public void setUp() {
        AppHost.reset();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A task whose request ends with the outcome: an exception, the server's body, or null for a real request. */
    private HttpAsynkTask task(final Object outcome) {
        // A fresh one-slot array per task, so a null slot means no handler has run yet for this
        // call.
        got = new String[1];
        return new HttpAsynkTask(screen, result -> got[0] = "result", error -> got[0] = error, HttpAsynkTask.GET) {
            @Override
            protected JSONObject doRequest(Object... params) throws Exception {
                // A null outcome falls through to the real request, which the connection-failure
                // and token tests need.
                if (outcome == null) {
                    return super.doRequest(params);
                }
                if (outcome instanceof Exception) {
                    throw (Exception) outcome;
                }
                // A string is taken as the server's body; text that is not JSON throws
                // JSONException here, which the task must report as a parse error.
                return new JSONObject((String) outcome);
            }
        };
    }

    private String outcome(Object outcome, String url) {
        task(outcome).executeTask(url);
        AppHost.pumpUntil("the task's outcome", () -> got[0] != null);
        return got[0];
    }

    private String outcome(Object outcome) {
        // The url matters only when the outcome is null; stubbed outcomes never make a request.
        return outcome(outcome, "/NEC.Identity.NeoFace.Mobile.Service/ServerTime");
    }

    @Test
    public void responseCodesMapToMessages() {
        // Code 100 and 401 get fixed texts, other codes read "Unexpected server response: N", and
        // 503 is reported like a connection failure, with a "-1 " prefix and the code at the end.
        assertEquals("Incorrect login or password", outcome(new ResponseCodeException(100)));
        assertEquals("Authorization failed", outcome(new ResponseCodeException(401)));
        assertEquals("Unexpected server response: 404", outcome(new ResponseCodeException(404)));
        assertEquals("Unexpected server response: 500", outcome(new ResponseCodeException(500)));
        String unavailable = outcome(new ResponseCodeException(503));
        assertTrue(unavailable, unavailable.startsWith("-1 ") && unavailable.endsWith("503"));

        // Code 102 raises the user-deleted dialog instead of calling a handler, so got[0] must
        // still be null once the dialog shows.
        task(new ResponseCodeException(102)).executeTask("/x");
        AppHost.pumpUntil("the user-deleted dialog", () -> AppHost.latestAlert() != null
                && screen.getString(R.string.user_delete_from_db).equals(shadowOf(AppHost.latestAlert()).getMessage()));
        assertNull(got[0]);
    }

    @Test
    public void bodiesAndFailuresMapToMessages() throws Exception {
        // Success true goes to the success handler; Success false carries the Message; a body
        // without Success also counts as a failure carrying its Message.
        assertEquals("result", outcome("{\"Success\":true}"));
        assertEquals("Unknown user", outcome("{\"Success\":false,\"Message\":\"Unknown user\"}"));
        assertEquals("Server busy", outcome("{\"Message\":\"Server busy\"}"));
        assertTrue(outcome("<html>").startsWith("Can't parse server response: \n" + JSONException.class.getName()));

        // freePort gives a port where nothing listens, so the real request fails to connect and
        // the error starts with "-1 ".
        assertTrue(outcome(null, "http://localhost:" + AppHost.freePort() + "/x").startsWith("-1 "));
    }

    @Test
    public void expiredTokenIsRenewedByLoggingInAgainAndTheCallRetried() {
        FaceServer server = AppHost.server("--user", "alice:secret");
        try {
            // The stored token "expired" is refused by the server; the task logs in again with the
            // stored USER and PASSWORD, stores a new token and retries, so the call still
            // succeeds.
            AppHost.prefs().edit().putString("URL", "localhost:" + server.port()).putString("USER", "alice")
                    .putString("PASSWORD", "secret").putString("Token", "expired").commit();
            assertEquals("result", outcome(null, "/NEC.Identity.NeoFace.Mobile.Service/Watchlists"));
            assertNotEquals("expired", AppHost.prefs().getString("Token", null));
        } finally {
            server.stop();
        }
    }

    @Test
    public void defaultErrorHandlerShowsDialogOrToastByMessage() {
        // The handler chooses by message text: "Authorization failed" gives the user-deleted
        // dialog, connection failures and unexpected responses give the connect dialog, and any
        // other text, even empty, becomes a toast.
        HttpAsynkTask.ErrorHandler shown = new HttpAsynkTask.ErrorHandler(screen);
        shown.processError("Authorization failed");
        assertEquals(screen.getString(R.string.user_delete_from_db), shadowOf(AppHost.latestAlert()).getMessage());
        for (String connection : new String[] {"-1 java.net.ConnectException", "Unexpected server response: 404"}) {
            // Each earlier dialog is dismissed so the final check can tell that the toast cases
            // opened no new one.
            AppHost.latestAlert().dismiss();
            shown.processError(connection);
            assertEquals(connection, "Can't connect to the server", shadowOf(AppHost.latestAlert()).getMessage());
        }
        AppHost.latestAlert().dismiss();
        shown.processError("Unknown user");
        assertEquals("Unknown user", JobSteps.toast());
        shown.processError("");
        assertEquals("", JobSteps.toast());
        assertFalse(AppHost.latestAlert().isShowing());
    }
}
