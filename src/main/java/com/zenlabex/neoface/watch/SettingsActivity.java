/*
 * Lets the user view and change the server host and port, proxy host and port and the notification
 * switch, all loaded from and saved to the shared preferences. Apply validates the typed address,
 * saves every field, clears stored alerts if the address changed, restarts notification checking
 * and then asks the server for its push flag and current time before closing. Logout sends a
 * server request and runs the local logout without waiting for a reply. Test Connection pings the
 * typed address without saving it, and Send Log dumps the device log to a file and offers it
 * through a share chooser.
 */
package com.zenlabex.neoface.watch;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlabex.neoface.watch.notification.AlertsSQLHelper;
import com.zenlabex.neoface.watch.notification.NotificationHelper;
import com.zenlabex.neoface.watch.permission.UserPermission;
import com.zenlabex.neoface.watch.util.ControlUtils;
import com.zenlabex.neoface.watch.util.NotificationUtils;
import com.zenlabex.neoface.watch.util.ValueUtils;
import com.zenlabex.neoface.watch.util.network.HttpAsynkTask;
import com.zenlabex.neoface.watch.util.network.HttpUtil;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Reports RESULT_OK to the caller after Apply and after the system back key, and RESULT_CANCELED
 * only from the on-screen back button.
 */
public class SettingsActivity extends FontActivity{

    private EditText hostTxt;
    private EditText portTxt;

    private EditText proxyHostTxt;
    private EditText proxyPortTxt;

    String HOST_PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
    private Pattern hostPattern = Pattern.compile(HOST_PATTERN);


    /**
     * Accepts 1 to 65535 with no leading zero: 8000 matches through the first branch and 65535
     * through the last, while 0, 080 and 65536 all fail.
     */
    String PORT_PATTERN = "^([1-9][0-9]{0,3}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5])$";
    private Pattern portPattern = Pattern.compile(PORT_PATTERN);

    private CheckBox enableNotificationCheckbox;

    /**
     * Holds only the task started by Apply or Logout; the connection test and the server-time
     * request are not kept here.
     */
    private HttpAsynkTask httpAsynkTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Comes from the launching intent, defaulting to false; it decides whether the logout
        // button can appear.
        boolean fromLogin = getIntent().getBooleanExtra("ON_LOGIN", false);
        final SharedPreferences sharedPreferences = PreferenceUtil.getPreferences(this, true);

        hostTxt = (EditText)findViewById(R.id.hostTxt);
        portTxt = (EditText)findViewById(R.id.portTxt);

        proxyHostTxt = (EditText)findViewById(R.id.proxyHostTxt);
        proxyPortTxt = (EditText)findViewById(R.id.proxyPortTxt);

        enableNotificationCheckbox = (CheckBox) findViewById(R.id.enabledCheckBox);

        final View logoutBtn = findViewById(R.id.logoutBtn);

        proxyHostTxt.setText(sharedPreferences.getString("PROXY_HOST", null));
        proxyPortTxt.setText(sharedPreferences.getString("PROXY_PORT", null));
        enableNotificationCheckbox.setChecked(sharedPreferences.getBoolean("ENABLE_NOTIFICATION", true));

        // The address is stored as host[:port]; the default ":8000" splits into "" and "8000",
        // leaving the host empty with port 8000 filled in, while "host:" splits into one token,
        // hence the length check.
        final String hostPort = sharedPreferences.getString("URL", ":8000");
        String[] tokens = hostPort.split(":");
        hostTxt.setText(tokens[0]);
        if (tokens.length > 1) {
            portTxt.setText(tokens[1]);
        }

        // An empty stored host is treated like a call from the login screen, so the logout button
        // stays hidden.
        if (tokens[0].trim().length() == 0) {
            fromLogin = true; //set ip port editable, empty IP
        }

        hostTxt.setEnabled(fromLogin);
        portTxt.setEnabled(fromLogin);

        // A stored non-empty session token locks the server address
        final String token = sharedPreferences.getString("Token", null);
        // Every branch below sets the enabled state of both address fields, so the result depends
        // only on the stored token; a locking token also clears fromLogin so the logout button can
        // still appear.
        if (token != null) {
            if (!token.equals("00000000-0000-0000-0000-000000000000")) {
                hostTxt.setEnabled(false);
                portTxt.setEnabled(false);
                fromLogin = false;
            }
            else {
                hostTxt.setEnabled(true);
                portTxt.setEnabled(true);
            }
        }
        else {
            hostTxt.setEnabled(true);
            portTxt.setEnabled(true);
        }

        final String prevPWD = sharedPreferences.getString("PASSWORD", null);

        List<UserPermission> userPermissions = PreferenceUtil.provideUserPermissions(this);

        // A null permission list does not hide the button; only a list that lacks the logout
        // permission does.
        if (fromLogin ||
                prevPWD == null ||
                (userPermissions != null && !userPermissions.contains(UserPermission.LOGOUT_PERMISSION_NAME))) {
            logoutBtn.setVisibility(View.GONE);
        }
        findViewById(R.id.applyBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The address is built before validation, but isUrlValid reads the fields on its
                // own and shows any error dialog itself.
                final String host = createUrl();
                if (isUrlValid()) {

                    // commit writes before returning, so anything started below that reads these
                    // preferences sees the new address.
                    sharedPreferences
                            .edit()
                            .putString("URL", host)
                            .putBoolean("ENABLE_NOTIFICATION", enableNotificationCheckbox.isChecked())
                            .putString("PROXY_HOST", proxyHostTxt.getText().toString())
                            .putString("PROXY_PORT", proxyPortTxt.getText().toString())
                            .commit();

                    if (!host.equals(hostPort)) {
                        AlertsSQLHelper db = new AlertsSQLHelper(SettingsActivity.this);
                        db.deleteAll();
                    }

                    NotificationUtils.startCheckNotification(SettingsActivity.this);
                    updateLastCapturedTime();

                    // The reply's IsPushEnabled string is saved on success and "0" on any error;
                    // the screen finishes right after starting the request, so these handlers run
                    // once it has closed.
                    httpAsynkTask = new HttpAsynkTask(SettingsActivity.this, new HttpAsynkTask.ResultHandler() {
                        @Override
                        public void processResult(JSONObject jsonObject) throws Exception {
                            sharedPreferences.edit().putString("IsPushEnabled", jsonObject.getString("IsPushEnabled")).commit();
                        }
                    }, new HttpAsynkTask.ErrorHandler(SettingsActivity.this) {
                        @Override
                        public void processError(String error) {

                            sharedPreferences.edit().putString("IsPushEnabled", "0").commit();
                        }
                    }, HttpAsynkTask.GET).setTimeout(15000);

                    httpAsynkTask.executeTask(HttpUtil.getUrl(
                            SettingsActivity.this, "/NEC.Identity.NeoFace.Mobile.Service/NotificationEnabled"));

                    // Reached only when validation passes; otherwise the screen stays open showing
                    // the error dialog.
                    setResult(RESULT_OK);

                    finish();
                }
            }
        });

        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the result and any error are ignored, and performLogout runs at once
                // instead of waiting for the request.
                httpAsynkTask = new HttpAsynkTask(SettingsActivity.this, new HttpAsynkTask.ResultHandler() {
                    @Override
                    public void processResult(JSONObject jsonObject) throws Exception {
                        //Do nothing on success
                    }
                }, new HttpAsynkTask.ErrorHandler(SettingsActivity.this) {
                    @Override
                    public void processError(String error) {
                        //Do nothing on error
                    }
                }, HttpAsynkTask.GET).setTimeout(15000);

                // The single-argument URLEncoder.encode uses the platform default charset.
                httpAsynkTask.executeTask(HttpUtil.getUrl(SettingsActivity.this, "/NEC.Identity.NeoFace.Mobile.Service/Logout")
                        + "?token=" + URLEncoder.encode(NotificationHelper.getRegistrationId(SettingsActivity.this))
                        + "&notifier=2");

                NotificationUtils.performLogout(SettingsActivity.this);
                    finish();
            }
        });

        findViewById(R.id.testConnectionBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final String host = createUrl();
                if (isUrlValid()) {
                    // Uses plain http and the typed address, not the saved one, so a server can be
                    // tested before Apply.
                    String urlToPing = HttpUtil.getUrl("http", host, "/NEC.Identity.NeoFace.Mobile.Service/ServerTime");

                    // The spinner cannot be cancelled and is dismissed by both the success and the
                    // error handler.
                    final ProgressDialog progressDialog = new ProgressDialog(SettingsActivity.this);
                    progressDialog.setMessage(getString(R.string.test_connection));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setProgress(0);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    new HttpAsynkTask(SettingsActivity.this, new HttpAsynkTask.ResultHandler() {
                        @Override
                        public void processResult(JSONObject jsonObject) throws Exception {
                            NotificationUtils.createToast(SettingsActivity.this, R.string.ping_passed, Toast.LENGTH_SHORT);
                            progressDialog.dismiss();
                        }
                    }, new HttpAsynkTask.ErrorHandler(SettingsActivity.this) {
                        @Override
                        public void processError(String error) {
                            if ("Authorization failed".equals(error)) {
                                //Authorization failed - this means connection with server established.
                                NotificationUtils.createToast(SettingsActivity.this, R.string.ping_passed, Toast.LENGTH_SHORT);
                            } else {
                                NotificationUtils.createConnectionProblemDialog(SettingsActivity.this);
                            }
                            progressDialog.dismiss();
                        }
                    }, HttpAsynkTask.GET).setTimeout(10 * 1000).executeTask(urlToPing);
                }
            }
        });

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.sendLogBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File rootDir;
                // External storage is used when mounted, otherwise the app cache directory; the
                // file sits in a folder named by a string resource.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    rootDir = Environment.getExternalStorageDirectory();
                }
                else {
                    rootDir = getCacheDir();
                }
                final File file = new File(
                        new File(rootDir, getString(R.string.nec_tmp_images)), "Log.txt");


                // Deletes any old log, runs logcat with -d so it dumps and exits and -f so it
                // writes to the file, and reads its output until the stream ends before destroying
                // the process. An IOException is only printed, and the share chooser opens
                // regardless.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
                            if (file.exists()) {
                                file.delete();
                            }
                            Process process = Runtime.getRuntime().exec("logcat -d -v time -f " + file.getAbsolutePath());
                            try (BufferedReader bufferedReader = new BufferedReader(
                                    new InputStreamReader(process.getInputStream()))) {

                                StringBuilder log = new StringBuilder();
                                String line;
                                while ((line = bufferedReader.readLine()) != null) {
                                    log.append(line + "\n");
                                }
                            } finally {
                                process.destroy();
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Shares the file by a file Uri as plain text through a chooser titled
                        // "Send log".
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        shareIntent.setType("text/plain");
                        startActivity(Intent.createChooser(shareIntent, "Send log"));
                    }
                }.execute();
            }
        });
    }

    /**
     * Stores the server's ServerTime as LAST_CAPTURED_TIME; errors go to the default ErrorHandler.
     */
    private void updateLastCapturedTime() {
        new HttpAsynkTask(this, new HttpAsynkTask.ResultHandler() {
            @Override
            public void processResult(JSONObject jsonObject) throws Exception {
                PreferenceUtil.getPreferences(SettingsActivity.this, true)
                        .edit()
                        .putLong("LAST_CAPTURED_TIME", jsonObject.getLong("ServerTime"))
                        .commit();
            }
        }, new HttpAsynkTask.ErrorHandler(this), HttpAsynkTask.GET).executeTask("/NEC.Identity.NeoFace.Mobile.Service/ServerTime");
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK without saving anything, unlike the on-screen back button.
        setResult(RESULT_OK);
        finish();
    }

    private String createUrl() {
        final String host = hostTxt.getText().toString();
        final String port = portTxt.getText().toString();

        return  host + (ValueUtils.isNotBlank(port)?":"+port:"");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sets the heading font after the layout has been inflated in onCreate.
        ControlUtils.setFont((TextView) findViewById(R.id.settingsTxt), "fonts/Exo/Exo-SemiBold.ttf");
    }


    /**
     * The host only has to be non-blank; the port must match portPattern. A single dialog reports
     * the combined failure first, e.g. a blank host with port 70000 shows incorrect_ip_port.
     */
    private boolean isUrlValid() {
        boolean result = false;
        final String host = hostTxt.getText().toString();
        final String port = portTxt.getText().toString();
        boolean isHostCorrect = ValueUtils.isNotBlank(host);
        boolean isPortCorrect;

        // The pattern admits only digits, so parseInt cannot throw, and an empty port fails the
        // match before any parse because && short-circuits.
        if (this.portPattern.matcher(port).matches()
                && Integer.parseInt(port) >= 1 && Integer.parseInt(port) <= 65535) {
            isPortCorrect = true;
        } else {
            isPortCorrect = false;
        }

        if (!isHostCorrect && !isPortCorrect) {
            NotificationUtils.createErrorDialog(this, R.string.incorrect_ip_port);
        } else if (!isHostCorrect) {
            NotificationUtils.createErrorDialog(this, R.string.incorrect_ip);
        } else if (!isPortCorrect) {
            NotificationUtils.createErrorDialog(this, R.string.incorrect_port);
        } else {
            result = true;
        }

        return result;
    }
}
