/*
 * A preference screen built from R.xml.preferences. Tapping the clear preference opens a yes/no
 * dialog. Yes deletes every event of this extension through NotificationUtil, then a toast reports
 * success or failure; no closes the dialog without deleting anything.
 */
package com.zenlabex.neoface.watch.notification.extension;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.widget.Toast;

import com.zenlabex.neoface.watch.R;
import com.sonyericsson.extras.liveware.extension.util.notification.NotificationUtil;

/**
 * The extension's settings screen; its clear option deletes this extension's events in the host app.
 */
public class ExstensionPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // The preference is looked up by its key string, so that key must appear in
        // R.xml.preferences.
        Preference clear = findPreference(getText(R.string.preference_key_clear));
        clear.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                showClearDialog();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    private void showClearDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.preference_option_clear_txt)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        clearEvents();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void clearEvents() {
        int message;
        try {
            NotificationUtil.deleteAllEvents(this);
            message = R.string.clear_success;
        } catch (RuntimeException e) {
            Log.e(NecExtensionService.LOG_TAG, "Failed to clear events", e);
            message = R.string.clear_failure;
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
