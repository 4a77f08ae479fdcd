/*
 * Starts RequestService whenever any broadcast reaches this receiver, and logs rather than throws
 * if the start fails.
 */
package com.zenlabex.neoface.watch.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class StartRequestReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent serviceIntent = new Intent(context, RequestService.class);

            // From API 26 a service started from the background has to be started as a foreground
            // service, and startForegroundService does not exist on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Exception ex) {
            Log.e("StartRequestReceiver", "Can't start the request service", ex);
        }
    }

}
