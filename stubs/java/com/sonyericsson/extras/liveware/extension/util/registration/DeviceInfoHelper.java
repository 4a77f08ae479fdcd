// Stand-in of the watch-extension SDK: reads the host app's displays from its registration provider.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.extras.liveware.aef.registration.Registration;

public final class DeviceInfoHelper {

    private static final int SMART_WATCH_2_WIDTH = 220;
    private static final int SMART_WATCH_2_HEIGHT = 176;
    private static final int SMART_WATCH_2_CONTROL_API_VERSION = 2;

    private DeviceInfoHelper() {
    }

    /**
     * Whether the host app has a display of SmartWatch 2 size that runs control API 2 or later.
     */
    public static boolean isSmartWatch2ApiAndScreenDetected(final Context context,
            final String hostAppPackageName) {
        Cursor cursor = getDisplays(context, hostAppPackageName);
        if (cursor == null) {
            return false;
        }
        try {
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) == SMART_WATCH_2_WIDTH && cursor.getInt(1) == SMART_WATCH_2_HEIGHT
                        && cursor.getInt(2) >= SMART_WATCH_2_CONTROL_API_VERSION) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /** The host app's displays: width, height, control API version. Null when the host has none. */
    public static Cursor getDisplays(final Context context, final String hostAppPackageName) {
        return context.getContentResolver().query(Registration.Display.URI, new String[] {
                Registration.Display.WIDTH, Registration.Display.HEIGHT,
                Registration.Display.CONTROL_API_VERSION
        }, Registration.Display.HOST_APP_PACKAGE_NAME + " = ?", new String[] {
                hostAppPackageName
        }, null);
    }
}
