/*
 * Robolectric tests for a profile's filter screen. Each test opens FiltersActivity over calendar
 * data written from DATA, drives one or more preference dialogs, then checks the stored
 * preference, the entry's summary and the titles that CalendarSync.fetchEvents returns. The
 * helpers share state through the fields: open sets prefs, controller and filters, and click,
 * summary and fetched all read them, so open must run first (the main-screen test sets filters
 * itself). Dialog steps end by idling the main looper so that listeners and summary updates have
 * run before the asserts. Tests that use the ShadowPaid shadow take the pro paths; the others see
 * the unpaid behaviour.
 */
package com.ralralor.copyevents.filter;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralralor.copyevents.AppStart;
import com.ralralor.copyevents.CalendarHelper;
import com.ralralor.copyevents.Host;
import com.ralralor.copyevents.MainActivity;
import com.ralralor.copyevents.R;
import com.ralralor.copyevents.SettingsFragment;
import com.ralralor.copyevents.ShadowPaid;
import com.ralralor.copyevents.b.CalendarSync;
import com.ralralor.copyevents.profiles.ProfileManager;
import com.ralralor.copyevents.util.RangeSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The filters screen of a profile: each entry stores its setting, shows it, and changes what the fetch returns. */
@RunWith(RobolectricTestRunner.class)
public class FiltersTest {
    /** Calendar 1 holds five events, one per filter case; calendar 2 is the target. */
    private static final String DATA = ("{'calendars': [{'_id': 1, 'account_name': 'a@x.com', 'account_type': 'com.google', 'calendar_displayName': 'Personal'},"
            + " {'_id': 2, 'account_name': 'a@x.com', 'account_type': 'com.google', 'calendar_displayName': 'Work'}], 'events': ["
            + "{'calendar_id': 1, 'title': 'Old', 'dtstart': '-40d 07:00', 'duration': 'PT1H', 'availability': 0},"
            + "{'calendar_id': 1, 'title': 'Recent', 'dtstart': '-3d 12:00', 'duration': 'PT1H', 'availability': 1, 'accessLevel': 2, 'eventStatus': 2},"
            + "{'calendar_id': 1, 'title': 'Soon', 'dtstart': '+3d 18:00', 'duration': 'PT1H', 'availability': 2, 'accessLevel': 3, 'selfAttendeeStatus': 2},"
            + "{'calendar_id': 1, 'title': 'Later', 'dtstart': '+40d 23:00', 'duration': 'PT1H', 'availabilityStatus': 3, 'accessLevel': 1},"
            + "{'calendar_id': 1, 'title': 'Holiday', 'allDay': 1, 'dtstart': '+5d', 'dtend': '+6d', 'availability': 9}]}").replace('\'', '"');

    /**
     * The test application, used as the context for the profile prefs and the fetch.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The "Test" profile's preferences, set in open; asserts read stored filter values from here,
     * and fetched passes them to the fetch.
     */
    private SharedPreferences prefs;
    /**
     * Kept so that textFilters can pause and resume the filters screen, which refreshes its entry
     * titles.
     */
    private ActivityController<FiltersActivity> controller;
    private FiltersActivity filters;

    /** Filters from the main screen; unticking Busy changes the summary and the confirmation's count. */
    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void availabilityFilterChangesConfirmation() throws Exception {
        Host.installCalendars(null);
        MainActivity main = AppStart.launch();
        // The main screen keeps a static set of excluded event ids; it is cleared through
        // reflection so that ids left by an earlier step or test can't lower the counts in the
        // confirmation.
        Field excluded = MainActivity.class.getDeclaredField("excludedEventIds");
        excluded.setAccessible(true);
        ((Set<?>) excluded.get(null)).clear();
        new ProfileManager(main).getSelectedProfilePrefs().edit()
                .putString("source_calendar", "1").putString("target_calendar", "2").commit();
        // Before any filter is set, the confirmation counts 3 events from source calendar 1.
        assertEquals("Copy 3 of 3 events to Work?", confirmation(main));

        Preference entry = ((SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_placeholder))
                .findPreference("filters");
        shadowOf(main).clearNextStartedActivities();
        // Calls the entry's click listener directly; the started intent is then captured and used
        // to build FiltersActivity, because Robolectric does not launch it.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The intent must carry the selected profile's name under "profile", otherwise the screen
        // would edit another profile's filters.
        assertEquals(new ProfileManager(main).getSelectedProfile(), intent.getStringExtra("profile"));
        filters = Robolectric.buildActivity(FiltersActivity.class, intent).setup().get();
        assertEquals("Free, Busy, Tentative, Away", summary("availability"));
        // Position 1 is Busy: clicking it unticks it, and OK stores the new subset.
        AlertDialog dialog = (AlertDialog) click("availability");
        dialog.getListView().performItemClick(null, 1, 1);
        ok(dialog);
        assertEquals("Free, Tentative, Away", summary("availability"));
        // Back on the main screen, the next preview must reflect the stored filter, so the 3
        // events drop to 1.
        filters.finish();

        assertEquals("Copy 1 of 1 event to Work?", confirmation(main));
    }

    /** Unpaid: the cancelled-events box works, warns once when remembered; the pro dialogs are disabled. */
    @Test
    public void cancelledEventsAndUnpaidDialogs() throws Exception {
        // With no filter set, all five events of calendar 1 are returned.
        open();
        assertEquals(Arrays.asList("Holiday", "Later", "Old", "Recent", "Soon"), fetched());
        // Ticking the box first shows a warning, and its message is checked.
        Dialog warning = click("cancelled_events");
        assertEquals(filters.getString(R.string.cancelled_events_warning), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // The dialog's first checkbox is ticked so that the choice is remembered and the warning
        // is not shown again.
        Host.find(warning.getWindow().getDecorView(), CheckBox.class).get(0).performClick();
        ok(warning);
        // Recent (eventStatus 2) and Soon (selfAttendeeStatus 2) are now left out, and the other
        // three stay.
        assertEquals(Arrays.asList("Holiday", "Later", "Old"), fetched());
        click("cancelled_events");
        // The second click toggles the box back without a warning, and all five events return.
        assertEquals(Arrays.asList("Holiday", "Later", "Old", "Recent", "Soon"), fetched());
        click("cancelled_events");
        // The third click turns the box off again; no new dialog opened, so the latest dialog is
        // still the first warning.
        assertTrue("remembered: no second warning", ShadowDialog.getLatestDialog() == warning);
        // Checked against a default of true, so a missing key would fail the assert.
        assertFalse(prefs.getBoolean("cancelled_events", true));

        AlertDialog availability = (AlertDialog) click("availability");
        // Unpaid, the availability dialog still opens, but its list is disabled.
        assertFalse(availability.getListView().isEnabled());
    }

    /** Past and future windows: all / newer / older, with number and unit; OK needs a number. */
    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void timeWindows() throws Exception {
        open();
        assertEquals("All", summary("past_filter"));
        AlertDialog dialog = (AlertDialog) click("past_filter");
        // With "newer" (radio 1) picked and the number still empty, OK must stay disabled.
        Host.find(dialog.getWindow().getDecorView(), RadioButton.class).get(1).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // "Newer than 100 hours" drops only Old, 40 days back; the past window leaves the future
        // events alone.
        window(dialog, 1, "100", 0);
        assertEquals("Newer than 100 hours", summary("past_filter"));
        assertEquals(Arrays.asList("Holiday", "Later", "Recent", "Soon"), fetched());

        // With this future setting, only Later, 40 days ahead, drops out.
        window((AlertDialog) click("future_filter"), 2, "2", 2);
        assertEquals("Older than 2 weeks", summary("future_filter"));
        assertEquals(Arrays.asList("Holiday", "Recent", "Soon"), fetched());

        // With both windows changed, the fetch keeps Old in the past and Later in the future, so
        // Recent (3 days back), Soon (3 days ahead) and Holiday (5 days ahead) all go.
        window((AlertDialog) click("past_filter"), 2, "1", 3);
        assertEquals("Older than 1 month", summary("past_filter"));
        window((AlertDialog) click("future_filter"), 1, "10", 1);
        assertEquals("Newer than 10 days", summary("future_filter"));
        assertEquals(Arrays.asList("Later", "Old"), fetched());

        // Radio 0 ("all") needs no number, so window skips the text and the unit. Recent comes
        // back, while the future window still excludes Soon and Holiday.
        window((AlertDialog) click("past_filter"), 0, null, 0);
        assertEquals("All", summary("past_filter"));
        assertEquals(Arrays.asList("Later", "Old", "Recent"), fetched());
    }

    /** Availability: a multi-choice of four; a subset keeps its events, all four is no filter (unknown passes too). */
    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void availability() throws Exception {
        open();
        AlertDialog dialog = (AlertDialog) click("availability");
        // Unticks Busy (1) and Tentative (2), leaving Free and Away.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getListView().performItemClick(null, 2, 2);
        ok(dialog);
        assertEquals("Free, Away", summary("availability"));
        // Only Later and Recent pass this subset; Holiday, whose availability in DATA is 9, is
        // left out.
        assertEquals(Arrays.asList("Later", "Recent"), fetched());

        dialog = (AlertDialog) click("availability");
        // Ticking Busy again adds Old.
        dialog.getListView().performItemClick(null, 1, 1);
        ok(dialog);
        assertEquals(Arrays.asList("Later", "Old", "Recent"), fetched());
        dialog = (AlertDialog) click("availability");
        // Ticking Tentative again makes all four; the pref then stores "all" rather than a list,
        // and Holiday returns with the rest, so a full set filters nothing.
        dialog.getListView().performItemClick(null, 2, 2);
        ok(dialog);
        assertEquals("all", prefs.getString("availability", null));
        assertEquals("Free, Busy, Tentative, Away", summary("availability"));
        assertEquals(Arrays.asList("Holiday", "Later", "Old", "Recent", "Soon"), fetched());
    }

    /** Privacy, day of week and time of day: each dialog stores its choice, shows it and narrows the fetch. */
    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void privacyWeekdayTimeOfDay() throws Exception {
        open();
        ((AlertDialog) click("privacy")).getListView().performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        assertEquals("Private", summary("privacy"));
        // Only Recent has accessLevel 2 in DATA.
        assertEquals(Arrays.asList("Recent"), fetched());
        ((AlertDialog) click("privacy")).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(5, fetched().size());

        // Soon's weekday is computed the way DATA places it, 3 days from now.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.DATE, 3);
        // Box ids in Calendar.DAY_OF_WEEK order, Sunday first, so day - 1 indexes them.
        int[] days = {R.id.sun, R.id.mon, R.id.tue, R.id.wed, R.id.thu, R.id.fri, R.id.sat};
        int day = soon.get(Calendar.DAY_OF_WEEK);
        Dialog dialog = click("day_of_week_filter");
        dialog.findViewById(days[day - 1]).performClick();
        ok(dialog);
        // The pref is a 7-bit mask with bit day - 1 for each weekday, and 127 is all seven set.
        // For example, with Soon on a Wednesday (day 4) the stored value is 127 - 8 = 119.
        assertEquals(Integer.toString(127 - (1 << (day - 1))), prefs.getString("day_of_week_filter", null));
        String names = summary("day_of_week_filter");
        // The summary lists the six remaining day names and leaves out the unticked one.
        assertEquals(6, names.split(", ").length);
        assertFalse(names.contains(((TextView) dialog.findViewById(days[day - 1])).getText()));
        // Only Soon drops: the other events are 43, 6, 37 and 2 days away from it, none a multiple
        // of 7, so none share its weekday.
        assertEquals(Arrays.asList("Holiday", "Later", "Old", "Recent"), fetched());

        // The default range, before any change, shows as 00:00 to 00:00.
        assertEquals("00:00 \u2014 00:00", summary("time_of_day_filter"));
        dialog = click("time_of_day_filter");
        RangeSeekBar<Integer> bar = Host.find(dialog.getWindow().getDecorView(), RangeSeekBar.class).get(0);
        // As the summary shows, the bar counts in 15-minute steps: 40 × 15 = 600 minutes is 10:00,
        // and 74 × 15 = 1110 minutes is 18:30.
        bar.setSelectedMinValue(40);
        bar.setSelectedMaxValue(74);
        ok(dialog);
        assertEquals("10:00 \u2014 18:30", summary("time_of_day_filter"));
        // Recent (12:00) and the all-day Holiday pass; Old (07:00) and Later (23:00) fall outside
        // the range, and Soon is still excluded by its weekday.
        assertEquals(Arrays.asList("Holiday", "Recent"), fetched());
    }

    /** Text filters: added in the edit dialog, match all / any, checked ones deleted in the action mode. */
    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void textFilters() throws Exception {
        open();
        // This entry starts TextFiltersActivity instead of a dialog; its intent is taken from the
        // filters screen's started activities.
        click("text_filters");
        TextFiltersActivity list = Robolectric.buildActivity(TextFiltersActivity.class,
                shadowOf(filters).getNextStartedActivity()).setup().get();
        addFilter(list, "o");
        addFilter(list, "l");
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        // In "match all" mode a title must contain both "o" and "l". Old passes with a capital O,
        // so matching ignores case.
        assertEquals(Arrays.asList("Holiday", "Old"), fetched());

        // In "any" mode Later (capital L) and Soon (its o) also pass; the mode is stored as 1.
        shadowOf(list).clickMenuItem(R.id.filter_match_mode_any);
        assertEquals(1, prefs.getInt("filter_match_mode", 0));
        assertEquals(Arrays.asList("Holiday", "Later", "Old", "Soon"), fetched());

        // populateItems lays out the ListView's rows so that getChildAt returns a view.
        shadowOf(rows).populateItems();
        // Clicking row 0 opens the edit dialog of the first filter, which holds "o".
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText value = (EditText) ((ViewGroup) edit.findViewById(R.id.filter_values_container)).getChildAt(0);
        assertEquals("o", value.getText().toString());
        assertEquals("a text field", InputType.TYPE_CLASS_TEXT, value.getInputType() & InputType.TYPE_MASK_CLASS);
        value.setText("rec");
        ok(edit);
        // The filters are now "rec" and "l" in "any" mode: Recent joins, and Soon, which matched
        // only "o", drops.
        assertEquals(Arrays.asList("Holiday", "Later", "Old", "Recent"), fetched());

        shadowOf(rows).populateItems();
        // The long click starts the action mode with row 0 checked; its delete action then removes
        // that filter.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        list.getWindow().getDecorView().findViewById(R.id.delete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, rows.getAdapter().getCount());
        // Only the "l" filter remains, and it matches Holiday, Later and Old.
        assertEquals(Arrays.asList("Holiday", "Later", "Old"), fetched());
        // The entry's title count is read only when the filters screen resumes, so the screen is
        // paused and resumed before "(1)" is checked.
        controller.pause().resume();
        assertEquals(filters.getString(R.string.text_filters) + " (1)", filters.findPreference("text_filters").getTitle());
    }

    /**
     * Adds one text filter through the list's menu, keeping the spinner's default first field and
     * typing the value into the first value box.
     */
    private void addFilter(TextFiltersActivity list, String value) {
        shadowOf(list).clickMenuItem(R.id.add_filter);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, ((Spinner) dialog.findViewById(R.id.filter_field)).getSelectedItemPosition());
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.filter_values_container)).getChildAt(0)).setText(value);
        ok(dialog);
        // A filter's id is the time of its first save: the next one is saved a second later.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Fills calendar 1 with the five cases and opens the filters of profile "Test", whose source it is. */
    private void open() throws Exception {
        // The pro shadow instruments the app, whose clock is then Robolectric's: set it to today.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        // DATA goes through a temporary file because installCalendars takes a path; deleteOnExit
        // removes the file when the run ends.
        File data = File.createTempFile("filters", ".json");
        data.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(data)) {
            out.write(DATA.getBytes(StandardCharsets.UTF_8));
        }
        Host.installCalendars(data.getPath());
        prefs = new ProfileManager(app).getProfilePrefs("Test");
        // Source 1 and target 2 are the calendar ids used in DATA.
        prefs.edit().putString("source_calendar", "1").putString("target_calendar", "2").commit();
        // The intent's "profile" extra selects which profile's filters the screen edits.
        controller = Robolectric.buildActivity(FiltersActivity.class,
                new Intent(app, FiltersActivity.class).putExtra("profile", "Test")).setup();
        filters = controller.get();
    }

    /**
     * Runs the same fetch the copy uses for profile "Test" and flattens every returned event list
     * into titles. Sorting makes the result independent of map and row order, so tests compare
     * against alphabetical lists.
     */
    private List<String> fetched() {
        List<String> titles = new ArrayList<>();
        for (List<ContentValues> events : CalendarSync.fetchEvents(app, new CalendarHelper(app), "Test", prefs).values()) {
            for (ContentValues event : events) {
                titles.add(event.getAsString("title"));
            }
        }
        Collections.sort(titles);
        return titles;
    }

    /** Clicks the radio (0 all, 1 newer, 2 older), types the number, picks the unit (0 hours .. 3 months), OK. */
    private void window(AlertDialog dialog, int radio, String number, int unit) {
        View root = dialog.getWindow().getDecorView();
        // Radio buttons are found in view order: 0 all, 1 newer, 2 older.
        Host.find(root, RadioButton.class).get(radio).performClick();
        ShadowLooper.idleMainLooper();
        // For "all", the number and unit fields are left untouched.
        if (number != null) {
            Host.find(root, EditText.class).get(0).setText(number);
            Host.find(root, Spinner.class).get(0).setSelection(unit);
        }
        ok(dialog);
    }

    /** Clicks the entry as the list does. */
    private Dialog click(String key) {
        PreferenceScreen screen = filters.getPreferenceScreen();
        // Finds the entry's position in the screen's root adapter and clicks it the way the list
        // would, so the preference's own click handling runs.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        // Idling lets the dialog show before it is fetched. If the click opened no dialog, the
        // previous latest dialog is returned, which cancelledEventsAndUnpaidDialogs relies on.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private String summary(String key) {
        // String.valueOf turns a null summary into "null" rather than throwing.
        return String.valueOf(filters.findPreference(key).getSummary());
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Starts the fetch with the main screen's button and returns the confirmation's text, closing it. */
    private static String confirmation(MainActivity main) throws InterruptedException {
        ArrayList<View> fab = new ArrayList<>();
        // The preview button is found by its content description, which is the preview string.
        main.findViewById(R.id.root).findViewsWithText(fab, main.getString(R.string.preview), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The dialog shown before the click is remembered, so only a newly shown one counts.
        Dialog before = ShadowDialog.getLatestDialog();
        fab.get(0).performClick();
        // The confirmation is not ready right after the click, so this polls every 50 ms, up to
        // 200 times (10 seconds), idling the main looper each time, until a new AlertDialog is the
        // latest; any other kind of dialog shown meanwhile is waited past.
        for (int i = 0; i < 200 && (ShadowDialog.getLatestDialog() == before || !(ShadowDialog.getLatestDialog() instanceof AlertDialog)); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissing it leaves the main screen ready for the next confirmation.
        dialog.dismiss();
        return message;
    }
}
