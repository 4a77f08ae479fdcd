package com.zenlabex.neoface.watch.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.zenlabex.neoface.watch.AppHost;
import com.zenlabex.neoface.watch.R;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the alert tests share: one poll as the system runs it, the match notification, stored alerts. */
final class Alerts {

    private Alerts() {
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
