/*
 * Shows on the watch screen the match image chosen in the latest notification action. The
 * constructor copies event id, time and image Uri from the preferences that
 * NecExtensionService.onViewEvent writes, and onResume shows a layout holding that image when a
 * Uri is present. onDestroy clears the stored values only if no newer event was written in the
 * meantime, judged by EVENT_TIME. The static size methods give the dimensions that
 * NecRegistrationInformation checks displays against, and the touch, key and menu callbacks only
 * log.
 */
package com.zenlabex.neoface.watch.notification.extension;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.util.ValueUtils;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;
import com.sonyericsson.extras.liveware.extension.util.control.ControlExtension;
import com.sonyericsson.extras.liveware.extension.util.control.ControlObjectClickEvent;
import com.sonyericsson.extras.liveware.extension.util.control.ControlTouchEvent;
import com.sonyericsson.extras.liveware.extension.util.control.ControlViewGroup;

/**
 * The sample control for SmartWatch 2.
 */
class SampleControlSmartWatch2 extends ControlExtension {

    private ControlViewGroup mLayout = null;

    /**
     * These fields are a snapshot taken at construction and never re-read, so a later view event
     * is shown only once a new control is created.
     */
    private String imageUri;
    private int eventId;
    private long eventTime;

    /**
     * Create sample control.
     *
     * @param hostAppPackageName Package name of host application.
     */
    SampleControlSmartWatch2(final String hostAppPackageName, final Context context) {
        super(context, hostAppPackageName);
        // A missing entry leaves id and time at -1 and the Uri null, and then onResume shows
        // nothing.
        SharedPreferences prefs = PreferenceUtil.getPreferences(context, true);
        this.eventId = prefs.getInt("EVENT_ID", -1);
        this.eventTime = prefs.getLong("EVENT_TIME", -1);
        this.imageUri = prefs.getString("EVENT_IMAGE_URI", null);

    }

    /**
     * Both sizes are pixel values from dimension resources, and isDisplaySizeSupported compares
     * against them exactly.
     */
    public static int getSupportedControlWidth(final Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.smart_watch_2_control_width);
    }

    public static int getSupportedControlHeight(final Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.smart_watch_2_control_height);
    }

    @Override
    public void onDoAction(int requestCode, Bundle bundle) {
        super.onDoAction(requestCode, bundle);
    }

    @Override
    public void onDestroy() {
        Log.d(NecExtensionService.LOG_TAG, "SampleControlSmartWatch onDestroy");

        SharedPreferences prefs = PreferenceUtil.getPreferences(mContext, true);
        long newTime = prefs.getLong("EVENT_TIME", -1);

        // Clearing only when EVENT_TIME still equals the time read at construction keeps a newer
        // event for the next control, e.g. read 1000, then a new view writes 2000: the times
        // differ and nothing is cleared.
        if (newTime == eventTime) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("EVENT_ID", null).putString("EVENT_IMAGE_URI", null).commit();
        }
    }

    @Override
    public void onStart() {
        // Nothing to do.
    }

    @Override
    public void onStop() {
        // Nothing to do.
    }

    @Override
    public void onResume() {
        Log.d(NecExtensionService.LOG_TAG, "Starting animation");
        // A blank or missing Uri skips showLayout, so no layout is sent.
        if (ValueUtils.isNotBlank(imageUri)) {
            Bundle layoutData = new Bundle();
            // The bundle binds the image Uri to the imageView element of the layout.
            layoutData.putInt("layout_reference", R.id.imageView);
            layoutData.putString("data_uri", imageUri);
            Bundle[] layoutDataBundle = {layoutData};
            showLayout(R.layout.sample_control_2, layoutDataBundle);

        }
    }

    @Override
    public void onPause() {
        Log.d(NecExtensionService.LOG_TAG, "Stopping animation");
    }

    /**
     * Touch event.
     */
    @Override
    public void onTouch(final ControlTouchEvent event) {
        Log.d(NecExtensionService.LOG_TAG, "onTouch() " + event.getAction());
        if (event.getAction() == 2) {
            Log.d(NecExtensionService.LOG_TAG, "Toggling animation");
        }
    }

    @Override
    public void onObjectClick(final ControlObjectClickEvent event) {
        Log.d(NecExtensionService.LOG_TAG, "onObjectClick() " + event.getClickType());
        if (mLayout != null && event.getLayoutReference() != -1) {
            mLayout.onClick(event.getLayoutReference());
        }
    }

    @Override
    public void onKey(final int action, final int keyCode, final long timeStamp) {
        Log.d(NecExtensionService.LOG_TAG, "onKey()");
        if (action == 1 && keyCode == 7) {
            Log.d(NecExtensionService.LOG_TAG, "onKey() - back button intercepted.");
        }
    }

    @Override
    public void onMenuItemSelected(final int menuItem) {
        Log.d(NecExtensionService.LOG_TAG, "onMenuItemSelected() - menu item " + menuItem);
    }
}
