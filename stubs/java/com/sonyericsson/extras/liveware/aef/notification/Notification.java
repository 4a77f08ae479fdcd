// Stand-in of the watch-extension SDK: the host app's notification provider (sources, events)
// and the notification intents it sends.
package com.sonyericsson.extras.liveware.aef.notification;

import android.net.Uri;
import android.provider.BaseColumns;

public final class Notification {

    public static final String AUTHORITY = "com.sonyericsson.extras.liveware.aef.notification";

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private Notification() {
    }

    /** Intents the host app sends to the extension. */
    public interface Intents {
        /** The user opened an event: EXTRA_EVENT_ID (int) and EXTRA_ACTION ("action_1".."action_3"). */
        String VIEW_EVENT_DETAIL = AUTHORITY + ".VIEW_EVENT_DETAIL";
        String REFRESH_REQUEST = AUTHORITY + ".REFRESH_REQUEST";
        String EXTRA_EVENT_ID = "event_id";
        String EXTRA_ACTION = "action";
    }

    /** A source of events, registered by an extension. */
    public interface Source extends BaseColumns {
        Uri URI = Uri.withAppendedPath(BASE_URI, "source");
        String ENABLED = "enabled";
        String ICON_URI_1 = "iconUri1";
        String ICON_URI_2 = "iconUri2";
        String ICON_URI_BLACK_WHITE = "iconUriBlackWhite";
        String UPDATE_TIME = "updateTime";
        String NAME = "name";
        String EXTENSION_SPECIFIC_ID = "extension_specific_id";
        String PACKAGE_NAME = "packageName";
        String TEXT_TO_SPEECH = "textToSpeech";
        String COLOR = "color";
        String ACTION_1 = "action_1";
        String ACTION_2 = "action_2";
        String ACTION_3 = "action_3";
        String ACTION_ICON_1 = "action_icon_1";
        String ACTION_ICON_2 = "action_icon_2";
        String ACTION_ICON_3 = "action_icon_3";
    }

    /** An event of a source, shown on the watch. */
    public interface Event extends BaseColumns {
        Uri URI = Uri.withAppendedPath(BASE_URI, "event");
        String SOURCE_ID = "sourceId";
        String READ_STATUS = "readStatus";
        String DISPLAY_NAME = "display_name";
        String MESSAGE = "message";
        String PERSONAL = "personal";
        String PROFILE_IMAGE_URI = "profile_image_uri";
        String PUBLISHED_TIME = "publishedTime";
    }
}
