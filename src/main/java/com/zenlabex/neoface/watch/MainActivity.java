/*
 * Home screen shown after login. It enables four feature buttons from the stored user permissions
 * and loads server Configuration entries into preferences. On first creation that request is sent
 * twice: once through initServerSettings, with a loader and error dialogs, and once
 * unconditionally at the end of onCreate. First creation also cleans the image folders on a
 * background thread. An unread-alert badge is refreshed on every resume and on each alert
 * broadcast; the receiver is registered in onResume and must be unregistered in onPause. Returning
 * from settings with RESULT_OK reloads the server settings.
 */
package com.zenlabex.neoface.watch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenlabex.neoface.watch.notification.AlertsActivity;
import com.zenlabex.neoface.watch.notification.AlertsProvider;
import com.zenlabex.neoface.watch.notification.AlertsSQLHelper;
import com.zenlabex.neoface.watch.permission.CameraPermissionActivity;
import com.zenlabex.neoface.watch.permission.EnrollmentPermissionActivity;
import com.zenlabex.neoface.watch.permission.FaceSearchPermissionActivity;
import com.zenlabex.neoface.watch.permission.UserPermission;
import com.zenlabex.neoface.watch.search.options.WatchlistInitializer;
import com.zenlabex.neoface.watch.util.ControlUtils;
import com.zenlabex.neoface.watch.util.FileUtil;
import com.zenlabex.neoface.watch.util.NotificationUtils;
import com.zenlabex.neoface.watch.util.network.HttpAsynkTask;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ErrorActivity {

    private TextView alertTxt;
    private HttpAsynkTask httpAsynkTask;

    /**
     * Triggers a badge refresh on each alert broadcast. It receives them only between onResume and
     * onPause.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MainActivity","BroadcastReceiver broadcastReceiver");
            checkAlerts();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The list may be null. Each button below is enabled only when the list exists and
        // contains that button's permission.
        List<UserPermission> userPermissions = PreferenceUtil.provideUserPermissions(this);
        alertTxt = (TextView) findViewById(R.id.alertTxt);
        View faceSearchBtn = findViewById(R.id.faceSearchBtn);
        faceSearchBtn.setEnabled(userPermissions != null &&
                userPermissions.contains(UserPermission.FACE_SEARCH_PERMISSION_NAME));
        faceSearchBtn.setOnClickListener(new ActivityStartOnClickListener(this, FaceSearchPermissionActivity.class));

        View enrollmentBtn = findViewById(R.id.enrollmentBtn);
        enrollmentBtn.setEnabled(userPermissions != null &&
                userPermissions.contains(UserPermission.SUBJECT_ENROLMENT_PERMISSION_NAME));
        enrollmentBtn.setOnClickListener(new ActivityStartOnClickListener(this, EnrollmentPermissionActivity.class));

        View alertBtn = findViewById(R.id.alertBtn);
        alertBtn.setEnabled(userPermissions != null &&
                userPermissions.contains(UserPermission.VIEW_ALERTS_PERMISSION_NAME));
        alertBtn.setOnClickListener(new ActivityStartOnClickListener(this, AlertsActivity.class));

        View cameraBtn = findViewById(R.id.cameraBtn);
        cameraBtn.setEnabled(userPermissions != null &&
                userPermissions.contains(UserPermission.IP_CAMERA_PERMISSION_NAME));
        cameraBtn.setOnClickListener(new ActivityStartOnClickListener(this, CameraPermissionActivity.class));

        findViewById(R.id.settingsBtn).setOnClickListener(new ActivityStartOnClickListener(this, SettingsActivity.class, SETTINGS_CODE));

        // Server settings and folder cleanup run only on a fresh start. After recreation only the
        // saved dialog state is processed.
        if (savedInstanceState == null) {
            initServerSettings();
            initImageFolders();

        }else {
            processDialogShown(savedInstanceState);
        }

        WatchlistInitializer watchlistInitializer = new WatchlistInitializer(this);
        watchlistInitializer.initWatchlist();

        httpAsynkTask = new HttpAsynkTask(this, new HttpAsynkTask.ResultHandler() {
            @Override
            public void processResult(JSONObject resultJson) throws Exception {

                // If the activity is paused when the response arrives, it is finished, but the
                // configuration below is still stored.
                if(isOnPause){
                    finish();
                }

                JSONArray configurationArray = resultJson.optJSONArray("Configuration");
                // Append a default server version when no entry is the server version
                boolean hasServerVersion = false;
                // The |= keeps the flag true once any entry is named Global.ServerVersion. For
                // [{"ConfigurationName":"A",...}] no match is found, so a second entry with the
                // default version is appended. An empty or missing array gets nothing appended.
                for (int i = 0; configurationArray != null && i < configurationArray.length(); i++) {
                    hasServerVersion |= "Global.ServerVersion".equals(configurationArray.getJSONObject(i).optString("ConfigurationName"));
                }
                if(configurationArray != null && configurationArray.length() > 0
                        && !hasServerVersion){
                    JSONObject defaultServerVersion = new JSONObject();
                    defaultServerVersion.put("ConfigurationName","Global.ServerVersion");
                    defaultServerVersion.put("ConfigurationValue","2.4.0");
                    configurationArray.put(defaultServerVersion);
                }
                SharedPreferences.Editor editor = PreferenceUtil.getPreferences(MainActivity.this, true).edit();
                // Putting null removes MobileClient.AutoLogin. The key comes back only if the
                // server sends it in the loop below.
                editor.putString("MobileClient.AutoLogin", null).commit();

                if (configurationArray != null && configurationArray.length() > 0) {
                    for (int i = 0; i < configurationArray.length(); i++) {
                        JSONObject configurationObj = configurationArray.getJSONObject(i);
                        // Each entry is committed on its own. An entry missing ConfigurationName
                        // or ConfigurationValue makes getString throw, which stops the remaining
                        // entries from being stored.
                        editor.putString(configurationObj.getString("ConfigurationName"),
                                configurationObj.getString("ConfigurationValue")).commit();
                    }
                }
            }
        }, new HttpAsynkTask.ErrorHandler(this), HttpAsynkTask.GET).setTimeout(10000);

        // Runs on every creation, including after recreation, and uses a timeout of 10000.
        httpAsynkTask.executeTask("/NEC.Identity.NeoFace.Mobile.Service/Configuration");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ControlUtils.setFont((TextView) findViewById(R.id.toolbarTitle), "fonts/Calibri/Calibri-Bold.ttf");
    }

    private void initImageFolders() {
        // Folder work runs off the main thread, and any exception is only logged. That includes
        // the RuntimeException from creating .nomedia; when initCacheDir throws,
        // initNotificationIconDir is skipped.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    initCacheDir();
                    initNotificationIconDir();
                } catch (Exception ex) {
                    Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
                }
                return null;
            }
        };
        task.execute();
    }


    /**
     * Shows the loader, and every result and error path below hides it again.
     */
    private void initServerSettings() {
        final View loader = findViewById(R.id.loaderHolder);
        loader.setVisibility(View.VISIBLE);

        new HttpAsynkTask(this, new HttpAsynkTask.ResultHandler() {
            @Override
            public void processResult(JSONObject resultJson) throws Exception {
                // A null result shows the settings_empty toast instead of storing anything.
                if (resultJson == null) {
                    NotificationUtils.createToast(MainActivity.this, R.string.settings_empty);
                    loader.setVisibility(View.GONE);
                }
                else {
                    JSONArray configurationArray = resultJson.optJSONArray("Configuration");
                    // Unlike the handler in onCreate, this one clears MobileClient.AutoLogin only
                    // when a non-empty array arrives.
                    if (configurationArray != null && configurationArray.length() > 0) {
                        PreferenceUtil.getPreferences(MainActivity.this, true).edit().
                                putString("MobileClient.AutoLogin", null).commit();
                        for (int i = 0; i < configurationArray.length(); i++) {
                            JSONObject configurationObj = configurationArray.getJSONObject(i);
                            PreferenceUtil.getPreferences(MainActivity.this, true).edit().putString(configurationObj.getString("ConfigurationName"),
                                    configurationObj.getString("ConfigurationValue")).commit();
                        }
                    }
                    loader.setVisibility(View.GONE);
                }
            }
        }, new HttpAsynkTask.ErrorHandler(this) {

            @Override
            public void processError(String errorMessage) {
                loader.setVisibility(View.GONE);
                // The authorization failure opens the user-delete dialog. Every other error opens
                // the general error dialog.
                if ("Authorization failed".equals(errorMessage)) {
                    NotificationUtils.createUserDeleteDialog(MainActivity.this);
                }
                else {
                    MainActivity.this.showErrorDialog();
                }
            }
        }, HttpAsynkTask.GET).setTimeout(10000).
                executeTask("/NEC.Identity.NeoFace.Mobile.Service/Configuration");
    }

    @Override
    protected void doCreateConnectionProblemDialog() {
        try {
            NotificationUtils.createConnectionProblemDialog(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startSettingsActivity();
                    isDialogShown = false;
                }
            }, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    isDialogShown = false;
                }
            }).show();
        }
        catch (Exception e) {
            Log.e("MainActivity", e.getMessage());
        }
    }

    /**
     * Counts every row in the alerts provider on a background thread, then updates the badge from
     * the unread count on the main thread.
     */
    private void checkAlerts(){
        Log.d("NOTIFICATION", "Notification received in main screen");

            new AsyncTask<Void, Void, Integer>(){

                @Override
                protected Integer doInBackground(Void... voids) {
                    Log.d("MainActivity", "doInBackground");
                    Cursor c = getContentResolver().query(AlertsProvider.ALERTS.CONTENT_URI,
                            new String[]{"_id"}, null, null, null);
                    int alertCount = c.getCount();
                    c.close();

                    return alertCount;
                }

                @Override
                protected void onPostExecute(Integer count) {
                    Log.d("MainActivity", "onPostExecute");
                    // When more than 99 alert rows exist, deleteMatchFromID runs before the unread
                    // count is read.
                    if (count > 99) {
                        AlertsSQLHelper alertsSQLHelper = new AlertsSQLHelper(MainActivity.this);
                        alertsSQLHelper.deleteMatchFromID();
                    }

                    AlertsSQLHelper.getUnreadAlertsCount(MainActivity.this, new AlertsSQLHelper.UnreadAlertsCountHandler() {
                        @Override
                        public void processCount(int count) {
                            Log.d("NOTIFICATION", "Use count: " + count);

                            if(count > 0) {
                                alertTxt.setVisibility(View.VISIBLE);
                                // The badge caps at "99": for example, 150 unread shows "99", 5
                                // shows "5", and 0 hides the badge.
                                alertTxt.setText(count > 99 ? "99" : String.valueOf(count));
                            } else{
                                alertTxt.setVisibility(View.GONE);
                            }

                        }
                    });
                }
            }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK together with SETTINGS_CODE reloads server settings. Every other result
        // is handed to the parent class.
        switch (resultCode) {
            case RESULT_OK: {
                if (requestCode == SETTINGS_CODE) {
                    initServerSettings();
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            }
            default : super.onActivityResult(requestCode, resultCode, data); break;
        }
    }


    /**
     * Uses external storage when it is mounted, else the app cache, with a neo_face subfolder. A
     * new folder is only created. An existing one has every file whose name starts with "tmp"
     * deleted. In both cases a .nomedia file is then ensured, and an IOException while creating it
     * is rethrown unchecked.
     */
    private void initCacheDir(){
        File rootDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            rootDir = Environment.getExternalStorageDirectory();
        } else {
            rootDir = getCacheDir();
        }
        File neoFaceDir = new File(rootDir, getString(R.string.neo_face));


        if (!neoFaceDir.exists()) {
            neoFaceDir.mkdirs();
            Log.d(getClass().getSimpleName(), "Make cache dir");
        } else {
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return !name.equals(".nomedia") && name.startsWith("tmp");

                }
            };
            File[] files = neoFaceDir.listFiles(filter);
            if (files != null) {
                for (File file: files) {
                    FileUtil.deleteFile(Uri.fromFile(file), this);
                }
            }
        }
        File nomediaFile = new File(neoFaceDir, ".nomedia");
        if (!nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Works only when the folder already exists and it never creates the folder. Once it holds at
     * least 99 files, the oldest are deleted down to 99. For example, 120 files lose the 21
     * oldest, and exactly 99 lose none.
     */
    private void initNotificationIconDir(){
        String dirName = getString(R.string.nec_notification_extension);
        File rootDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            rootDir = Environment.getExternalStorageDirectory();
        } else {
            rootDir = getCacheDir();
        }
        File necNotificationDir = new File(rootDir, dirName);

        if (necNotificationDir.exists()) {
            int maxIconFiles = 99;
            File[] files = necNotificationDir.listFiles();
            if (files != null && files.length >= maxIconFiles) {
                Arrays.sort(files, new Comparator<File>(){
                    public int compare(File f1, File f2)
                    {
                        // Sorts ascending by modification time, so the oldest files come first and
                        // the deletion loop removes them. Comparing the longs directly avoids the
                        // overflow of subtracting them into an int.
                        return f1.lastModified() < f2.lastModified() ? -1 : f1.lastModified() > f2.lastModified() ? 1 : 0;
                    }
                });
                for (int i = 0; i < files.length - maxIconFiles; i++) {
                    files[i].delete();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preferences = PreferenceUtil.getPreferences(this, true);
        // Notification checking starts only when ENABLE_NOTIFICATION is set; the default is false.
        if (preferences.getBoolean("ENABLE_NOTIFICATION", false)){
            NotificationUtils.startCheckNotification(this);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.isd.neoface.AlertNotify");
        // Priority 500 places this receiver ahead of default-priority (0) receivers when the
        // broadcast is delivered in order.
        filter.setPriority(500);
        registerReceiver(broadcastReceiver,filter);

        // Refreshes the badge right away, since broadcasts sent while paused never reach the
        // unregistered receiver.
        checkAlerts();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(broadcastReceiver);
    }
}
