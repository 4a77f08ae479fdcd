/*
 * Asks for external storage write and read permissions, each paired with a short label, then names
 * the enrollment screen as the next activity.
 */
package com.zenlabex.neoface.watch.permission;

import android.Manifest;
import android.util.Pair;

import com.zenlabex.neoface.watch.EnrollmentActivity;

import java.util.ArrayList;
import java.util.List;

public class EnrollmentPermissionActivity extends AbstractPermissionActivity {

    @Override
    protected Class<EnrollmentActivity> getNextActivityClass() {
        return EnrollmentActivity.class;
    }

    @Override
    protected List<Pair<String, String>> getPermissions() {
        // The second element of each pair is a readable label; the first-run screen builds its
        // denial toast from these labels.
        List<Pair<String, String>> permissions = new ArrayList<Pair<String, String>>();
        permissions.add(new Pair<String, String>(Manifest.permission.WRITE_EXTERNAL_STORAGE, "Write to SD"));
        permissions.add(new Pair<String, String>(Manifest.permission.READ_EXTERNAL_STORAGE, "Read from SD"));
        return permissions;
    }
}
