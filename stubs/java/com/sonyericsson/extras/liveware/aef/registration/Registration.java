// Stand-in of the watch-extension SDK: the host app's registration provider (extensions, the
// host's displays) and the registration request it sends.
package com.sonyericsson.extras.liveware.aef.registration;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Registration {

    public static final String AUTHORITY = "com.sonyericsson.extras.liveware.aef.registration";

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private Registration() {
    }

    /** Intents the host app sends to the extension. */
    public interface Intents {
        String REGISTER_REQUEST = AUTHORITY + ".REGISTER_REQUEST";
    }

    /** One row per extension: what it shows in the host app and the API versions it uses. */
    public interface Extension extends BaseColumns {
        Uri URI = Uri.withAppendedPath(BASE_URI, "extension");
        String NAME = "name";
        String CONFIGURATION_ACTIVITY = "configurationActivity";
        String CONFIGURATION_TEXT = "configurationText";
        String EXTENSION_KEY = "extension_key";
        String ICON_LARGE_URI = "iconLargeUri";
        String EXTENSION_ICON_URI = "extensionIconUri";
        String EXTENSION_48PX_ICON_URI = "extension48PxIconUri";
        String EXTENSION_ICON_URI_BLACK_WHITE = "extensionIconUriBlackWhite";
        String PACKAGE_NAME = "packageName";
        String LAUNCH_MODE = "launchMode";
        String NOTIFICATION_API_VERSION = "notificationApiVersion";
        String CONTROL_API_VERSION = "controlApiVersion";
        String TARGET_CONTROL_API_VERSION = "targetControlApiVersion";
        String WIDGET_API_VERSION = "widgetApiVersion";
        String SENSOR_API_VERSION = "sensorApiVersion";
    }

    /** One row per display of a host app (a watch): its size and the control API it runs. */
    public interface Display extends BaseColumns {
        Uri URI = Uri.withAppendedPath(BASE_URI, "display");
        String HOST_APP_PACKAGE_NAME = "hostAppPackageName";
        String WIDTH = "width";
        String HEIGHT = "height";
        String CONTROL_API_VERSION = "controlApiVersion";
    }
}
