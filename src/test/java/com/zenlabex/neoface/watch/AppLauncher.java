package com.zenlabex.neoface.watch;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * Starts the app in its host, Robolectric, as a user opens it: the launcher activity, the
 * permissions it asks for granted, each next screen followed, each screen's class and texts
 * printed. -Dserver=host:port is typed into the settings first. Not a test: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        String server = System.getProperty("server");
        if (server != null && !server.isEmpty()) {
            AppHost.useServer(server);
        }
        Activity screen = AppHost.launch();
        Set<Class<?>> seen = new HashSet<Class<?>>();
        while (screen != null && seen.add(screen.getClass())) {
            AppHost.grantRequested(screen);
            AppHost.pump(3000);
            System.out.println(screen.getClass().getSimpleName() + ": " + AppHost.texts(screen));
            try {
                screen = AppHost.followNext(screen);
            } catch (AssertionError noneStarted) {
                screen = null;
            }
        }
    }
}
