/*
 * Handles sign-in. It checks that a server host is set and that the name and password are filled
 * in, then sends a login GET request. On success it stores the token, credentials and permission
 * list and opens the main screen. onLoginStart and onLoginEnd wrap each request: they switch the
 * spinner, the buttons and the isOnLogin flag together. onSaveInstanceState saves that flag and
 * cancels the running request, so onCreate of the recreated activity can send the login again. A
 * separate server-time request runs alongside each login attempt.
 */
package com.zenlabex.neoface.watch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.zenlabex.neoface.watch.notification.NotificationHelper;
import com.zenlabex.neoface.watch.util.ControlUtils;
import com.zenlabex.neoface.watch.util.NotificationUtils;
import com.zenlabex.neoface.watch.util.ValueUtils;
import com.zenlabex.neoface.watch.util.network.HttpAsynkTask;
import com.zenlabex.neoface.watch.util.network.HttpUtil;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ErrorActivity {

    private TextView loginTxt;
    private TextView passwordTxt;
    private View loginBtn;
    private View settingsBtn;

    private View loader;
    private RotateAnimation rotateAnimation;

    /**
     * True from onLoginStart until onLoginEnd. It is saved as ON_LOGIN so a request cut off by
     * recreation can be sent again.
     */
    private boolean isOnLogin;

    /**
     * Holds the most recent login request so onSaveInstanceState can cancel it while it is still
     * running.
     */
    private HttpAsynkTask httpAsynkTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loginTxt = (TextView) findViewById(R.id.loginTxt);
        passwordTxt = (TextView) findViewById(R.id.passwordTxt);

        // Prefills the name field with the USER value that a successful login writes further down.
        // A failed login clears only the token and password, so the name survives.
        String user = PreferenceUtil.getPreferences(this, true).getString("USER", null);
        if (user != null) {
            loginTxt.setText(user);
        }

        settingsBtn = findViewById(R.id.settingsBtn);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSettingsActivity();
            }
        });

        loader = findViewById(R.id.loaderHolder);
        // Spins the loader two full turns (720 degrees) around its own centre every 1200 units of
        // duration. It repeats without end until onLoginEnd cancels it.
        rotateAnimation = new RotateAnimation(0.0f, 720.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(1200);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);

        loginBtn = findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        passwordTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    loginBtn.performClick();
                }
                // Returning false leaves the keyboard's default handling of the action in place,
                // even after the click has been forwarded.
                return false;
            }
        });

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.logoImg).setVisibility(View.GONE);
        }

        // When the saved state shows a login was in flight, clicking the button again sends a new
        // request, because onSaveInstanceState cancelled the old one.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("ON_LOGIN")) {
                loginBtn.performClick();
            }

            processDialogShown(savedInstanceState);
        }

        SharedPreferences sharedPreferences = PreferenceUtil.getPreferences(this, true);
        // With no PROXY_HOST stored, the error dialog opens as soon as the screen is created.
        if (sharedPreferences.getString("PROXY_HOST", null) == null){
            showErrorDialog();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ControlUtils.setFont((TextView) findViewById(R.id.toolbarTitle), "fonts/Calibri/Calibri-Bold.ttf");
    }

    @Override
    protected void startSettingsActivity() {
        Intent intent = new Intent(LoginActivity.this, SettingsActivity.class);
        // Flags the settings screen with ON_LOGIN = true; its result comes back under
        // SETTINGS_CODE.
        intent.putExtra("ON_LOGIN", true);
        startActivityForResult(intent, SETTINGS_CODE);
    }

    private void onLoginStart() {
        loader.startAnimation(rotateAnimation);
        loginBtn.setVisibility(View.INVISIBLE);
        loginBtn.setEnabled(false);
        settingsBtn.setEnabled(false);
        isOnLogin = true;
    }

    private void onLoginEnd() {
        rotateAnimation.cancel();
        loginBtn.setVisibility(View.VISIBLE);
        loginBtn.setEnabled(true);
        settingsBtn.setEnabled(true);
        isOnLogin = false;
    }

    /**
     * Returns true and shows messageResId as a toast when the value is blank. The caller chains
     * these checks with &&, so only the first blank field's message is shown.
     */
    private boolean isEmpty(String value, int messageResId) {
        boolean isEmptyValue = false;
        if (ValueUtils.isBlank(value)) {
            NotificationUtils.createToast(this, messageResId);
            isEmptyValue = true;
        }
        return isEmptyValue;
    }

    /**
     * Fire-and-forget GET whose handler stores ServerTime as LAST_CAPTURED_TIME. Nothing orders it
     * against the login request started right after it.
     */
    private void updateLastCapturedTime(){
        new HttpAsynkTask(this, new HttpAsynkTask.ResultHandler() {
            @Override
            public void processResult(JSONObject resultJson) throws Exception {
                PreferenceUtil.getPreferences(LoginActivity.this, true).edit().
                        putLong("LAST_CAPTURED_TIME", resultJson.getLong("ServerTime")).commit();
            }
        }, new HttpAsynkTask.ErrorHandler(this), HttpAsynkTask.GET).executeTask("/NEC.Identity.NeoFace.Mobile.Service/ServerTime");
    }

    private void login() {
        final String user = loginTxt.getText().toString();
        final String password = passwordTxt.getText().toString();
        SharedPreferences preferences = PreferenceUtil.getPreferences(this, true);
        // With no URL stored, the default ":8000" splits to ["", "8000"], so tokens[0] is empty
        // and the connection-problem dialog is shown. An empty stored URL ends the same way.
        final String hostPort = preferences.getString("URL", ":8000");
        String[] tokens = hostPort.split(":");
        final boolean isHostMissing = tokens[0] == null || tokens[0].equals("");

        if (isHostMissing) {
            NotificationUtils.createConnectionProblemDialog(this);
        }
        else if (!isEmpty(user, R.string.login_empty) && !isEmpty(password, R.string.password_empty) &&
            !isEmpty(hostPort, R.string.server_not_set)) {
                // One editor is shared by the permission parsing and the success handler. The
                // permissions entry is therefore written only by the commit that also stores the
                // token.
                final SharedPreferences.Editor editor = preferences.edit();
                onLoginStart();
                // A server-time request is started on every login attempt.
                updateLastCapturedTime();

                httpAsynkTask = new HttpAsynkTask(this, new HttpAsynkTask.ResultHandler() {
                    public final static String PERMISSIONS_OBJECT = "Permissions";

                    @Override
                    public void processResult(JSONObject resultJson) throws Exception {
                        // Must run before the commit below, or the permissions put would stay
                        // unsaved in the editor.
                        processUserPermissions(resultJson);
                        editor.
                                putString("Token", resultJson.getString("Token")).
                                putString("USER", user).
                                putString("PASSWORD", password)
                                .commit();

                        // Resets the UI state before startMainActivity finishes this screen.
                        onLoginEnd();
                        startMainActivity();
                    }

                    // Stores the Permissions array as JSON text under "permissions", only when the
                    // key is present and holds an array. Otherwise any earlier stored value is
                    // left as it is.
                    private void processUserPermissions(JSONObject resultJson) throws JSONException {
                        if (resultJson.has(PERMISSIONS_OBJECT)) {
                            if (resultJson.get(PERMISSIONS_OBJECT) instanceof JSONArray) {
                                JSONArray jsonPermissions = (JSONArray) resultJson.get(PERMISSIONS_OBJECT);
                                if (jsonPermissions != null) {
                                    editor.putString("permissions", jsonPermissions.toString());
                                }
                            }
                        }
                    }
                }, new HttpAsynkTask.ErrorHandler(this) {

                    @Override
                    public void processError(String errorMessage) {
                        // Every failure clears the stored token and password but keeps USER.
                        editor.putString("Token", null).putString("PASSWORD", null).commit();
                        onLoginEnd();
                        // Maps the two server authorization messages to the localized login_failed
                        // text. Any other message reaches the base handler unchanged.
                        if ("Authorization failed".equals(errorMessage) || "Unauthorized".equals(errorMessage)) {
                            super.processError(LoginActivity.this.getString(R.string.login_failed));
                        }
                        else {
                            super.processError(errorMessage);
                        }
                    }
                }, HttpAsynkTask.GET).setTimeout(15000);
                // Builds the query from name, pass, the notification registration id as token, and
                // notifier=2. Each value is encoded with the single-argument URLEncoder.encode,
                // which uses the platform default charset.
                httpAsynkTask.executeTask(HttpUtil.getUrl(LoginActivity.this, "/NEC.Identity.NeoFace.Mobile.Service/Login") + "?name=" + URLEncoder.encode(user) +
                        "&pass=" + URLEncoder.encode(password) + "&token=" + URLEncoder.encode(NotificationHelper.getRegistrationId(this)) + "&notifier=2");
            }
    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the login screen, so Back from the main screen does not return here.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ON_LOGIN", isOnLogin);
        // Cancels an unfinished login before the activity may be destroyed. onCreate of the new
        // instance uses the saved ON_LOGIN to start it again.
        if (httpAsynkTask != null && AsyncTask.Status.RUNNING == httpAsynkTask.getStatus()) {
            httpAsynkTask.cancel(true);
        }
    }
}
