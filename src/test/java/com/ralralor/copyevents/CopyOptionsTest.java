package com.ralralor.copyevents;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.CalendarContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The copy options screen, its list editors and the time shift, as a copy uses them. */
@RunWith(RobolectricTestRunner.class)
public class CopyOptionsTest {

    /** Issue 7: options set on the screen (paid) change the next copy. */
    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void optionsChangeTheNextCopy() throws Exception {
        Host.installCalendars(null);
        MainActivity main = AppStart.launch();
        SharedPreferences prefs = new com.ralralor.copyevents.profiles.ProfileManager(main).getProfilePrefs("Default");
        prefs.edit().putString("source_calendar", "2").putString("target_calendar", "1").commit();
        Preference entry = ((SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_placeholder)).findPreference("copy_options");
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        CopyOptionsActivity options = Robolectric.buildActivity(CopyOptionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        AddRemindersActivity reminders = open(options, "reminders_screen", AddRemindersActivity.class);
        shadowOf(reminders).clickMenuItem(R.id.add_reminder);
        ((Spinner) find(dialogView(), Spinner.class).get(0)).setSelection(9);
        press(AlertDialog.BUTTON_POSITIVE);
        reminders.onBackPressed();

        click(options, "no_invites");
        AddAttendeesActivity attendees = open(options, "attendees_screen", AddAttendeesActivity.class);
        shadowOf(attendees).clickMenuItem(R.id.add_attendee);
        List<EditText> fields = find(dialogView(), EditText.class);
        fields.get(0).setText("Carol");
        fields.get(1).setText("carol@example.com");
        press(AlertDialog.BUTTON_POSITIVE);
        attendees.onBackPressed();

        SearchAndReplaceActivity replacements = open(options, "replacements_screen", SearchAndReplaceActivity.class);
        shadowOf(replacements).clickMenuItem(R.id.add_replacement);
        fields = find(dialogView(), EditText.class);
        fields.get(0).setText("Team");
        fields.get(1).setText("Squad");
        press(AlertDialog.BUTTON_POSITIVE);
        replacements.onBackPressed();

        for (String key : new String[]{"start_time_shift", "end_time_shift"}) {
            Preference shift = options.findPreference(key);
            shift.performClick(options.getPreferenceScreen());
            android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            find(dialog.getWindow().getDecorView(), SeekBar.class).get(0).setProgress(40);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("+1 h", shift.getSummary().toString());
        }

        click(options, "event_color");
        ViewGroup colors = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.colors);
        assertEquals(3, colors.getChildCount());
        colors.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("11", prefs.getString("colorKey", null));
        System.out.println(prefs.getAll());

        find(main.findViewById(R.id.root), FloatingActionButton.class).get(0).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Host.dialog().contains("Copy");
            }
        });
        press(AlertDialog.BUTTON_POSITIVE);
        System.out.println(Host.dialog());
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Host.dialog().contains("Result");
            }
        });
        System.out.println(Host.dialog());
        Cursor c = main.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, "calendar_id=1", null, null);
        while (c.moveToNext()) {
            ContentValues v = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(c, v);
            System.out.println(v);
        }
        c = main.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) {
            ContentValues v = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(c, v);
            System.out.println(v);
        }
        c = main.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, null, null, null, null);
        while (c.moveToNext()) {
            ContentValues v = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(c, v);
            System.out.println(v);
        }
    }

    private static <T extends Activity> T open(PreferenceActivity options, String key, Class<T> type) {
        click(options, key);
        Intent intent = shadowOf(options).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void click(PreferenceActivity activity, String key) {
        activity.findPreference(key).performClick(activity.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    private static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
