/*
 * Static steps that play the user and other apps for the tests in this package: reading the app's
 * toast text, answering permission requests, taking a photo with the camera app, and installing a
 * crop app in Robolectric's package manager. They keep no state of their own.
 */
package com.zenlabex.neoface.watch;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps the tests of this package share. */
final class JobSteps {

    private JobSteps() {
    }

    /** The text of the app's last toast (its own layout), or null. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads messageTxt from the toast's custom view; null when no toast has been shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.messageTxt)).getText().toString();
    }

    /** Answers the screen's permission request as a user who grants all but the denied ones. */
    static void deny(Activity screen, String... denied) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        // Entries left at 0 mean granted, since PackageManager.PERMISSION_GRANTED is 0.
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            if (java.util.Arrays.asList(denied).contains(asked[i])) {
                results[i] = PackageManager.PERMISSION_DENIED;
            } else {
                // Each granted permission is also granted on the app, so later permission checks
                // see it.
                shadowOf(AppHost.app()).grantPermissions(asked[i]);
            }
        }
        // The answer goes straight to the screen's callback with the request code of the last
        // request.
        screen.onRequestPermissionsResult(request.requestCode, asked, results);
    }

    /** Chooses the camera and plays the device's camera app, which writes the JPEG it is given. */
    static void takePhoto(Activity screen, byte[] jpeg) throws IOException {
        // Item 0 of the source dialog is the camera.
        shadowOf(AppHost.latestAlert()).clickOnItem(0);
        // The screen starts a media screen, and that screen asks the camera app for a capture with
        // an output Uri.
        Intent toMedia = AppHost.nextStarted(screen);
        Activity media = AppHost.startIntent(toMedia);
        ShadowActivity.IntentForResult capture = shadowOf(media).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = media.getContentResolver().openOutputStream(output)) {
            out.write(jpeg);
        }
        shadowOf(media).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertTrue(media.isFinishing());
        // The media screen's result code and data are passed on to the screen that started it.
        shadowOf(screen).receiveResult(toMedia, shadowOf(media).getResultCode(), shadowOf(media).getResultIntent());
    }

    /** Installs an app whose activity answers the crop intent. */
    static ComponentName addCropApp(String name) throws Exception {
        PackageInfo info = new PackageInfo();
        // "Cropper" gives package app.cropper, activity class Cropper and label Cropper.
        info.packageName = "app." + name.toLowerCase();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = name;
        ShadowPackageManager pm = shadowOf(AppHost.app().getPackageManager());
        pm.installPackage(info);
        ComponentName activity = new ComponentName(info.packageName, name);
        pm.addActivityIfNotPresent(activity).applicationInfo = info.applicationInfo;
        // The filter answers the crop action with the default category and any image type, so the
        // app is found for crop intents.
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(activity, filter);
        return activity;
    }
}
