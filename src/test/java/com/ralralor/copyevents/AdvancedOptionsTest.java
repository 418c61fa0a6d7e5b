/*
 * Exercises the Default profile's advanced options screen through real activities under
 * Robolectric, mostly reached from the launched main screen. The tests drive it the way a person
 * would: clicking preferences, picking items in list dialogs, pressing dialog buttons and the main
 * screen's floating button. They then read toasts, dialog texts, summaries, the log file on disk
 * and calendar rows through the content resolver. Two tests run with ShadowPaid;
 * logPreferencesEnabledStates runs without it and sees overwrite locked. Each test loads the
 * sample calendars first, and the private helpers at the end open screens, idle the looper and run
 * a copy until its result dialog.
 */
package com.ralralor.copyevents;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.CalendarContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import com.ralralor.copyevents.preference.ClearLogFilePreference;
import com.ralralor.copyevents.preference.DumpCalendarsToLogFileNowPreference;
import com.ralralor.copyevents.preference.ViewLogFilePreference;
import com.ralralor.copyevents.profiles.ProfileManager;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The advanced options screen: the profile's log file, overwrite and empty target, the schedule warning. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedOptionsTest {
    /**
     * The Default profile's log file in the app's files directory. The tests check its existence,
     * length and contents directly, not only through the screen.
     */
    private final File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log_Default.txt");

    /** A logged copy, view / dump now / clear of its log, then overwrite and empty target in the next copies. */
    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void logFileAndTargetOptions() throws Exception {
        // Loads the sample calendars, then the main screen. The profile copies from calendar 2 to
        // calendar 1, so the copies land in calendar 1, which the empty-target warning later names
        // Personal.
        Host.installCalendars(null);
        MainActivity main = AppStart.launch();
        new ProfileManager(main).getProfilePrefs("Default").edit().putString("source_calendar", "2")
                .putString("target_calendar", "1").commit();
        PreferenceScreen trouble = troubleshooting(open(main));
        // Opens the log level list dialog and picks position 1, so the copy that follows writes to
        // the log. The idle lets the choice take effect first.
        trouble.findPreference("logging").performClick(trouble);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        // Calendar 2 of the sample has two events, so a fresh copy reports 2 events copied.
        assertTrue(copy(main).contains("2 events copied."));

        // The screen is opened again so its log entries reflect the file the copy just wrote.
        AdvancedOptionsActivity options = open(main);
        trouble = troubleshooting(options);
        Preference view = find(trouble, ViewLogFilePreference.class);
        Preference clear = find(trouble, ClearLogFilePreference.class);
        assertTrue(view.isEnabled() && clear.isEnabled());
        // The view entry's summary is the modified string filled with the file's last-modified
        // time, formatted as yyyy-MM-dd HH:mm:ss in the default locale.
        String modified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(log.lastModified()));
        assertEquals(main.getString(R.string.modified, modified), view.getSummary());
        // Clicking view starts an activity whose intent carries the file path as log_file_path.
        // That intent then builds LogViewActivity, whose texts must hold the run's start line and
        // the write of source event 4 as target event 7.
        view.performClick(trouble);
        Intent intent = shadowOf(options).getNextStartedActivity();
        assertEquals(log.getPath(), intent.getStringExtra("log_file_path"));
        LogViewActivity viewer = Robolectric.buildActivity(LogViewActivity.class, intent).setup().get();
        String logged = Host.texts(viewer.getWindow().getDecorView());
        assertTrue(logged, logged.contains("Start; profile: Default") && logged.contains("Written; source id: 4, target id: 7, title: Team meeting"));

        // Dump now appends to the log, so the old length marks where the new text starts. The loop
        // waits while the dump's dialog is showing, for up to 1000 rounds of an idle and a 10 ms
        // sleep.
        long length = log.length();
        find(trouble, DumpCalendarsToLogFileNowPreference.class).performClick(trouble);
        for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            idle();
            Thread.sleep(10);
        }
        // The substring skips the text that was there before the dump. The new part must open with
        // the separator lines and list the source calendar's Team meeting and the target
        // calendar's Dentist.
        String dumped = FileUtils.readFileToString(log, StandardCharsets.UTF_8).substring((int) length);
        assertTrue(dumped, dumped.startsWith("-----\n----- Start source calendar\n") && dumped.contains("title=Team meeting")
                && dumped.contains("----- Start target calendar\n") && dumped.contains("title=Dentist"));

        // Clear deletes the file, and both entries turn disabled, the same state as with no log.
        clear.performClick(trouble);
        idle();
        assertFalse(log.exists());
        assertFalse(view.isEnabled() || clear.isEnabled());

        // Overwrite: a changed copy is written again from its source instead of being skipped.
        ContentValues edited = new ContentValues();
        // Edits the description of event 7, the copy of Team meeting written above, so the copy
        // now differs from its source.
        edited.put(CalendarContract.Events.DESCRIPTION, "edited");
        main.getContentResolver().update(CalendarContract.Events.CONTENT_URI, edited, "_id=7", null);
        ((CheckBoxPreference) options.findPreference("overwrite_target_events")).performClick(options.getPreferenceScreen());
        assertEquals(main.getString(R.string.overwrite_target_events_warning_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(copy(main).contains("2 events copied."));
        // Calendar 1 keeps its own three events in id order, followed by the two copies.
        assertEquals(Arrays.asList("Dentist", "Yoga class", "Mum's birthday", "Team meeting: Weekly status", "Project review"), targetEvents(main));

        // Empty target: after its warning, the target holds the copies alone.
        options.findPreference("empty_target_calendar").performClick(options.getPreferenceScreen());
        // Turning empty target on disables the overwrite entry.
        assertFalse(options.findPreference("overwrite_target_events").isEnabled());
        // The warning text names the target calendar, Personal, inside the empty target warning
        // string.
        String warning = main.getString(R.string.empty_target_calendar_warning, "Personal");
        // After this run calendar 1 holds only the two copies, so its own three events were
        // removed.
        assertTrue(copy(main).contains("2 events copied."));
        assertEquals(Arrays.asList("Team meeting: Weekly status", "Project review"), targetEvents(main));
        // copy() confirms every dialog it meets, so the warning is searched for among all dialogs
        // shown during the test, not only the latest.
        boolean warned = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            warned |= Host.texts(dialog.getWindow().getDecorView()).contains(warning);
        }
        assertTrue(warned);
    }

    /** Unpaid overwrite is locked; "write calendars to the log" follows the log level; view and clear follow the file. */
    @Test
    public void logPreferencesEnabledStates() throws Exception {
        // Without ShadowPaid the screen is built as for an unpaid user, straight from an intent
        // naming the Default profile.
        Host.installCalendars(null);
        AdvancedOptionsActivity options = Robolectric.buildActivity(AdvancedOptionsActivity.class,
                new Intent().putExtra("profile", "Default")).setup().get();
        Preference overwrite = options.findPreference("overwrite_target_events");
        // Overwrite is locked, and its summary ends with a blank line and the pro-version note.
        assertFalse(overwrite.isEnabled());
        assertTrue(overwrite.getSummary().toString().endsWith("\n\n" + options.getString(R.string.feature_pro_version)));

        PreferenceScreen trouble = troubleshooting(options);
        // Writing calendars to the log on each run starts disabled. The loop picks log levels 2, 0
        // and 1 in turn and checks that the entry is enabled for each level except position 0.
        Preference dumpEachRun = trouble.findPreference("dump_calendars_to_log");
        assertFalse(dumpEachRun.isEnabled());
        for (int item : new int[]{2, 0, 1}) {
            trouble.findPreference("logging").performClick(trouble);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
            idle();
            assertEquals(item != 0, dumpEachRun.isEnabled());
        }

        Preference view = find(trouble, ViewLogFilePreference.class);
        Preference clear = find(trouble, ClearLogFilePreference.class);
        // With no file, both summaries are null and neither entry is enabled.
        assertNull(view.getSummary());
        assertNull(clear.getSummary());
        assertFalse("no log: neither view nor clear", view.isEnabled() || clear.isEnabled());
        // Creates an empty file. View stays disabled with no summary, while clear becomes enabled.
        assertTrue(log.createNewFile());
        assertNull(view.getSummary());
        clear.getSummary();
        assertTrue("an empty log can be cleared, not viewed", !view.isEnabled() && clear.isEnabled());

        // Dump now needs both calendars; without them it says so and writes nothing.
        Preference dumpNow = find(trouble, DumpCalendarsToLogFileNowPreference.class);
        // Each row gives a source, a target and the name of the toast string: first the source is
        // left empty, then the target. The toast text is resolved by name, and the empty log
        // created above must keep length 0.
        SharedPreferences prefs = new ProfileManager(options).getProfilePrefs("Default");
        for (String[] c : new String[][]{{"", "1", "source_calendar_not_specified"}, {"2", "", "target_calendar_not_specified"}}) {
            prefs.edit().putString("source_calendar", c[0]).putString("target_calendar", c[1]).commit();
            dumpNow.performClick(trouble);
            idle();
            assertEquals(options.getString(options.getResources().getIdentifier(c[2], "string", options.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
            assertEquals(0, log.length());
        }
    }

    /** With a schedule on, turning overwrite or empty target on asks first; Cancel keeps it off, OK sets it. */
    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void scheduleWarningAsksFirst() throws Exception {
        // schedule_enabled is stored before the screen is built, so both boxes ask before turning
        // on.
        Host.installCalendars(null);
        new ProfileManager(RuntimeEnvironment.getApplication()).getProfilePrefs("Default").edit()
                .putBoolean("schedule_enabled", true).commit();
        AdvancedOptionsActivity options = Robolectric.buildActivity(AdvancedOptionsActivity.class,
                new Intent().putExtra("profile", "Default")).setup().get();
        // For each box, the first click is answered with Cancel and the second with OK. Before
        // each answer, the dialog shows the schedule warning and the box is still unchecked.
        for (String key : new String[]{"overwrite_target_events", "empty_target_calendar"}) {
            CheckBoxPreference box = (CheckBoxPreference) options.findPreference(key);
            for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                box.performClick(options.getPreferenceScreen());
                idle();
                assertTrue(Host.dialog().contains(options.getString(R.string.schedule_warning_message)));
                assertFalse(box.isChecked());
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
                idle();
            }
            // Only after OK is the box checked and its key stored as true. One more click unchecks
            // it without showing a dialog.
            assertTrue(box.isChecked() && box.getSharedPreferences().getBoolean(key, false));
            box.performClick(options.getPreferenceScreen());
            assertFalse("turning off does not ask", box.isChecked() || ShadowDialog.getLatestDialog().isShowing());
        }
    }

    /**
     * Calls the advanced_options entry's click listener directly. It then builds the activity from
     * the intent main recorded as started, so the screen gets whatever extras main put there.
     */
    private static AdvancedOptionsActivity open(MainActivity main) {
        Preference entry = ((SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_placeholder))
                .findPreference("advanced_options");
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        return Robolectric.buildActivity(AdvancedOptionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Clicks the nested troubleshooting screen and idles, then returns it so its children can be
     * searched and clicked.
     */
    private static PreferenceScreen troubleshooting(AdvancedOptionsActivity options) {
        PreferenceScreen trouble = (PreferenceScreen) options.findPreference("troubleshooting");
        trouble.performClick(options.getPreferenceScreen());
        idle();
        return trouble;
    }

    /**
     * Advances the main looper's clock by 100 ms and runs the tasks due by then, so posted dialog
     * and preference updates take effect.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /**
     * Depth-first search for the first preference of the type, descending into nested groups.
     * Returns null when nothing matches.
     */
    private static Preference find(PreferenceGroup group, Class<?> type) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            Preference found = type.isInstance(p) ? p : p instanceof PreferenceGroup ? find((PreferenceGroup) p, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The target's events as "title" or "title: description", by id. */
    private static List<String> targetEvents(MainActivity main) {
        // Reads only the undeleted rows of calendar 1, in id order. A description is appended only
        // to titles starting with Team, so other events' descriptions never show in the list.
        List<String> events = new ArrayList<>();
        try (Cursor c = main.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"title", "description"},
                "calendar_id=1 AND deleted=0", null, "_id")) {
            while (c.moveToNext()) {
                events.add(c.getString(0) + (c.getString(1) != null && c.getString(0).startsWith("Team") ? ": " + c.getString(1) : ""));
            }
        }
        return events;
    }

    /** Starts a copy with the main screen's button, confirms each dialog and returns the result's text. */
    private static String copy(MainActivity main) throws Exception {
        ((View) findView(main.findViewById(R.id.root))).performClick();
        // Runs up to 1000 rounds, answering each showing alert with its positive button,
        // confirmations and warnings alike. The text is read before the click because the click
        // closes the dialog. The loop ends at the first text holding the result title.
        for (int i = 0; i < 1000; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                String text = Host.dialog();
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                if (text.contains(main.getString(R.string.resultTitle))) {
                    return text;
                }
            }
            Thread.sleep(10);
        }
        fail("no result");
        return null;
    }

    /**
     * Depth-first search for the first floating action button under the view. Returns null when
     * there is none.
     */
    private static View findView(View view) {
        if (view instanceof FloatingActionButton) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
