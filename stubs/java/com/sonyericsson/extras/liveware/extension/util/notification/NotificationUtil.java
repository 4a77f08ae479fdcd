// Stand-in of the watch-extension SDK: this extension's sources and events in the host app's
// notification provider.
package com.sonyericsson.extras.liveware.extension.util.notification;

import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.extras.liveware.aef.notification.Notification;

public final class NotificationUtil {

    private NotificationUtil() {
    }

    /** The id of this extension's source with the given extension specific id, -1 when none. */
    public static long getSourceId(final Context context, final String extensionSpecificId) {
        Cursor cursor = context.getContentResolver().query(Notification.Source.URI, new String[] {
                Notification.Source._ID
        }, Notification.Source.PACKAGE_NAME + " = ? AND "
                + Notification.Source.EXTENSION_SPECIFIC_ID + " = ?", new String[] {
                context.getPackageName(), extensionSpecificId
        }, null);
        long sourceId = -1L;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                sourceId = cursor.getLong(0);
            }
            cursor.close();
        }
        return sourceId;
    }

    /** The ids of all sources of this extension. */
    public static String[] getSourceIds(final Context context) {
        Cursor cursor = context.getContentResolver().query(Notification.Source.URI, new String[] {
                Notification.Source._ID
        }, Notification.Source.PACKAGE_NAME + " = ?", new String[] {
                context.getPackageName()
        }, null);
        if (cursor == null) {
            return new String[0];
        }
        String[] ids = new String[cursor.getCount()];
        while (cursor.moveToNext()) {
            ids[cursor.getPosition()] = cursor.getString(0);
        }
        cursor.close();
        return ids;
    }

    /**
     * The selection of the events of this extension's sources; its arguments are
     * {@link #getSourceIds(Context)}.
     */
    public static String getEventsWhere(final Context context) {
        return getEventsWhere(getSourceIds(context).length);
    }

    private static String getEventsWhere(final int sourceCount) {
        StringBuilder where = new StringBuilder(Notification.Event.SOURCE_ID).append(" IN (");
        for (int i = 0; i < sourceCount; i++) {
            where.append(i == 0 ? "?" : ", ?");
        }
        return where.append(")").toString();
    }

    /** Deletes all events of this extension's sources; returns how many the host deleted. */
    public static int deleteAllEvents(final Context context) {
        String[] sourceIds = getSourceIds(context);
        return context.getContentResolver().delete(Notification.Event.URI,
                getEventsWhere(sourceIds.length), sourceIds);
    }
}
