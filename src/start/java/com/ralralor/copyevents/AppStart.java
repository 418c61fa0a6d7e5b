/*
 * Drives a Robolectric launch of the app and prints the screens. main stores the optional data
 * argument in a system property and hands this class to Host.run. start reads the property back,
 * passes it to Host.installCalendars (null when empty), and prints Host.mainScreen for the
 * activity that launch returns. launch starts StartActivity, builds MainActivity from the intent
 * that StartActivity started, then closes any showing dialog and grants calendar permissions if
 * the app asked for them.
 */
package com.ralralor.copyevents;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as the launcher does and prints what the screen shows.
 * Run: mvn -q test-compile exec:java [-Dexec.args=data.json]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static void main(String[] args) {
        // The argument reaches the test method only through this property; an empty string stands
        // for no data.
        System.setProperty("copyevents.data", args.length > 0 ? args[0] : "");
        Host.run(AppStart.class);
    }

    @Test
    public void start() throws Exception {
        String data = System.getProperty("copyevents.data", "");
        Host.installCalendars(data.isEmpty() ? null : data);
        System.out.print(Host.mainScreen(launch()));
    }

    /**
     * Launches StartActivity with the launcher's intent, follows it to MainActivity, prints the first screen,
     * closes the start dialog and allows the calendar permissions when the app asks. Returns MainActivity.
     */
    public static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.ralralor.copyevents", StartActivity.class.getName());
        Activity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
        // Runs main-looper work posted up to 500 ms ahead, so the start of the next activity is
        // recorded before it is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(start).getNextStartedActivity();
        // setup takes MainActivity through create, start and resume, as a real launch would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        ShadowLooper.idleMainLooper();
        System.out.print(Host.mainScreen(main));
        // Only the most recent dialog is checked and closed.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("-- closing the dialog");
            ShadowDialog.getLatestDialog().dismiss();
            ShadowLooper.idleMainLooper();
        }
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        if (request != null) {
            System.out.println("-- the app asks for calendar permissions: Allow");
            // Pausing and later resuming mirrors the system permission prompt, which covers the
            // activity, so resume logic runs again after the grant.
            controller.pause();
            // Granting on the shadow application makes later permission checks report granted, not
            // just this callback.
            shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
            // One result per requested permission, each PERMISSION_GRANTED, as a user tapping
            // Allow would give.
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            controller.resume();
            ShadowLooper.idleMainLooper();
        }
        return main;
    }
}
