/*
 * Requests the camera permission and then picks which camera screen opens next from two stored
 * preference flags.
 */
package com.zenlabex.neoface.watch.permission;

import android.Manifest;
import android.app.Activity;
import android.util.Pair;

import com.zenlabex.neoface.watch.camera.CameraActivity;
import com.zenlabex.neoface.watch.camera.CameraSettingsActivity;
import com.zenlabex.neoface.watch.camera.http.HttpCameraActivity;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class CameraPermissionActivity extends AbstractPermissionActivity {

    @Override
    protected Class<? extends Activity> getNextActivityClass() {
        boolean firstTimeCamera = PreferenceUtil.getPreferences(this, false).getBoolean("CAMERA_FIRST", true);
        boolean httpCamera = PreferenceUtil.getPreferences(this, false).getBoolean("CAMERA_HTTP", false);
        // The first-run flag wins. While CAMERA_FIRST is unset or true, the settings screen opens
        // whatever CAMERA_HTTP says. Only once it is false does CAMERA_HTTP choose between the
        // HTTP camera and the device camera.
        return firstTimeCamera ? CameraSettingsActivity.class :
                (httpCamera ? HttpCameraActivity.class : CameraActivity.class);
    }

    @Override
    protected List<Pair<String, String>> getPermissions() {
        List<Pair<String, String>> permissions = new ArrayList<Pair<String, String>>();
        permissions.add(new Pair<String, String>(Manifest.permission.CAMERA, "Camera"));
        return permissions;
    }
}
