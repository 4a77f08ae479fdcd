package com.zenlabex.neoface.watch.notification.extension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * This Broadcast Receiver will receive intents from Smart Connect and
 * forward them to the extension service.
 */
public class ExtensionReceiver extends BroadcastReceiver {

    /**
     * Creates a new instance.
     */
    public ExtensionReceiver() {
        super();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(NecExtensionService.LOG_TAG, "onReceive: " + intent.getAction());
        // Start service even if the extension is not enabled
        intent.setClass(context, NecExtensionService.class);
        context.startService(intent);
    }
}
