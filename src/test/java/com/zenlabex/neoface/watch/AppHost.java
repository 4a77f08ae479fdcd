package com.zenlabex.neoface.watch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlabex.neoface.watch.util.image.ImageUtils;
import com.zenlabex.neoface.watch.util.NotificationUtils;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import server.FaceServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the app's host under Robolectric for tests and the launcher: starts activities, grants
 * what they ask, runs the main looper while background tasks talk to the server stand-in, and
 * reads what a screen shows.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceUtil.getPreferences(app(), true);
    }

    /** Drops what the app's static fields kept from an earlier test's application. */
    public static void reset() {
        setStatic(PreferenceUtil.class, "settings", null);
        setStatic(ImageUtils.class, "imageCache", null);
        setStatic(NotificationUtils.class, "alert", null);
        setStatic(NotificationUtils.class, "toast", null);
        // FileProvider caches each authority's folders statically: drop the earlier test's and
        // set the provider up again on this test's folders.
        setStatic(FileProvider.class, "sCache", new HashMap<String, Object>());
        Robolectric.buildContentProvider(FileProvider.class).create();
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper for the given span of its clock, while background threads go on. */
    public static void pump(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(5);
        }
    }

    /** Runs the main looper until the condition holds; fails after about twenty seconds. */
    public static void pumpUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the app as the launcher does. */
    public static Activity launch() {
        return startIntent(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    public static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app(), type));
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Grants what the activity asked for, as the user would in the system dialog. */
    public static void grantRequested(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Waits for the next screen of the app that it starts, and starts it as the host would. */
    public static Activity followNext(Activity from) {
        return startIntent(nextStarted(from));
    }

    /** The next intent that starts a screen of the app; the system's own screens are passed over. */
    public static Intent nextStarted(Activity from) {
        final Intent[] next = new Intent[1];
        pumpUntil("an activity to start", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && next[0].getComponent() != null);
        return next[0];
    }

    @SuppressWarnings("unchecked")
    public static Activity startIntent(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return start(type, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts a user sees: the screen's shown text views, then the dialog on top, if any. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = view instanceof EditText ? ((EditText) view).getHint() + "=" + ((EditText) view).getText()
                    : ((TextView) view).getText();
            if (text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The server stand-in on a free localhost port. */
    public static FaceServer server(String... options) {
        return FaceServer.start(0, options);
    }

    /** Types the server's address into the settings screen and applies it, as a user does. */
    public static void useServer(String hostPort) {
        Intent intent = new Intent(app(), SettingsActivity.class).putExtra("ON_LOGIN", true);
        SettingsActivity settings = start(SettingsActivity.class, intent);
        String[] parts = hostPort.split(":");
        type(settings, R.id.hostTxt, parts[0]);
        type(settings, R.id.portTxt, parts.length > 1 ? parts[1] : "");
        settings.findViewById(R.id.applyBtn).performClick();
        pumpUntil("settings to close", settings::isFinishing);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types user and password into the login screen and taps the login button. */
    public static void tapLogin(LoginActivity login, String user, String password) {
        type(login, R.id.loginTxt, user);
        type(login, R.id.passwordTxt, password);
        login.findViewById(R.id.loginBtn).performClick();
    }

    /** A user types the server's address in Settings, then signs in on the login screen. */
    public static MainActivity signIn(FaceServer server, String user, String password) {
        prefs().edit().remove("LAST_CAPTURED_TIME").commit();
        useServer("localhost:" + server.port());
        return signIn(start(LoginActivity.class), user, password);
    }

    /**
     * Signs in on the login screen; returns the main screen once its loader is hidden and the
     * server's configuration and its time of this sign-in are stored, that time past.
     */
    public static MainActivity signIn(LoginActivity login, String user, String password) {
        SharedPreferences prefs = prefs();
        // The server time Settings asked for lands first; what is stored then is this sign-in's.
        pumpUntil("the server's time", () -> prefs.getLong("LAST_CAPTURED_TIME", -1) != -1);
        prefs.edit().remove("LAST_CAPTURED_TIME").remove("Global.ServerVersion").commit();
        tapLogin(login, user, password);
        MainActivity main = (MainActivity) followNext(login);
        pumpUntil("the main screen to load", () -> {
            long time = prefs.getLong("LAST_CAPTURED_TIME", -1);
            return !main.findViewById(R.id.loaderHolder).isShown() && prefs.contains("Global.ServerVersion")
                    && time != -1 && System.currentTimeMillis() > time;
        });
        return main;
    }

    /** A 64x64 JPEG of a grey ramp: pattern 0 runs left to right, 1 top to bottom, 2 right to left, 3 bottom to top. */
    public static byte[] photo(int pattern) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                int step = pattern % 2 == 0 ? x : y;
                image.setRGB(x, y, (pattern < 2 ? step : 63 - step) * 4 * 0x010101);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The next start of a service of the given class; starts of other services are passed over. */
    public static Intent nextService(Class<?> type) {
        Intent[] found = new Intent[1];
        pumpUntil(type.getSimpleName() + " to start", () -> {
            for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** A localhost port nothing listens on. */
    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static AlertDialog latestAlert() {
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }
}
