/*
 * Requests storage and camera permissions at first launch and then continues to the splash screen.
 * It overrides the denial callback to list the refused permissions in a toast and to move on
 * anyway.
 */
package com.zenlabex.neoface.watch.permission;

import android.Manifest;
import android.os.Handler;
import android.util.Pair;
import android.widget.Toast;

import com.zenlabex.neoface.watch.SplashActivity;
import com.zenlabex.neoface.watch.util.NotificationUtils;

import java.util.ArrayList;
import java.util.List;

public class FirstPermissionActivity extends AbstractPermissionActivity {

    @Override
    protected Class<SplashActivity> getNextActivityClass() {
        return SplashActivity.class;
    }

    @Override
    protected void permissionDenied(List<Pair<String, String>> permissions) {
        List<String> names = new ArrayList<String>();
        for (Pair<String, String> pair : permissions) {
            names.add(pair.second);
        }
        // The message is built from the labels of the denied pairs. The list's toString gives a
        // bracketed form such as "[Camera, Read from SD]".
        NotificationUtils.createToast(this, "Permissions " + names + " are denied.", Toast.LENGTH_LONG);
        // Waits one second on the current thread's looper before continuing, so the toast is shown
        // before the screen changes. The splash screen then opens even though permissions were
        // refused.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startNextActivity();
            }
        }, 1000);
    }

    @Override
    protected List<Pair<String, String>> getPermissions() {
        List<Pair<String, String>> permissions = new ArrayList<Pair<String, String>>();
        permissions.add(new Pair<String, String>(Manifest.permission.WRITE_EXTERNAL_STORAGE, "Write to SD"));
        permissions.add(new Pair<String, String>(Manifest.permission.READ_EXTERNAL_STORAGE, "Read from SD"));
        permissions.add(new Pair<String, String>(Manifest.permission.CAMERA, "Camera"));
        return permissions;
    }
}
