// Stand-in of the watch-extension SDK: the service of an extension. It takes the host app's intents
// (forwarded by the extension's receiver), registers the extension and its sources in the host's
// providers, and runs the extension's control on the watch.
package com.sonyericsson.extras.liveware.extension.util;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.sonyericsson.extras.liveware.aef.control.Control;
import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlObjectClickEvent;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.sonyericsson.extras.liveware.extension.util.registration.DeviceInfoHelper;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

public abstract class ExtensionService extends Service {

    private static final String LOG_TAG = "ExtensionService";

    protected final String mExtensionKey;

    private ControlExtension mControl;

    public ExtensionService(final String extensionKey) {
        mExtensionKey = extensionKey;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (Registration.Intents.REGISTER_REQUEST.equals(action)) {
            // Registration runs right here on the thread that delivers the intent in this stub,
            // whereas the SDK's service does the registration in a background task.
            register();
            stopSelfCheck();
        } else if (Notification.Intents.VIEW_EVENT_DETAIL.equals(action)) {
            onViewEvent(intent);
            stopSelfCheck();
        } else if (Notification.Intents.REFRESH_REQUEST.equals(action)) {
            onRefreshRequest();
            stopSelfCheck();
        } else if (Control.Intents.CONTROL_START.equals(action)) {
            startControl(intent.getStringExtra(Control.Intents.EXTRA_HOST_APP_PACKAGE_NAME));
        } else if (mControl != null && action != null) {
            onControlIntent(action, intent);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mControl != null) {
            mControl.onDestroy();
            mControl = null;
        }
    }

    /** The host app asks to show an event; EXTRA_EVENT_ID and EXTRA_ACTION say which and how. */
    protected void onViewEvent(final Intent intent) {
    }

    /** The host app asks for fresh events. */
    protected void onRefreshRequest() {
    }

    protected abstract RegistrationInformation getRegistrationInformation();

    /** Whether the service stays while a control runs on the watch. */
    protected boolean keepRunningWhenConnected() {
        return false;
    }

    /** The control for the host app, null when the extension has none. */
    public ControlExtension createControlExtension(final String hostAppPackageName) {
        return null;
    }

    /** Stops the service unless a control runs that keeps it. */
    protected void stopSelfCheck() {
        if (mControl == null || !keepRunningWhenConnected()) {
            stopSelf();
        }
    }

    /** Registers (or updates) the extension and its sources in the host app's providers. */
    private void register() {
        RegistrationInformation info = getRegistrationInformation();
        ContentResolver resolver = getContentResolver();
        ContentValues extension = info.getExtensionRegistrationConfiguration();
        extension.put(Registration.Extension.CONTROL_API_VERSION, info.getRequiredControlApiVersion());
        extension.put(Registration.Extension.TARGET_CONTROL_API_VERSION, info.getTargetControlApiVersion());
        extension.put(Registration.Extension.WIDGET_API_VERSION, info.getRequiredWidgetApiVersion());
        extension.put(Registration.Extension.SENSOR_API_VERSION, info.getRequiredSensorApiVersion());
        if (resolver.update(Registration.Extension.URI, extension,
                Registration.Extension.EXTENSION_KEY + " = ?", new String[] {
                    mExtensionKey
                }) == 0) {
            resolver.insert(Registration.Extension.URI, extension);
        }
        for (ContentValues source : info.getSourceRegistrationConfigurations()) {
            if (resolver.update(Notification.Source.URI, source, Notification.Source.PACKAGE_NAME
                    + " = ? AND " + Notification.Source.EXTENSION_SPECIFIC_ID + " = ?", new String[] {
                    getPackageName(), source.getAsString(Notification.Source.EXTENSION_SPECIFIC_ID)
            }) == 0) {
                resolver.insert(Notification.Source.URI, source);
            }
        }
        Log.d(LOG_TAG, "Registered " + mExtensionKey);
    }

    private void startControl(final String hostAppPackageName) {
        if (mControl != null) {
            mControl.onStop();
            mControl.onDestroy();
            mControl = null;
        }
        if (isDisplaySupported(hostAppPackageName)) {
            mControl = createControlExtension(hostAppPackageName);
        }
        if (mControl != null) {
            mControl.onStart();
        } else {
            Log.d(LOG_TAG, "No control for " + hostAppPackageName);
            stopSelfCheck();
        }
    }

    /** Whether the host app has a display the extension has a control for. */
    private boolean isDisplaySupported(final String hostAppPackageName) {
        Cursor cursor = DeviceInfoHelper.getDisplays(this, hostAppPackageName);
        if (cursor == null) {
            return false;
        }
        RegistrationInformation info = getRegistrationInformation();
        boolean supported = false;
        while (!supported && cursor.moveToNext()) {
            supported = info.isDisplaySizeSupported(cursor.getInt(0), cursor.getInt(1));
        }
        cursor.close();
        return supported;
    }

    private void onControlIntent(final String action, final Intent intent) {
        if (Control.Intents.CONTROL_RESUME.equals(action)) {
            mControl.onResume();
        } else if (Control.Intents.CONTROL_PAUSE.equals(action)) {
            mControl.onPause();
        } else if (Control.Intents.CONTROL_STOP.equals(action)) {
            mControl.onStop();
            mControl.onDestroy();
            mControl = null;
            stopSelfCheck();
        } else if (Control.Intents.CONTROL_TOUCH.equals(action)) {
            mControl.onTouch(new ControlTouchEvent(
                    intent.getIntExtra(Control.Intents.EXTRA_TOUCH_ACTION, -1)));
        } else if (Control.Intents.CONTROL_OBJECT_CLICK.equals(action)) {
            mControl.onObjectClick(new ControlObjectClickEvent(
                    intent.getIntExtra(Control.Intents.EXTRA_CLICK_TYPE, -1),
                    intent.getIntExtra(Control.Intents.EXTRA_LAYOUT_REFERENCE, -1)));
        } else if (Control.Intents.CONTROL_KEY.equals(action)) {
            mControl.onKey(intent.getIntExtra(Control.Intents.EXTRA_KEY_ACTION, -1),
                    intent.getIntExtra(Control.Intents.EXTRA_KEY_CODE, -1),
                    intent.getLongExtra(Control.Intents.EXTRA_TIMESTAMP, 0L));
        } else if (Control.Intents.CONTROL_MENU_ITEM_SELECTED.equals(action)) {
            mControl.onMenuItemSelected(intent.getIntExtra(Control.Intents.EXTRA_MENU_ITEM_ID, -1));
        }
    }
}
