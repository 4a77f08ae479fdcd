/*
 * A subclass names the next screen and the permissions it needs. onCreate requests only the
 * permissions that are still missing, or goes straight on when none are missing. The result
 * handler checks the real state again rather than reading grantResults, then either opens the next
 * screen or reports the denied names. Either outcome finishes this screen.
 */
package com.zenlabex.neoface.watch.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Pair;

import com.zenlabex.neoface.watch.util.NotificationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen without a layout that asks for the permissions the next screen needs. Once all are
 * granted, the next screen opens and this one closes.
 */
public abstract class AbstractPermissionActivity extends FragmentActivity {

    /**
     * onRequestPermissionsResult checks for this code to pick out the result of its own request.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    protected abstract Class<? extends Activity> getNextActivityClass();

    /**
     * Pairs of a permission and its readable name.
     */
    protected abstract List<Pair<String, String>> getPermissions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen gets the result of the request made before.
        if (savedInstanceState != null) {
            // The screen is being restored, so a request is already pending. Requesting again here
            // would open a second system dialog.
            return;
        }
        List<Pair<String, String>> notGranted = getNotGranted();
        if (notGranted.isEmpty()) {
            startNextActivity();
        } else {
            String[] permissions = new String[notGranted.size()];
            for (int i = 0; i < permissions.length; i++) {
                // Given (CAMERA, "Camera") and (STORAGE, "Storage") with only the camera still
                // missing, the array holds just the camera permission string.
                permissions[i] = notGranted.get(i).first;
            }
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // Because the state is checked again, a dialog dismissed with empty grantResults
            // counts as a denial, except for permissions that are already held.
            List<Pair<String, String>> denied = getNotGranted();
            if (denied.isEmpty()) {
                startNextActivity();
            } else {
                permissionDenied(denied);
            }
        }
    }

    private List<Pair<String, String>> getNotGranted() {
        List<Pair<String, String>> notGranted = new ArrayList<Pair<String, String>>();
        for (Pair<String, String> pair : getPermissions()) {
            if (ContextCompat.checkSelfPermission(this, pair.first) != PackageManager.PERMISSION_GRANTED) {
                notGranted.add(pair);
            }
        }
        return notGranted;
    }

    /**
     * Lists the denied names in a toast and closes the screen.
     */
    protected void permissionDenied(List<Pair<String, String>> permissions) {
        List<String> names = new ArrayList<String>();
        for (Pair<String, String> pair : permissions) {
            names.add(pair.second);
        }
        // With the names Camera and Storage, the toast reads "Permissions [Camera, Storage] are
        // denied.", using List.toString.
        NotificationUtils.createToast(this, "Permissions " + names + " are denied.");
        finish();
    }

    protected void startNextActivity() {
        startActivity(new Intent(this, getNextActivityClass()));
        // Finishing keeps this screen, which has no layout, out of the back stack.
        finish();
    }
}
