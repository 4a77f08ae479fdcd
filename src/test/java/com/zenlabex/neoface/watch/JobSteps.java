package com.zenlabex.neoface.watch;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** Steps the start, sign-in, settings and main-screen tests share. */
final class JobSteps {

    private JobSteps() {
    }

    static SharedPreferences prefs() {
        return PreferenceUtil.getPreferences(AppHost.app(), true);
    }

    /** The text of the app's last toast (its own layout), or null. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.messageTxt)).getText().toString();
    }

    static Activity launch() {
        Intent launch = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        return AppHost.startIntent(launch);
    }

    /** Answers the screen's permission request as a user who grants all but the denied ones. */
    static void deny(Activity screen, String... denied) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            if (java.util.Arrays.asList(denied).contains(asked[i])) {
                results[i] = PackageManager.PERMISSION_DENIED;
            } else {
                shadowOf(AppHost.app()).grantPermissions(asked[i]);
            }
        }
        screen.onRequestPermissionsResult(request.requestCode, asked, results);
    }

    /** Types user and password into the login screen and taps the login button. */
    static void signIn(LoginActivity login, String user, String password) {
        ((TextView) login.findViewById(R.id.loginTxt)).setText(user);
        ((TextView) login.findViewById(R.id.passwordTxt)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
    }
}
