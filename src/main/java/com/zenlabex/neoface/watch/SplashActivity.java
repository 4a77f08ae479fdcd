/*
 * Shows a splash screen that saves the smaller screen dimension and sets up the camera, then, on
 * every resume, loads the server configuration into the shared preferences. Next it either goes to
 * login when no user or password is saved, or repeats the login with the saved credentials and
 * opens the main screen or, after an authorization error and a dialog, the login screen. Each move
 * is delayed so the splash shows for at least SPLASH_DURATION in total. Pausing cancels the
 * pending request and stops any delayed navigation from starting a new screen.
 */
package com.zenlabex.neoface.watch;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.zenlabex.neoface.watch.notification.NotificationHelper;
import com.zenlabex.neoface.watch.util.CameraUtil;
import com.zenlabex.neoface.watch.util.NotificationUtils;
import com.zenlabex.neoface.watch.util.network.AbstractNetworkTask;
import com.zenlabex.neoface.watch.util.network.HttpAsynkTask;
import com.zenlabex.neoface.watch.util.network.HttpUtil;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    /**
     * Minimum time in milliseconds the splash stays up before the next screen opens.
     */
    private static final int SPLASH_DURATION = 2000;
    private HttpAsynkTask httpAsynkTask;

    private boolean mIsBackButtonPressed;
    /**
     * Read by the delayed runnable and the network handlers, and set by onPause and onResume.
     */
    private volatile boolean isOnPause = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // MAX_SIZE takes the smaller side, e.g. 1080 for a 1080×1920 display.
        PreferenceUtil.getPreferences(this, true).edit().putInt("MAX_SIZE", Math.min(width, height)).commit();

        try {
            // A camera failure is only logged and shown as a toast; the splash carries on.
            CameraUtil.init(this);
        }
        catch (Exception e) {
            Log.e("NEC", e.getMessage(), e);
            NotificationUtils.createToast(this, "Can't access camera", Toast.LENGTH_LONG);
        }
    }

    /**
     * When the runnable fires, the splash always finishes, but the target opens only if back was
     * not pressed and the activity is not paused. Every call here passes false for wasError, which
     * travels as the ErrorCode extra, and a negative delay is clamped to 0.
     */
    private void startNextActivity(long delayMs, final Class<? extends Activity> activityClass, final boolean wasError) {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                if (!mIsBackButtonPressed && !isOnPause) {
                    Intent intent = new Intent(SplashActivity.this, activityClass);
                    intent.putExtra("ErrorCode", wasError);
                    startActivity(intent);
                }
            }
        }, Math.max(delayMs, 0));
    }

    @Override
    public void onBackPressed() {
        mIsBackButtonPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the current request; a runnable already posted still fires and finishes the
        // splash without starting anything.
        isOnPause = true;
        if (httpAsynkTask != null) {
            httpAsynkTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnPause = false;
        // Timing restarts on every resume, and each resume sends a new configuration request.
        final long splashStartTime = System.currentTimeMillis();
        httpAsynkTask = new HttpAsynkTask(this, new HttpAsynkTask.ResultHandler() {
            @Override
            public void processResult(JSONObject jsonObject) throws Exception {
                if (isOnPause) {
                    finish();
                }
                // An empty reply skips the saved-credential login and goes straight to the login
                // screen after a toast.
                if (jsonObject == null) {
                    NotificationUtils.createToast(SplashActivity.this, R.string.settings_empty);
                    startNextActivity(Math.max(0, SPLASH_DURATION - (System.currentTimeMillis() - splashStartTime)), LoginActivity.class, false);
                }
                else {
                    JSONArray configuration = jsonObject.optJSONArray("Configuration");

                    final SharedPreferences.Editor editor = PreferenceUtil.getPreferences(SplashActivity.this, true).edit();

                    // Passing null to putString removes the key, so an AutoLogin value survives
                    // only if the server sends it again below.
                    editor.putString("MobileClient.AutoLogin", null).commit();

                    boolean serverVersionConfigurationExists = false;

                    // Each entry's ConfigurationValue is stored under its ConfigurationName.
                    if (configuration != null && configuration.length() > 0) {
                        for (int i = 0; i < configuration.length(); i++) {
                            final JSONObject configJsonObject = configuration.getJSONObject(i);
                            final String configurationName = configJsonObject.getString("ConfigurationName");
                            if ("Global.ServerVersion".equals(configurationName))
                                serverVersionConfigurationExists = true;

                            editor.putString(configurationName, configJsonObject.getString("ConfigurationValue")).commit();
                        }
                    }
                    // Writes "2.4.0" when the server lists no Global.ServerVersion entry, so that
                    // key is set after every successful fetch.
                    if (!serverVersionConfigurationExists) {
                        editor.putString("Global.ServerVersion", "2.4.0").commit();
                    }

                    startNextActivity(splashStartTime);
                }
            }
        }, new AbstractNetworkTask.ErrorHandler() {
            // A configuration error does not stop startup; it goes on to the saved-credential
            // step.
            @Override
            public void processError(String s) {
                startNextActivity(splashStartTime);
            }
        }, HttpAsynkTask.GET).setTimeout(10000);

        httpAsynkTask.executeTask("/NEC.Identity.NeoFace.Mobile.Service/Configuration");
    }

    /**
     * The remaining delay is SPLASH_DURATION minus the time since splashStartTime: 600 ms elapsed
     * gives 1400 ms, and 2500 ms elapsed gives 0.
     */
    private void startNextActivity(final long splashStartTime) {

        final SharedPreferences sharedPreferences = PreferenceUtil.getPreferences(this, true);
        final String prevUser = sharedPreferences.getString("USER", null);
        final String prevPWD = sharedPreferences.getString("PASSWORD", null);

        if (prevPWD == null || prevUser == null) {
            startNextActivity(Math.max(0, SPLASH_DURATION - (System.currentTimeMillis() - splashStartTime)), LoginActivity.class, false);
        } else {
            // Log in again with the saved credentials
            httpAsynkTask = new HttpAsynkTask(SplashActivity.this, new HttpAsynkTask.ResultHandler() {
                @Override
                public void processResult(JSONObject result) throws Exception {
                    startNextActivity(Math.max(0, SPLASH_DURATION - (System.currentTimeMillis() - splashStartTime)), MainActivity.class, false);
                }
            }, new HttpAsynkTask.ErrorHandler(this) {
                @Override
                public void processError(String error) {

                    // Only these authorization messages lead back to login, and only after the
                    // user dismisses the dialog; any other error, such as a timeout, still opens
                    // the main screen.
                    if ("Authorization failed".equals(error) || "Unauthorized".equals(error) || error.contains("Unknown user")) {
                        NotificationUtils.createUserDeleteDialog(SplashActivity.this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startNextActivity(Math.max(0, SPLASH_DURATION - (System.currentTimeMillis() - splashStartTime)), LoginActivity.class, false);
                            }
                        });
                    }
                    else {
                        startNextActivity(Math.max(0, SPLASH_DURATION - (System.currentTimeMillis() - splashStartTime)), MainActivity.class, false);
                    }
                }
            }, HttpAsynkTask.GET).setTimeout(15000);

            // User name, password and registration id are each URL-encoded into the query string.
            httpAsynkTask.executeTask(HttpUtil.getUrl(SplashActivity.this, "/NEC.Identity.NeoFace.Mobile.Service/Login")
                    + "?name=" + URLEncoder.encode(prevUser)
                    + "&pass=" + URLEncoder.encode(prevPWD)
                    + "&token=" + URLEncoder.encode(NotificationHelper.getRegistrationId(SplashActivity.this))
                    + "&notifier=2");
        }
    }
}
