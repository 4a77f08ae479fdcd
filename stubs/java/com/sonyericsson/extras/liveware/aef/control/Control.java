// Stand-in of the watch-extension SDK: the control intents between the host app and an extension.
package com.sonyericsson.extras.liveware.aef.control;

public final class Control {

    private static final String PREFIX = "com.sonyericsson.extras.liveware.aef.control";

    private Control() {
    }

    public interface Intents {
        // Host to extension; each carries EXTRA_HOST_APP_PACKAGE_NAME.
        String CONTROL_START = PREFIX + ".START";
        String CONTROL_RESUME = PREFIX + ".RESUME";
        String CONTROL_PAUSE = PREFIX + ".PAUSE";
        String CONTROL_STOP = PREFIX + ".STOP";
        /** EXTRA_TOUCH_ACTION. */
        String CONTROL_TOUCH = PREFIX + ".TOUCH";
        /** EXTRA_CLICK_TYPE, EXTRA_LAYOUT_REFERENCE. */
        String CONTROL_OBJECT_CLICK = PREFIX + ".OBJECT_CLICK";
        /** EXTRA_KEY_ACTION, EXTRA_KEY_CODE, EXTRA_TIMESTAMP. */
        String CONTROL_KEY = PREFIX + ".KEY";
        /** EXTRA_MENU_ITEM_ID. */
        String CONTROL_MENU_ITEM_SELECTED = PREFIX + ".MENU_ITEM_SELECTED";

        // Extension to host: show EXTRA_LAYOUT (a layout resource of EXTRA_EXTENSION_PACKAGE_NAME)
        // filled with EXTRA_LAYOUT_DATA (bundles of LAYOUT_REFERENCE and DATA_URI).
        String CONTROL_PROCESS_LAYOUT = PREFIX + ".PROCESS_LAYOUT";

        String EXTRA_HOST_APP_PACKAGE_NAME = "host_app_package_name";
        String EXTRA_EXTENSION_PACKAGE_NAME = "extension_package_name";
        String EXTRA_TOUCH_ACTION = "touch_action";
        String EXTRA_CLICK_TYPE = "click_type";
        String EXTRA_LAYOUT_REFERENCE = "layout_reference";
        String EXTRA_KEY_ACTION = "key_action";
        String EXTRA_KEY_CODE = "key_code";
        String EXTRA_TIMESTAMP = "timestamp";
        String EXTRA_MENU_ITEM_ID = "menu_item_id";
        String EXTRA_LAYOUT = "layout";
        String EXTRA_LAYOUT_DATA = "layout_data";
        String LAYOUT_REFERENCE = "layout_reference";
        String DATA_URI = "data_uri";
    }
}
