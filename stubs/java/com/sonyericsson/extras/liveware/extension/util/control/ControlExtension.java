// Stand-in of the watch-extension SDK: a control, a screen the extension runs on the watch through
// the host app. ExtensionService calls the lifecycle and event methods as the host's intents come.
package com.sonyericsson.extras.liveware.extension.util.control;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sonyericsson.extras.liveware.aef.control.Control;

public abstract class ControlExtension {

    protected final Context mContext;
    protected final String mHostAppPackageName;

    public ControlExtension(final Context context, final String hostAppPackageName) {
        mContext = context;
        mHostAppPackageName = hostAppPackageName;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onTouch(final ControlTouchEvent event) {
    }

    public void onObjectClick(final ControlObjectClickEvent event) {
    }

    public void onKey(final int action, final int keyCode, final long timeStamp) {
    }

    public void onMenuItemSelected(final int menuItem) {
    }

    public void onDoAction(final int requestCode, final Bundle bundle) {
    }

    /**
     * Shows a layout of this extension on the watch: the host app inflates it and fills each view
     * named by a bundle's LAYOUT_REFERENCE with the image at its DATA_URI.
     */
    protected void showLayout(final int layoutId, final Bundle[] layoutData) {
        Intent intent = new Intent(Control.Intents.CONTROL_PROCESS_LAYOUT);
        intent.putExtra(Control.Intents.EXTRA_LAYOUT, layoutId);
        intent.putExtra(Control.Intents.EXTRA_LAYOUT_DATA, layoutData);
        intent.putExtra(Control.Intents.EXTRA_EXTENSION_PACKAGE_NAME, mContext.getPackageName());
        intent.setPackage(mHostAppPackageName);
        mContext.sendBroadcast(intent);
    }
}
