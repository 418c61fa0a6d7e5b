/*
 * Robolectric tests that drive the copy-options screen and its three list editors (attendees,
 * reminders, search-and-replace) as a user would. They then check what reaches the Default
 * profile's preferences and, in the first test, the calendar provider rows written by a copy
 * started from the main screen. Each editor test builds its activity with the profile extra, works
 * through the dialogs with the shared helpers, and reads the saved JSON back from the same
 * preferences object. UI steps are followed by a main-looper idle, so posted dialogs and summary
 * updates are in place before the next assertion. Tests that carry the ShadowPaid config run as
 * the paid build; unpaidOptionsLocked runs without it.
 */
package com.ralralor.copyevents;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.CalendarContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralralor.copyevents.profiles.ProfileManager;
import com.ralralor.copyevents.util.UpgradeBannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The copy options screen, its list editors and the time shift, as the next copy uses them. */
@RunWith(RobolectricTestRunner.class)
public class CopyOptionsTest {
    /**
     * Preferences of the Default profile. editor() passes the same name as the profile extra, so
     * whatever an editor saves on Back or Up can be read here.
     */
    private final SharedPreferences prefs = new ProfileManager(RuntimeEnvironment.getApplication()).getProfilePrefs("Default");
    /**
     * Controller of the last activity built by editor(). rotate() recreates it, so rotate() must
     * come after an editor() call.
     */
    private ActivityController<? extends Activity> editor;

    /** A reminder, an attendee, a title replacement, availability, a one-hour shift and a colour reach the copy. */
    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void optionsChangeTheNextCopy() throws Exception {
        // Provider calendars and events must exist before launch. The copy below uses calendar 2
        // as source and calendar 1 as target, and event 4 is the row whose times the copy is
        // compared against.
        Host.installCalendars(null);
        MainActivity main = AppStart.launch();
        // Source and target are written straight into the profile, skipping the pickers. commit()
        // makes them visible before the copy reads them.
        prefs.edit().putString("source_calendar", "2").putString("target_calendar", "1").commit();
        Preference entry = ((SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_placeholder))
                .findPreference("copy_options");
        // Calling the click listener directly starts CopyOptionsActivity. The started intent is
        // then used to build it, so it carries whatever extras the settings entry adds.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        CopyOptionsActivity options = Robolectric.buildActivity(CopyOptionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The last part of the test unticks this box, so it must start ticked on a fresh profile.
        assertTrue("organizers ticked on a fresh profile", ((CheckBoxPreference) options.findPreference("copy_organizers")).isChecked());

        // open() also fails if the entry starts any class other than the expected editor.
        AddRemindersActivity reminders = open(options, "reminders_screen", AddRemindersActivity.class);
        shadowOf(reminders).clickMenuItem(R.id.add_reminder);
        // Position 9 of the first spinner is saved as 60 minutes, as the copied event's reminder
        // rows show below.
        Host.find(dialogView(), Spinner.class).get(0).setSelection(9);
        press(AlertDialog.BUTTON_POSITIVE);
        // Back saves this editor's list. The attendee editor is left with Up instead, so both exit
        // paths reach the copy.
        reminders.onBackPressed();

        click(options, "no_invites");
        AddAttendeesActivity attendees = open(options, "attendees_screen", AddAttendeesActivity.class);
        shadowOf(attendees).clickMenuItem(R.id.add_attendee);
        fill("Carol", "carol@example.com");
        press(AlertDialog.BUTTON_POSITIVE);
        shadowOf(attendees).clickMenuItem(android.R.id.home);

        SearchAndReplaceActivity replacements = open(options, "replacements_screen", SearchAndReplaceActivity.class);
        shadowOf(replacements).clickMenuItem(R.id.add_replacement);
        // Search Team, replace Squad. The copied event is found below by the title Squad meeting.
        fill("Team", "Squad");
        press(AlertDialog.BUTTON_POSITIVE);
        replacements.onBackPressed();

        // The availability entry opens a list dialog. The item at position 1 sets the summary to
        // Free and gives availability 1 in the copy.
        click(options, "availability_setting");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("Free", options.findPreference("availability_setting").getSummary().toString());
        // Progress 40 is 4 steps above the middle (36), at 15 minutes each, so both start and end
        // move by +1 h.
        for (String key : new String[]{"start_time_shift", "end_time_shift"}) {
            assertEquals("+1 h", shift(options, key, 40));
        }
        // The third swatch of the colour grid is chosen. The indicator colour is checked below,
        // and the copy stores colour index 11.
        click(options, "event_color");
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.colors)).getChildAt(2).performClick();
        idle();
        ListView list = options.getListView();
        // With a null convertView the row is built anew from the stored state, so the indicator
        // shows the saved colour.
        View indicator = options.findPreference("event_color").getView(null, list).findViewById(R.id.color_indicator);
        assertEquals(0xFFD50000, ((ColorDrawable) indicator.getBackground()).getColor());

        // The source row holds the provider's status column (busy), so Free is written through it too.
        ContentValues busy = new ContentValues();
        busy.put("availabilityStatus", 2);
        RuntimeEnvironment.getApplication().getContentResolver().update(CalendarContract.Events.CONTENT_URI, busy, "_id=4", null);
        // With Free chosen, the copy must write availability 1 and availabilityStatus 0 even
        // though the source row says busy.
        copy(main);
        String id = column(CalendarContract.Events.CONTENT_URI, "_id", "calendar_id=1 AND title='Squad meeting'").get(0);
        // Start and end both land 3600000 ms after event 4's own, matching the +1 h shift on each.
        assertEquals(3600000L, time("dtstart", id) - time("dtstart", "4"));
        assertEquals(3600000L, time("dtend", id) - time("dtend", "4"));
        assertEquals(Arrays.asList("1"), column(CalendarContract.Events.CONTENT_URI, "availability", "_id=" + id));
        assertEquals(Arrays.asList("0"), column(CalendarContract.Events.CONTENT_URI, "availabilityStatus", "_id=" + id));
        assertEquals(Arrays.asList("11"), column(CalendarContract.Events.CONTENT_URI, "eventColor_index", "_id=" + id));
        // Rows are read ordered by _id, so values appear in insertion order: the editor's
        // 60-minute reminder comes after the 10-minute row, and carol comes after the source
        // attendees.
        assertEquals(Arrays.asList("10", "60"), column(CalendarContract.Reminders.CONTENT_URI, "minutes", "event_id=" + id));
        assertEquals(Arrays.asList("bob@work.example.com", "alice@work.example.com", "carol@example.com"),
                column(CalendarContract.Attendees.CONTENT_URI, "attendeeEmail", "event_id=" + id));
        // While copy_organizers is ticked, the organizer field is carried over from the source.
        assertEquals(Arrays.asList("bob@work.example.com"), column(CalendarContract.Events.CONTENT_URI, "organizer", "_id=" + id));

        // Unticked, the next copy leaves the organizer and its attendee row out.
        click(options, "copy_organizers");
        // The first copy is deleted; otherwise get(0), ordered by _id, would return the old row
        // instead of the new one.
        RuntimeEnvironment.getApplication().getContentResolver().delete(CalendarContract.Events.CONTENT_URI, "_id=" + id, null);
        copy(main);
        id = column(CalendarContract.Events.CONTENT_URI, "_id", "calendar_id=1 AND title='Squad meeting'").get(0);
        // The row exists but its organizer is empty, so the column reads back as a single null
        // entry.
        assertEquals(Arrays.asList((String) null), column(CalendarContract.Events.CONTENT_URI, "organizer", "_id=" + id));
        assertEquals(Arrays.asList("alice@work.example.com", "carol@example.com"),
                column(CalendarContract.Attendees.CONTENT_URI, "attendeeEmail", "event_id=" + id));
    }

    /** Each editor adds, edits (row tap) and deletes (action mode) rows, keeps them through a rotation and saves them all on Back or Up. */
    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void editorsAddEditDelete() throws Exception {
        // Two reminders and two replacements are seeded as JSON, so rows 0 and 1 exist when the
        // editors open. Attendees are not seeded and are added through the dialog.
        prefs.edit().putString("reminders", "[{\"method\":1,\"minutes\":10},{\"method\":2,\"minutes\":30}]")
                .putString("replacements", "[{\"search\":\"a\",\"replace\":\"b\",\"name\":true},{\"search\":\"c\",\"replace\":\"d\",\"location\":true}]").commit();
        AddAttendeesActivity attendees = editor(AddAttendeesActivity.class);
        for (String name : new String[]{"Ann", "Ben"}) {
            shadowOf(attendees).clickMenuItem(R.id.add_attendee);
            fill(name, name.toLowerCase() + "@example.com");
            press(AlertDialog.BUTTON_POSITIVE);
        }
        // Tapping row 0 reopens Ann's entry with its fields prefilled, and OK replaces that row in
        // place.
        tapRow(attendees, 0);
        assertEquals("Ann", Host.find(dialogView(), EditText.class).get(0).getText().toString());
        fill("Anna", "anna@example.com");
        press(AlertDialog.BUTTON_POSITIVE);
        // Row 1 is Ben. Deleting it leaves only the edited entry.
        deleteRow(attendees, 1);
        // After recreation the list must still hold both the edit and the deletion, as the JSON
        // saved on Up shows.
        attendees = rotate();
        shadowOf(attendees).clickMenuItem(android.R.id.home);
        assertEquals("[{\"name\":\"Anna\",\"email\":\"anna@example.com\"}]", prefs.getString("attendees", null));

        AddRemindersActivity reminders = editor(AddRemindersActivity.class);
        // Row 1 is the seeded method 2 at 30 minutes. Its spinners come up at positions 7 and 1,
        // and position 9 turns it into 60 minutes.
        tapRow(reminders, 1);
        List<Spinner> spinners = Host.find(dialogView(), Spinner.class);
        assertEquals(Arrays.asList(7, 1), Arrays.asList(spinners.get(0).getSelectedItemPosition(), spinners.get(1).getSelectedItemPosition()));
        spinners.get(0).setSelection(9);
        press(AlertDialog.BUTTON_POSITIVE);
        // Row 0, the 10-minute reminder, is deleted, so only the edited row is saved.
        deleteRow(reminders, 0);
        reminders = rotate();
        reminders.onBackPressed();
        assertEquals("[{\"method\":2,\"minutes\":60}]", prefs.getString("reminders", null));

        SearchAndReplaceActivity replacements = editor(SearchAndReplaceActivity.class);
        tapRow(replacements, 1);
        // The saved JSON shows the order: box 0 is ignore-case, and boxes 1 to 5 are name,
        // description, location, attendee name and attendee e-mail. The seeded row 1 has only
        // location ticked.
        List<CheckBox> boxes = Host.find(dialogView(), CheckBox.class);
        assertFalse(boxes.get(1).isChecked() || !boxes.get(3).isChecked());
        // The search text stays c and the replacement becomes e.
        fill("c", "e");
        boxes.get(0).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        deleteRow(replacements, 0);
        replacements = rotate();
        replacements.onBackPressed();
        // All six flags are written out, including those missing from the seeded JSON.
        assertEquals("[{\"search\":\"c\",\"replace\":\"e\",\"name\":false,\"description\":false,\"location\":true,"
                + "\"attendeeName\":false,\"attendeeEmail\":false,\"ignoreCase\":true}]", prefs.getString("replacements", null));
    }

    /** OK needs a name and a valid e-mail for an attendee; a search text and at least one field for a replacement. */
    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void editorsValidate() throws Exception {
        shadowOf(editor(AddAttendeesActivity.class)).clickMenuItem(R.id.add_attendee);
        // Each case holds a name, an e-mail and whether OK should be enabled. An empty name, a
        // domain without a dot, a space and an empty local part are refused.
        String[][] cases = {{"", "carol@example.com", "false"}, {"Carol", "carol@example", "false"}, {"Carol", "carol example.com", "false"},
                {"Carol", "@example.com", "false"}, {"Carol", "carol.x@mail.example.org", "true"}};
        for (String[] c : cases) {
            fill(c[0], c[1]);
            // OK is re-evaluated as the text changes, without being pressed. The assertion message
            // names the case that failed.
            assertEquals(c[0] + " " + c[1], Boolean.valueOf(c[2]), ok().isEnabled());
        }

        shadowOf(editor(SearchAndReplaceActivity.class)).clickMenuItem(R.id.add_replacement);
        assertFalse("empty search text", ok().isEnabled());
        // The replacement text may stay empty. A new replacement starts with at least one field
        // ticked, so OK is already enabled.
        fill("Team", "");
        assertTrue(ok().isEnabled());
        List<CheckBox> boxes = Host.find(dialogView(), CheckBox.class);
        // Unticks the five field boxes, 1 to 5, and leaves box 0 as it is. With no field ticked OK
        // is disabled, and ticking box 5 alone is enough to enable it.
        for (CheckBox field : boxes.subList(1, 6)) {
            field.setChecked(false);
        }
        assertFalse("no field", ok().isEnabled());
        boxes.get(5).setChecked(true);
        assertTrue(ok().isEnabled());
    }

    /** Unpaid: the editors' OK stores nothing, a colour gives the pro dialog, the time-shift slider is locked. */
    @Test
    public void unpaidOptionsLocked() throws Exception {
        Host.installCalendars(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CALENDAR",
                "android.permission.WRITE_CALENDAR", "android.permission.GET_ACCOUNTS");
        prefs.edit().putString("target_calendar", "1").commit();
        AddAttendeesActivity attendees = editor(AddAttendeesActivity.class);
        shadowOf(attendees).clickMenuItem(R.id.add_attendee);
        // The unpaid add dialog carries exactly one upgrade banner.
        assertEquals(1, Host.find(dialogView(), UpgradeBannerView.class).size());
        fill("Carol", "carol@example.com");
        press(AlertDialog.BUTTON_POSITIVE);
        attendees.onBackPressed();
        // After Back the attendees key holds an empty JSON array, so the OK press above added
        // nothing.
        assertEquals("[]", prefs.getString("attendees", null));

        CopyOptionsActivity options = editor(CopyOptionsActivity.class);
        // Tapping the first swatch while unpaid shows the pro-version dialog and leaves colorKey
        // unset.
        click(options, "event_color");
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.colors)).getChildAt(0).performClick();
        idle();
        assertTrue(Host.dialog().contains(options.getString(R.string.feature_pro_version)));
        assertFalse(prefs.contains("colorKey"));
        click(options, "start_time_shift");
        // The time-shift dialog still opens, but its slider is disabled.
        assertFalse(Host.find(dialogView(), SeekBar.class).get(0).isEnabled());
    }

    /** The slider's 72 steps: 15 min for 12 steps from the middle, then 30 min for 6, then hours, to ±24 h. */
    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void timeShiftSteps() throws Exception {
        CopyOptionsActivity options = editor(CopyOptionsActivity.class);
        // Each row is slider progress, stored minutes and label. From the middle at 36, 12 steps
        // of 15 min reach 48 = 180, then 6 steps of 30 min reach 54 = 360, then hours: 55 = 420
        // and 72 = 360 + 18×60 = 1440. Below the middle it mirrors, so 23 is 13 steps down: −180 −
        // 30 = −210.
        Object[][] steps = {{36, 0, "±0"}, {37, 15, "+15 min"}, {48, 180, "+3 h"}, {49, 210, "+3 h 30 min"}, {54, 360, "+6 h"},
                {55, 420, "+7 h"}, {72, 1440, "+24 h"}, {35, -15, "-15 min"}, {23, -210, "-3 h 30 min"}, {0, -1440, "-24 h"}};
        for (Object[] step : steps) {
            assertEquals(step[2], shift(options, "end_time_shift", (Integer) step[0]));
            // The stored offset is read back from the profile for every step, so the label and the
            // saved minutes are checked against each other.
            assertEquals(step[1], TimeOffsetPreference.readOffsetMinutes(prefs, "end_time_shift"));
        }
        // Only end_time_shift was set, so the start shift must still read 0.
        assertEquals(0, TimeOffsetPreference.readOffsetMinutes(prefs, "start_time_shift"));
    }

    /** Sets the slider of a time-shift entry, checks its label, presses OK and returns the entry's summary. */
    private static String shift(CopyOptionsActivity options, String key, int progress) {
        click(options, key);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar bar = Host.find(dialog.getWindow().getDecorView(), SeekBar.class).get(0);
        // Every time-shift dialog has 72 steps, whichever key opened it.
        assertEquals(72, bar.getMax());
        bar.setProgress(progress);
        // The label is the first child of the slider's parent and is updated by setProgress before
        // OK is pressed.
        String label = ((TextView) ((ViewGroup) bar.getParent()).getChildAt(0)).getText().toString();
        ((android.app.AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After OK, the entry's summary must match the label the dialog showed.
        assertEquals(label, options.findPreference(key).getSummary().toString());
        return label;
    }

    /**
     * Builds the editor for the Default profile and keeps its controller for rotate().
     */
    private <T extends Activity> T editor(Class<T> type) {
        editor = Robolectric.buildActivity(type, new Intent().putExtra("profile", "Default")).setup();
        return type.cast(editor.get());
    }

    /** Recreates the last editor as a rotation does. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T rotate() {
        // recreate() runs the destroy-and-create cycle with saved instance state and returns the
        // new instance. References to the old activity are stale afterwards.
        return (T) editor.recreate().get();
    }

    private static <T extends Activity> T open(PreferenceActivity options, String key, Class<T> type) {
        click(options, key);
        Intent intent = shadowOf(options).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void click(PreferenceActivity activity, String key) {
        // performClick needs the preference screen. The idle lets the resulting dialog or started
        // intent appear.
        activity.findPreference(key).performClick(activity.getPreferenceScreen());
        idle();
    }

    /**
     * The position is passed as both position and id, with a null view.
     */
    private static void tapRow(Activity editor, int position) {
        ((ListView) editor.findViewById(android.R.id.list)).performItemClick(null, position, position);
        idle();
    }

    /** Long-presses the row, then presses delete in the action mode. */
    private static void deleteRow(Activity editor, int position) {
        ListView list = (ListView) editor.findViewById(android.R.id.list);
        // The long press starts selection of the row. The adapter also serves as the action-mode
        // callback, so delete is pressed on it directly with a null mode.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ((ActionMode.Callback) list.getAdapter()).onActionItemClicked(null, new RoboMenuItem(R.id.delete));
        idle();
    }

    /** Types into the first two text fields of the open dialog. */
    private static void fill(String first, String second) {
        // The first field is the name or the search text, and the second is the e-mail or the
        // replacement.
        List<EditText> fields = Host.find(dialogView(), EditText.class);
        fields.get(0).setText(first);
        fields.get(1).setText(second);
    }

    /**
     * Always reads the most recent dialog, so the dialog must have been opened just before.
     */
    private static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static View ok() {
        // Returns the OK button so its enabled state can be checked without pressing it.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static void idle() {
        // Runs the main-looper tasks due within the next 100 ms, which covers the posted dialog
        // and summary updates these tests wait for.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static long time(String column, String eventId) {
        // Parses one event's timestamp column. The copy's times are compared against event 4's.
        return Long.parseLong(column(CalendarContract.Events.CONTENT_URI, column, "_id=" + eventId).get(0));
    }

    /** A column of the provider's rows that match the selection, by id. */
    private static List<String> column(android.net.Uri uri, String column, String selection) {
        List<String> values = new ArrayList<>();
        // Rows are sorted by _id, so lists compare in insertion order. The cursor is closed by the
        // try-with-resources.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{column}, selection, null, "_id")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /** Starts a copy with the main screen's button and confirms each dialog up to the result. */
    private static void copy(MainActivity main) throws Exception {
        // The first FloatingActionButton under the root view starts the copy.
        Host.find(main.findViewById(R.id.root), FloatingActionButton.class).get(0).performClick();
        // Each round idles the looper and confirms any AlertDialog that is showing. The loop
        // returns right after confirming the dialog whose text contains the result title.
        for (int i = 0; i < 1000; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                // The text is read before the click, because confirming closes the dialog.
                boolean result = Host.dialog().contains(main.getString(R.string.resultTitle));
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                if (result) {
                    return;
                }
            }
            // The real-time sleep gives work outside the main looper time to advance between
            // idles.
            Thread.sleep(10);
        }
        // Reached only after 1000 rounds pass without a result dialog.
        fail("no result");
    }
}
