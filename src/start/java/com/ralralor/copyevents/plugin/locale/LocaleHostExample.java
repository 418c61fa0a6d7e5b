/*
 * Runs the plug-in's two host-facing entry points under Robolectric as one scripted test, printing
 * what each step shows instead of asserting it. Before anything opens, it loads the bundled sample
 * calendars and points the Default profile from calendar 1 to calendar 2, so the later fire has
 * events to copy. The settings activity is opened with the edit action. Its dialog is dismissed,
 * Done is pressed with nothing ticked, and Back is pressed. The fire action is then broadcast to
 * FireReceiver with an execute bundle, and the printout ends with the notifications and the events
 * now in calendar 2.
 */
package com.ralralor.copyevents.plugin.locale;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.ListView;

import com.ralralor.copyevents.Host;
import com.ralralor.copyevents.R;
import com.ralralor.copyevents.profiles.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the part of a Locale/Tasker host: opens the plug-in's settings with EDIT_SETTING, then fires the setting
 * {action: "execute", profile} at FireReceiver with FIRE_SETTING, and prints what the user and the calendar get.
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=com.ralralor.copyevents.plugin.locale.LocaleHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class LocaleHostExample {
    /**
     * Extra keys shared by host and plug-in. The setting's bundle travels under BUNDLE both in the
     * edit result and in the fire broadcast, and BLURB is read back from the edit result below.
     */
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final String BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

    /**
     * Host.run starts JUnit on this class and exits the process with 0 only when the run
     * succeeded, so the example works from a plain main.
     */
    public static void main(String[] args) {
        Host.run(LocaleHostExample.class);
    }

    @Test
    public void configureAndFire() throws Exception {
        // A null file loads the bundled sample into the calendar provider. The grant lets the
        // plug-in read and write calendars and look up accounts.
        Host.installCalendars(null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR",
                "android.permission.GET_ACCOUNTS");
        // commit writes synchronously, so the profile's calendars are stored before any activity
        // or receiver reads them.
        new ProfileManager(app).getProfilePrefs("Default").edit().putString("source_calendar", "1")
                .putString("target_calendar", "2").commit();
        System.out.println("-- in the app, profile Default: source calendar Personal, target calendar Work");

        System.out.println("== The host opens the plug-in's settings (EDIT_SETTING)");
        Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
                .setClassName(app.getPackageName(), PluginSettingsActivity.class.getName());
        // setup drives the activity through create, start and resume. The looper is then idled so
        // posted work, such as the dialog printed below, has run before the screen is read.
        ActivityController<PluginSettingsActivity> controller = Robolectric.buildActivity(PluginSettingsActivity.class, edit).setup();
        PluginSettingsActivity settings = controller.get();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        System.out.println("  " + settings.getSupportActionBar().getTitle() + "  [" + settings.getString(R.string.done) + "]");
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  ( ) " + list.getItemAtPosition(i) + (list.isEnabled() ? "" : " (disabled)"));
        }
        System.out.println("== Dialog\n" + Host.dialog() + "-- closing the dialog; the list stays disabled (unpaid)");
        // Dismisses the dialog read above, then clicks Done through the activity's options menu
        // with no item ticked. The toast that answers it is printed next.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(settings).clickMenuItem(R.id.done);
        System.out.println("-- Done with nothing ticked\n== Toast\n  " + ShadowToast.getTextOfLatestToast());
        settings.onBackPressed();
        // The result intent may be null when the activity finished without setting data, so each
        // extra below is read only behind a null check.
        Intent result = shadowOf(settings).getResultIntent();
        System.out.println("-- Back: result " + (shadowOf(settings).getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELED")
                + ", bundle " + (result == null ? null : result.getBundleExtra(BUNDLE))
                + ", blurb " + (result == null ? null : result.getStringExtra(BLURB)));

        // The fire bundle names the action and the profile to run. Addressing FireReceiver by
        // class makes the broadcast explicit.
        Bundle bundle = new Bundle();
        bundle.putString("action", "execute");
        bundle.putString("profile", "Default");
        System.out.println("== The host fires the setting (FIRE_SETTING) with bundle " + bundle);
        app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setClass(app, FireReceiver.class).putExtra(BUNDLE, bundle));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for the profile's notification, whose id is the negated hash code of the profile
        // name. It tries for at most 200 rounds of 50 ms, about 10 seconds, and idles the main
        // looper each round so posted work gets delivered.
        for (int i = 0; i < 200 && shadowOf(notifications).getNotification(-"Default".hashCode()) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("== Notifications");
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            System.out.println("  " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("== Target calendar Work");
        // Reads calendar 2's events back, earliest start first, and prints each start as a Date
        // followed by the title.
        try (Cursor cursor = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{"title", "dtstart"}, "calendar_id=2", null, "dtstart")) {
            while (cursor.moveToNext()) {
                System.out.println("  " + new Date(cursor.getLong(1)) + "  " + cursor.getString(0));
            }
        }
    }
}
