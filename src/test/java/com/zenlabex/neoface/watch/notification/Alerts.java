package com.zenlabex.neoface.watch.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.zenlabex.neoface.watch.AppHost;
import com.zenlabex.neoface.watch.LoginActivity;
import com.zenlabex.neoface.watch.MainActivity;
import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import server.FaceServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the alert tests share: a signed-in user, faces, one poll as the system runs it. */
final class Alerts {

    private Alerts() {
    }

    /** A user types the server's address in Settings, then signs in. */
    static MainActivity signIn(FaceServer server, String user, String password) {
        AppHost.useServer("localhost:" + server.port());
        LoginActivity login = AppHost.start(LoginActivity.class);
        ((TextView) login.findViewById(R.id.loginTxt)).setText(user);
        ((TextView) login.findViewById(R.id.passwordTxt)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        MainActivity main = (MainActivity) AppHost.followNext(login);
        AppHost.pumpUntil("the main screen to load", () -> !main.findViewById(R.id.loaderHolder).isShown()
                && PreferenceUtil.getPreferences(main, true).getLong("LAST_CAPTURED_TIME", -1) != -1);
        return main;
    }

    /** A grey picture: a horizontal ramp, or a vertical one. */
    static byte[] face(boolean vertical) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, (vertical ? y : x) * 4 * 0x010101);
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

    /** The RequestService start the app asked for is run as the system runs it: onStartCommand, then its worker. */
    static RequestService poll() {
        AppHost.pumpUntil("polling to start", () -> shadowOf(AppHost.app()).peekNextStartedService() != null);
        Intent intent = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(RequestService.class.getName(), intent.getComponent().getClassName());
        shadowOf(AppHost.app()).clearStartedServices();
        return Robolectric.buildService(RequestService.class, intent).create().startCommand(0, 1).get();
    }

    /** The match notification, once shown, else null. */
    static Notification matchNotification() {
        NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (AppHost.app().getString(R.string.match_found).equals(notification.extras.getString(Notification.EXTRA_TEXT))) {
                return notification;
            }
        }
        return null;
    }

    /** How many stored alerts the selection finds. */
    static int count(String selection, String... args) {
        Cursor cursor = AppHost.app().getContentResolver().query(AlertsProvider.ALERTS.CONTENT_URI, null, selection, args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
