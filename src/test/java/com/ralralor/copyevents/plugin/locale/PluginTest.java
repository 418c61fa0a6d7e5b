/*
 * Robolectric tests for the Locale/Tasker plug-in path. edit builds PluginSettingsActivity from
 * the EDIT_SETTING intent a host would send; the test ticks a profile and reads back the result
 * intent, and fire hands that result's bundle to FireReceiver as a FIRE_SETTING broadcast. The
 * @Before method installs the calendars, grants the calendar permissions and creates the profiles
 * that both tests rely on. The paid test waits for the copy's notification and checks the target
 * calendar; the unpaid test only checks that configuration is blocked.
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
import com.ralralor.copyevents.ShadowPaid;
import com.ralralor.copyevents.profiles.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Locale/Tasker plug-in: the host configures a profile through the settings activity, then fires it. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * Extra key under which the host passes the plug-in's settings bundle, both in the edit result
     * and in the fire broadcast.
     */
    private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Posted notifications are read back through this manager's shadow.
     */
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Two profiles, Default copying Personal to Work; the calendar permissions granted. */
    @Before
    public void profiles() throws Exception {
        Host.installCalendars(null);
        // The copy needs calendar read and write and account lookup granted before it can run.
        shadowOf(context).grantPermissions("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR",
                "android.permission.GET_ACCOUNTS");
        // Saves the profile list with Default as the selected profile.
        new ProfileManager(context).saveProfiles(Arrays.<CharSequence>asList("Default", "Evening"), "Default");
        // Only Default gets source 1 and target 2; Evening stays unconfigured.
        new ProfileManager(context).getProfilePrefs("Default").edit().putString("source_calendar", "1")
                .putString("target_calendar", "2").commit();
    }

    /** Tick a profile, Done returns {execute, profile} and the blurb; firing it runs the copy; unknown: nothing. */
    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void configureThenFire() throws Exception {
        Activity settings = edit();
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // Paid, the profile list is enabled.
        assertTrue(list.isEnabled());
        assertEquals("Evening", list.getItemAtPosition(1).toString());
        // Ticks Default, the first row.
        shadowOf(list).performItemClick(0);
        shadowOf(settings).clickMenuItem(R.id.done);
        assertTrue(settings.isFinishing());
        // Done finishes with RESULT_OK and the settings the host will store.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        Intent result = shadowOf(settings).getResultIntent();
        Bundle bundle = result.getBundleExtra(BUNDLE);
        assertEquals("execute", bundle.getString("action"));
        assertEquals("Default", bundle.getString("profile"));
        // The blurb the host displays names the profile.
        assertEquals("Copy events of profile Default", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));

        // A copy of the bundle that names a missing profile must post nothing when fired.
        Bundle unknown = new Bundle(bundle);
        unknown.putString("profile", "Gone");
        fire(unknown);
        assertEquals(0, shadowOf(notifications).size());

        fire(bundle);
        Notification done = null;
        // The copy finishes after the broadcast returns, so this polls every 50 ms, for up to 10
        // seconds, for the result notification; its id is the negated hash of the profile name.
        for (int i = 0; i < 200 && done == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            done = shadowOf(notifications).getNotification(-"Default".hashCode());
        }
        assertEquals("3 events copied.", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString().trim());
        assertEquals("[Default]", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim());
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
                "calendar_id=2", null, null)) {
            // After the run, calendar 2 holds five events.
            assertEquals(5, cursor.getCount());
        }
    }

    /** Unpaid: the pro dialog over a disabled list; Done with nothing ticked keeps the screen with its toast. */
    @Test
    public void unpaidNothingTicked() throws Exception {
        Activity settings = edit();
        // Unpaid, the opening dialog mentions the pro version.
        assertTrue(Host.dialog().contains(settings.getString(R.string.feature_pro_version)));
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(settings.findViewById(android.R.id.list).isEnabled());
        // With no row ticked, Done only shows a toast and the screen stays open.
        shadowOf(settings).clickMenuItem(R.id.done);
        assertEquals(settings.getString(R.string.plugin_config_not_complete), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
    }

    private static Activity edit() {
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
                .setClassName("com.ralralor.copyevents", PluginSettingsActivity.class.getName());
        Activity settings = Robolectric.buildActivity(PluginSettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Confirms the screen opened as the profile picker before returning it.
        assertEquals(settings.getString(R.string.select_profile), ((PluginSettingsActivity) settings).getSupportActionBar().getTitle());
        return settings;
    }

    private void fire(Bundle bundle) {
        // The explicit class delivers the broadcast straight to FireReceiver; idling runs its
        // onReceive.
        context.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setClass(context, FireReceiver.class).putExtra(BUNDLE, bundle));
        ShadowLooper.idleMainLooper();
    }
}
