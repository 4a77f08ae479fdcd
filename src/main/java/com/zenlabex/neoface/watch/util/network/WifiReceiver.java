/*
 * Listens for connectivity broadcasts and keeps the last seen Wi-Fi state in the "WI_FI"
 * preference. When Wi-Fi changes from disconnected to connected, it starts the notification check.
 */
package com.zenlabex.neoface.watch.util.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenlabex.neoface.watch.util.NotificationUtils;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

public class WifiReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		SharedPreferences prefs = PreferenceUtil.getPreferences(context, true);
		// The stored state defaults to true, so a first broadcast with Wi-Fi already connected
		// does nothing, while a disconnect is recorded and arms the next reconnect.
		if (wifi != null && prefs.getBoolean("WI_FI", true) != wifi.isConnected()) {
			prefs.edit().putBoolean("WI_FI", wifi.isConnected()).commit();
			if (wifi.isConnected()) {
				NotificationUtils.startCheckNotification(context);
			}
		}
	}

}
