/*
 * Robolectric tests of the main screen as the app starts it. They cover the screen dump and hint
 * printed at start, the calendar pickers, the mode dialog with and without the paid shadow, the
 * permission request, the shown-once calendar messages, the drawer links and the start-button
 * checks. Most tests install the fake calendars, launch through AppStart, and drive settings
 * entries by calling their click listeners directly. Results are read from the latest dialog, the
 * shared preferences and preference summaries, each after a main-looper idle so posted changes
 * have landed.
 */
package com.ralralor.copyevents;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen from the app's start: pickers, mode, permissions, messages, drawer links, validation. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The start prints the toolbar, drawer, settings with summaries and the no-pro dialog; then the hint. */
    @Test
    public void startShowsMainScreenThenHint() throws Exception {
        Host.installCalendars(null);
        // System.out is swapped for a buffer during launch so the dump printed at start can be
        // checked. The finally restores it even if launch throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        MainActivity main;
        try {
            main = AppStart.launch();
        } finally {
            System.setOut(out);
        }
        // Only what was printed before the closing-the-dialog marker is checked, that is, the
        // screen while the free-version dialog was up.
        String first = printed.toString("UTF-8").split("-- closing the dialog")[0];
        for (String line : new String[]{"== Toolbar\n  Copy Events\n", "== Drawer\n  * Default\n", "  Back up profiles\n",
                "  Restore profiles\n", "  Send feedback\n", "  Rate this app\n", "  Privacy policy\n",
                "  Source calendars: None selected\n", "  Target calendar: None selected\n", "  Schedule: Disabled\n",
                "  Filters: ", "  Copy options: ", "  -- Advanced options: ", "== Dialog\n  Copy Events\n  This is the free version",
                "  [Continue]\n"}) {
            assertTrue(line + " in\n" + first, first.contains(line));
        }
        // The hint snackbar must not be printed while that dialog is still open.
        assertFalse("no hint over the dialog", first.contains("== Snackbar"));

        // Once launch has returned, the hint snackbar is on screen and the mode reads Copy.
        String screen = Host.mainScreen(main);
        assertTrue(screen, screen.contains("  Mode: Copy\n") && screen.contains("== Snackbar\n  " + main.getString(R.string.fab_preview_info)));
        // The hint's flag is kept in the default preferences, not in a profile's. It stays false
        // until the snackbar action is pressed.
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(main);
        assertFalse(defaults.getBoolean("fab_preview_info", false));
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertTrue(defaults.getBoolean("fab_preview_info", false));
    }

    /** Source picker: several calendars, summary names them; target picker: writable calendars only, one tap. */
    @Test
    public void calendarPickersSetSummaries() throws Exception {
        MainActivity main = start();
        click(main, "source_calendar");
        // The source picker lists every calendar, including the read-only one, each with a
        // bracketed number.
        List<CompoundButton> boxes = buttons(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(Arrays.asList("Personal (3)", "Public holidays (1)", "Work (2)"), texts(boxes));
        // Ticking the first and third (Personal, Work) stores their ids as 1,2. The summary joins
        // both formatted titles with a comma.
        boxes.get(0).performClick();
        boxes.get(2).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1,2", pref(main, "source_calendar").getSharedPreferences().getString("source_calendar", ""));
        assertEquals(CalendarHelper.formatTitle(main, "Personal", "alice@example.com", true) + ", "
                + CalendarHelper.formatTitle(main, "Work", "alice@work.example.com", true), pref(main, "source_calendar").getSummary());

        click(main, "target_calendar");
        Dialog picker = ShadowDialog.getLatestDialog();
        List<CompoundButton> radios = buttons(picker.getWindow().getDecorView());
        // Public holidays is missing because the target picker offers writable calendars only.
        assertEquals(Arrays.asList("Personal (3)", "Work (2)"), texts(radios));
        radios.get(1).performClick();
        // A single radio tap closes the picker without OK. 600 ms of looper time pass before
        // checking that it is gone.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertFalse(picker.isShowing());
        assertEquals(CalendarHelper.formatTitle(main, "Work", "alice@work.example.com", true), pref(main, "target_calendar").getSummary());
    }

    /** Unpaid: copy is saved and named; mirror and move give the pro dialog and are not saved. */
    @Test
    public void modeDialogUnpaid() throws Exception {
        MainActivity main = start();
        SharedPreferences prefs = pref(main, "mode").getSharedPreferences();
        // Each pro mode, once confirmed, shows the pro-version dialog and leaves the mode key
        // absent.
        for (int mode : new int[]{R.id.mode_mirror, R.id.mode_move}) {
            openMode(main).findViewById(mode).performClick();
            press(AlertDialog.BUTTON_POSITIVE);
            assertTrue(Host.dialog().contains(main.getString(R.string.feature_pro_version)));
            assertFalse(prefs.contains("mode"));
        }
        // Copy is accepted, stored as copy and shown as Copy.
        openMode(main).findViewById(R.id.mode_copy).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("copy", prefs.getString("mode", null));
        assertEquals("Copy", pref(main, "mode").getSummary().toString());
    }

    /** Paid: mirror is saved and named; move with a read-only source is refused with its message. */
    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void modeDialogPaid() throws Exception {
        MainActivity main = start();
        SharedPreferences prefs = pref(main, "mode").getSharedPreferences();
        openMode(main).findViewById(R.id.mode_mirror).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("mirror", prefs.getString("mode", null));
        assertEquals("Mirror", pref(main, "mode").getSummary().toString());

        // Sources 1 and 3 include a calendar that cannot be written, so move is refused with the
        // read-only message and the mode stays mirror.
        prefs.edit().putString("source_calendar", "1,3").commit();
        openMode(main).findViewById(R.id.mode_move).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.source_calendar_read_only), message());
        assertEquals("mirror", prefs.getString("mode", null));
    }

    /** Without the permissions the app asks for all three and lists nothing; once granted the calendars appear. */
    @Test
    public void permissionsAskedThenCalendarsAppear() throws Exception {
        Host.installCalendars(null);
        // Built directly rather than through AppStart, so no permission has been granted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ShadowLooper.idleMainLooper();
        // The start dialog is dismissed first, and the permission request follows it.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // All three permissions are asked for in a single request, in this order.
        assertArrayEquals(new String[]{"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR",
                "android.permission.GET_ACCOUNTS"}, request.requestedPermissions);
        click(main, "source_calendar");
        // Without permission the source picker finds no calendars and shows that message instead
        // of a list.
        assertEquals(main.getString(R.string.no_calendars_found), message());

        shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[3];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The grant is applied to the app and then reported with the request's own code. This also
        // closes the no-calendars message.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertFalse("the message is closed", ShadowDialog.getLatestDialog().isShowing());
        // After pause and resume the calendars are read again, and the source picker lists all
        // three.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        click(main, "source_calendar");
        assertEquals(3, buttons(ShadowDialog.getLatestDialog().getWindow().getDecorView()).size());
    }

    /** refreshCalendars: one calendar, none, only read-only ones; each message once, the first two share a flag; the target picker gives the last too. */
    @Test
    public void calendarMessagesShownOnce() throws Exception {
        Host.installCalendars(null);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Only calendar 1 is left, so refreshCalendars shows the one-calendar message.
        resolver.delete(CalendarContract.Calendars.CONTENT_URI, "_id<>1", null);
        MainActivity main = AppStart.launch();
        main.refreshCalendars();
        assertEquals(1, shown(main.getString(R.string.one_calendar_found)));

        resolver.delete(CalendarContract.Calendars.CONTENT_URI, null, null);
        main.refreshCalendars();
        // With no calendars left the no-calendars message is not shown, because it shares the
        // shown-once flag with the one-calendar message shown above.
        assertEquals(0, shown(main.getString(R.string.no_calendars_found)));

        for (String name : new String[]{"Holidays", "Birthdays"}) {
            ContentValues calendar = new ContentValues();
            calendar.put("account_name", "a@example.com");
            calendar.put("ownerAccount", "a@example.com");
            calendar.put("calendar_displayName", name);
            // 200 is the provider's read-only access level, so neither new calendar is writable.
            calendar.put("calendar_access_level", 200);
            resolver.insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        }
        main.refreshCalendars();
        // Refreshing twice still shows the no-writable message only once.
        main.refreshCalendars();
        assertEquals(1, shown(main.getString(R.string.no_writable_calendars_found)));
        click(main, "target_calendar");
        // The target picker shows the message again despite the flag, which brings the count over
        // all dialogs to 2.
        assertEquals("the target picker gives the message too", 2, shown(main.getString(R.string.no_writable_calendars_found)));

        resolver.delete(CalendarContract.Calendars.CONTENT_URI, null, null);
        // A newly launched activity starts with the flag cleared, so the no-calendars message now
        // appears once.
        main = AppStart.launch();
        main.refreshCalendars();
        assertEquals(1, shown(main.getString(R.string.no_calendars_found)));
    }

    /** Drawer: privacy policy, rate and feedback start browser, store and mail chooser; a failure shows the toast. */
    @Test
    public void drawerLinksStartIntents() throws Exception {
        MainActivity main = start();
        Menu menu = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        menu.performIdentifierAction(R.id.privacy_policy, 0);
        // Each drawer item starts its intent at once. getNextStartedActivity consumes it, so the
        // next check sees the next intent.
        assertEquals("http://vendor.example/app/privacy/", shadowOf(main).getNextStartedActivity().getDataString());
        menu.performIdentifierAction(R.id.rate_app, 0);
        assertEquals("market://details?id=com.ralralor.copyevents", shadowOf(main).getNextStartedActivity().getDataString());
        menu.performIdentifierAction(R.id.send_feedback, 0);
        // Feedback starts a chooser whose EXTRA_INTENT is the e-mail intent.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // With activity checking on, startActivity fails when nothing resolves the intent, and the
        // app answers with the browser-failure toast.
        shadowOf(main.getApplication()).checkActivities(true);
        menu.performIdentifierAction(R.id.privacy_policy, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Failed to open browser.", ShadowToast.getTextOfLatestToast());
    }

    /** The start button with no source, no target, or the target among the sources: its message, no fetch. */
    @Test
    public void startButtonValidates() throws Exception {
        MainActivity main = start();
        SharedPreferences prefs = pref(main, "source_calendar").getSharedPreferences();
        View fab = find((ViewGroup) main.findViewById(R.id.root), FloatingActionButton.class).get(0);
        // Cleared first, so a fetch started by any click would leave it non-null.
        MainActivity.eventsByCalendar = null;
        // Each case is source, target and the string resource name of the expected message. The
        // pair 1,2 with target 2 puts the target among the sources.
        String[][] cases = {{"", "", "source_calendar_not_specified"}, {"1,2", "", "target_calendar_not_specified"},
                {"1,2", "2", "source_target_calendar_same"}};
        for (String[] c : cases) {
            prefs.edit().putString("source_calendar", c[0]).putString("target_calendar", c[1]).commit();
            fab.performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // The message resource is looked up by name, so each case can name it as plain text.
            assertEquals(main.getString(main.getResources().getIdentifier(c[2], "string", main.getPackageName())), message());
            assertNull(MainActivity.eventsByCalendar);
        }
    }

    /**
     * Installs the fake calendars and launches the app the usual way.
     */
    private static MainActivity start() throws Exception {
        Host.installCalendars(null);
        return AppStart.launch();
    }

    private static Preference pref(MainActivity main, String key) {
        // The settings fragment sits in the main placeholder, and its preferences are reached by
        // key.
        return ((SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_placeholder)).findPreference(key);
    }

    private static void click(MainActivity main, String key) {
        Preference preference = pref(main, key);
        // Calls the click listener directly rather than performClick, then runs the looper until
        // idle.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        ShadowLooper.idleMainLooper();
    }

    private static Dialog openMode(MainActivity main) {
        click(main, "mode");
        return ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // 200 ms of looper time let the dialogs and summaries that follow a press appear.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** The message of the open dialog. */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog has already been closed.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static int shown(String message) {
        int count = 0;
        // Counts every dialog shown during the test, open or closed, whose message text matches
        // exactly.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View text = dialog.findViewById(android.R.id.message);
            if (text != null && message.equals(((TextView) text).getText().toString())) {
                count++;
            }
        }
        return count;
    }

    private static List<CompoundButton> buttons(View root) {
        return find((ViewGroup) root, CompoundButton.class);
    }

    private static List<String> texts(List<CompoundButton> buttons) {
        List<String> texts = new ArrayList<>();
        for (CompoundButton button : buttons) {
            texts.add(button.getText().toString());
        }
        return texts;
    }

    /**
     * Collects views of the type depth-first in child order. A match that is itself a ViewGroup is
     * not searched further.
     */
    private static <T> List<T> find(ViewGroup group, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            } else if (child instanceof ViewGroup) {
                found.addAll(find((ViewGroup) child, type));
            }
        }
        return found;
    }
}
