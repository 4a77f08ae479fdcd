/*
 * Lists stored alerts, newest first, through a CursorLoader on the alerts content provider, and
 * shows a loading view until the first cursor arrives. Creating the loader deletes alerts older
 * than the configured maximum age and filters the query on the same cutoff. While the screen is
 * resumed, a receiver for new-alert broadcasts trims the table when it grows large, reloads the
 * list and stops the broadcast from reaching other receivers. A menu offers read-all and a
 * permission-gated delete-all.
 */
package com.zenlabex.neoface.watch.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlabex.neoface.watch.MainActivity;
import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.permission.UserPermission;
import com.zenlabex.neoface.watch.util.ControlUtils;
import com.zenlabex.neoface.watch.util.NotificationUtils;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import java.util.List;

public class AlertsActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The only loader id. Every loader callback throws for any other id.
     */
    private static final int ALERTS_INFO = 32;
    private View emptyView;
    private View loaderView;
    private ListView listView;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the _id column is fetched, because the row count is all that is needed.
            Cursor alertsCursor = getContentResolver().
                    query(AlertsProvider.ALERTS.CONTENT_URI, new String[]{"_id"}, null, null, null);
            // When there are 100 or more rows, deleteMatchFromID runs before the list is reloaded.
            if (alertsCursor.getCount() > 99) {
                new AlertsSQLHelper(AlertsActivity.this).deleteMatchFromID();
            }
            alertsCursor.close();
            // initLoader reuses an existing loader with this id and does not run onCreateLoader
            // again. New rows reach the list only if that loader reloads on its own.
            getSupportLoaderManager().initLoader(ALERTS_INFO, null, AlertsActivity.this);
            // abortBroadcast stops an ordered broadcast from going on to lower-priority receivers.
            // The priority of 500 is set when the receiver is registered in onResume.
            abortBroadcast();
        }
    };

    private View menuContainer;
    private boolean deleteAlertsEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        List<UserPermission> permissions = PreferenceUtil.provideUserPermissions(this);
        // A null permission list counts as having no delete permission.
        deleteAlertsEnabled = permissions != null && permissions.contains(UserPermission.DELETE_ALERTS_PERMISSION_NAME);

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back opens MainActivity explicitly and does not just pop this screen.
                Intent intent = new Intent(AlertsActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        listView = (ListView) findViewById(R.id.listView);
        emptyView = findViewById(android.R.id.empty);
        loaderView = findViewById(R.id.loadHolder);
        // The adapter starts with no cursor. The list stays hidden and the loading view stays
        // visible until onLoadFinished swaps them.
        listView.setAdapter(new AlertsAdapter(this, null, deleteAlertsEnabled));
        listView.setVisibility(View.GONE);
        listView.setEmptyView(emptyView);
        loaderView.setVisibility(View.VISIBLE);

        initMenu();
    }

    private void initMenu() {
        menuContainer = findViewById(R.id.menuContainer);
        findViewById(R.id.menuBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press of the menu button switches the menu between hidden and visible.
                menuContainer.setVisibility(View.GONE == menuContainer.getVisibility() ? View.VISIBLE : View.GONE);
            }
        });
        findViewById(R.id.readAllBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks every alert as read. Any change to the list depends on the loader picking
                // up the new data.
                new AlertsSQLHelper(AlertsActivity.this).readAll();
                hideMenu();
            }
        });
        View deleteAllBtn = findViewById(R.id.deleteAllBtn);
        deleteAllBtn.setVisibility(deleteAlertsEnabled ? View.VISIBLE : View.GONE);
        deleteAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertsSQLHelper(AlertsActivity.this).deleteAll();
                hideMenu();
            }
        });
        menuContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuContainer.setVisibility(View.GONE);
            }
        });
    }

    private void hideMenu() {
        // Hides the menu 1000 ms later and ignores any exception raised while doing so.
        menuContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    menuContainer.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }
        }, 1000L);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ControlUtils.setFont((TextView) findViewById(R.id.matchesFoundTxt), "fonts/Exo/Exo-Regular.ttf");
        ControlUtils.setFont((TextView) findViewById(R.id.doneBtn), "fonts/Exo/Exo-Bold.ttf");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        long currentTime = System.currentTimeMillis();
        SharedPreferences preferences = PreferenceUtil.getPreferences(this, true);
        // The maximum age is stored as a string of seconds, and parseLong throws if it is not
        // numeric. The default is the current time in seconds, which pushes the cutoff to the
        // first second of the epoch. For example, a current time of 5,000,750 ms gives a default
        // of 5000 s and a cutoff of 750 ms, so every alert is kept.
        long maxNotificationAge = Long.parseLong(preferences.getString("MobileClient.DeviceNotificationMaxAge",
                String.valueOf(currentTime / DateUtils.SECOND_IN_MILLIS)));
        String selection = "time >= ?";
        long timePoint = currentTime - maxNotificationAge * DateUtils.SECOND_IN_MILLIS;
        String[] selectionArgs = new String[]{String.valueOf(timePoint)};
        AlertsSQLHelper helper = new AlertsSQLHelper(this);
        // Old rows are deleted before the query is built, and the selection then keeps only rows
        // whose time is at or after the same cutoff.
        helper.deleteMatch(timePoint);
        Loader<Cursor> loader = null;
        switch (id) {
            case ALERTS_INFO:
                loader = new CursorLoader(this, AlertsProvider.ALERTS.CONTENT_URI,
                        AlertsProvider.ALERTS.ALL_COLUMNS,
                        selection,
                        selectionArgs,
                        "time DESC");
                break;
            default:
                throw new RuntimeException("Undefined id: " + id);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case ALERTS_INFO:
                ((CursorAdapter) listView.getAdapter()).changeCursor(data);
                ((CursorAdapter) listView.getAdapter()).notifyDataSetChanged();
                listView.setVisibility(View.VISIBLE);
                loaderView.setVisibility(View.GONE);
                break;
            default:
                throw new RuntimeException("Undefined id: " + loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case ALERTS_INFO:
                ((CursorAdapter) listView.getAdapter()).changeCursor(null);
                break;
            default:
                throw new RuntimeException("Undefined id: " + loader.getId());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so new-alert broadcasts are
        // handled only while the screen is in the foreground.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.isd.neoface.notification.NEW_ALERT");
        intentFilter.setPriority(500);
        registerReceiver(broadcastReceiver, intentFilter);
        getSupportLoaderManager().initLoader(ALERTS_INFO, null, this);
        // Opening the list cancels the pending alert notification.
        NotificationUtils.getInstance(this).cancelNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

}
