/*
 * Tests the navigation drawer's profile features through the main screen. Tests seed profiles and
 * per-profile preferences with ProfileManager, launch, tap drawer entries or a row's popup menu,
 * and fill the name dialog. They then check the text dump from Host.mainScreen, the profile list
 * ProfileManager saved, and each profile's own preferences. Tests that need the paid version
 * install ShadowPaid through @Config; without it the pro dialog appears instead. Backup and
 * restore answer the document picker with receiveResult and a file in the cache dir; restore
 * finishes main and the helper builds the restarted screen from the intent it started.
 */
package com.ralralor.copyevents;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralralor.copyevents.profiles.ProfileManager;
import com.ralralor.copyevents.schedule.BootScheduler;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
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
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profiles of the drawer: select, add, rename, duplicate, delete, and their backup and restore.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    /**
     * The application context, shared with the activity under test, so ProfileManager objects made
     * here use the same stored preferences the screen reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Stores the profiles (the first one selected) and their settings, as the app saves them. */
    private void profiles(String... names) {
        // Copied into a CharSequence list to match saveProfiles. The first name becomes the
        // selected profile, so at least one name must be passed.
        List<CharSequence> list = new ArrayList<CharSequence>(Arrays.asList(names));
        new ProfileManager(context).saveProfiles(list, names[0]);
    }

    private SharedPreferences prefs(String profile) {
        // Each profile has its own preferences, separate from the others; tests seed them and
        // compare them through this.
        return new ProfileManager(context).getProfilePrefs(profile);
    }

    private MainActivity launch() throws Exception {
        // Calendar data has to be in place before launch so the source calendar names resolve on
        // screen.
        Host.installCalendars(null);
        MainActivity main = AppStart.launch();
        idle();
        return main;
    }

    private static void idle() {
        // Runs the main-thread tasks due within the next second, including posted ones, so each
        // step's effects show before the checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static NavigationView drawer(Activity main) {
        return (NavigationView) main.findViewById(R.id.navigation_view);
    }

    /**
     * A linear search of the drawer menu by visible title. It throws with the title rather than
     * returning null, so a missing entry fails clearly.
     */
    private static MenuItem drawerItem(Activity main, String title) {
        for (int i = 0; i < drawer(main).getMenu().size(); i++) {
            if (drawer(main).getMenu().getItem(i).getTitle().toString().equals(title)) {
                return drawer(main).getMenu().getItem(i);
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    /** Taps a drawer entry as the person does. */
    private static void tapDrawer(Activity main, String title) {
        ((MenuBuilder) drawer(main).getMenu()).performItemAction(drawerItem(main, title), 0);
        // Idling lets the switch, dialog or picker that the item starts take effect.
        idle();
    }

    /** Opens the menu of a profile's row and taps one of its entries. */
    private static void rowMenu(Activity main, String profile, String action) {
        // The row's action view opens the popup; the application shadow records it as the latest
        // popup.
        drawerItem(main, profile).getActionView().performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's content may wrap the list, so the search goes down the view tree.
        ListView list = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(action)) {
                // Entries are matched by their text and clicked by position with a null view, so
                // changing the menu's order does not break the helper.
                list.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no row action " + action);
    }

    /** The first view of the given type under a view. */
    private static <T extends View> T find(View view, Class<T> type) {
        // A depth-first search that checks the view itself before its children; it returns null
        // when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof check in the loop condition stops the search at leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types into the open input dialog and presses OK; returns the dialog. */
    private static AlertDialog enterName(String name) {
        // Idling first makes the dialog opened by the previous tap the latest one.
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        // The dialog is returned so callers can check whether it stayed open, which it does when
        // the name is rejected.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Backs up through the drawer and the document picker's answer (request code 1) into a file. */
    private static void backup(MainActivity main, File file) {
        tapDrawer(main, "Back up profiles");
        // Peeking reads the intent without using it up; the get on the next line then consumes the
        // same start and checks its request code.
        Intent picker = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals(1, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // The picker is answered with a file URI. The caller reads the file with no idling in
        // between, so the backup must be written by then.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Restores through the drawer and the picker's answer (request code 2); returns the restarted screen. */
    private static MainActivity restore(MainActivity main, File file) {
        tapDrawer(main, "Restore profiles");
        Intent picker = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals(2, shadowOf(main).getNextStartedActivityForResult().requestCode);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        // A restore ends with this toast and finishes main.
        assertEquals("Profiles restored.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        // Robolectric does not start the next activity itself, so a new MainActivity is built from
        // the restart intent.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        idle();
        return restarted;
    }

    @Test
    public void selectingAProfileShowsItsOwnSettings() throws Exception {
        profiles("Default", "Work");
        // Calendar "1" goes to Default and "2" to Work, so the screen shows which profile's
        // settings are active.
        prefs("Default").edit().putString("source_calendar", "1").commit();
        prefs("Work").edit().putString("source_calendar", "2").putString("schedule_notifications", "none").commit();
        MainActivity main = launch();
        // Default is selected first, so its source appears as Personal.
        assertTrue(Host.mainScreen(main).contains("Source calendars: Personal"));

        tapDrawer(main, "Work");
        String screen = Host.mainScreen(main);
        // The drawer dump marks the selected profile with "* ".
        assertTrue(screen, screen.contains("  * Work\n"));
        assertTrue(screen, screen.contains("Source calendars: Work (alice@work.example.com)"));
        assertTrue(screen, screen.contains("Schedule notifications: None"));
        // The selection is stored, not just shown.
        assertEquals("Work", new ProfileManager(context).getSelectedProfile());
    }

    @Test
    public void unpaidProfileChangesShowTheProDialog() throws Exception {
        MainActivity main = launch();
        // Without ShadowPaid, adding opens the pro dialog and the list keeps the single Default
        // profile that a first start has.
        main.onAddProfile(null);
        assertTrue(Host.dialog(), Host.dialog().contains(main.getString(R.string.feature_pro_version)));
        assertEquals(Arrays.asList("Default"), new ProfileManager(context).getProfiles());
    }

    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void addProfile() throws Exception {
        MainActivity main = launch();
        // The header's first Button opens the name dialog.
        find(drawer(main).getHeaderView(0), Button.class).performClick();
        idle();
        EditText name = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        // The mask keeps only the class bits, so any extra flags do not affect the check.
        assertEquals("a text field", InputType.TYPE_CLASS_TEXT, name.getInputType() & InputType.TYPE_MASK_CLASS);
        enterName("Work");
        String screen = Host.mainScreen(main);
        // The new profile is added and selected; it has no settings yet, so nothing is selected as
        // source.
        assertTrue(screen, screen.contains("  Default\n  * Work\n"));
        assertTrue(screen, screen.contains("Source calendars: None selected"));
        assertEquals(Arrays.asList("Default", "Work"), new ProfileManager(context).getProfiles());
    }

    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void renameProfile() throws Exception {
        profiles("Default");
        prefs("Default").edit().putString("source_calendar", "1").commit();
        MainActivity main = launch();
        rowMenu(main, "Default", "Rename profile");
        enterName("Home");
        String screen = Host.mainScreen(main);
        assertTrue(screen, screen.contains("== Drawer\n  * Home\n  Back up"));
        assertTrue(screen, screen.contains("Source calendars: Personal"));
        // Renaming moves the settings: Home shows Default's source, and Default's preferences are
        // emptied.
        assertTrue(prefs("Default").getAll().isEmpty());
    }

    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void duplicateProfileCopiesEverySetting() throws Exception {
        profiles("Default");
        // One value of each SharedPreferences type, so the equality check below covers every type
        // a copy must handle.
        prefs("Default").edit().putString("source_calendar", "1").putBoolean("past_events", false)
                .putInt("days", 5).putLong("time", 7L).putFloat("f", 1.5f)
                .putStringSet("set", new HashSet<String>(Arrays.asList("a", "b"))).commit();
        MainActivity main = launch();
        rowMenu(main, "Default", "Duplicate profile");
        enterName("Copy");
        // The copy is selected and listed above Default.
        assertTrue(Host.mainScreen(main).contains("  * Copy\n  Default\n"));
        assertEquals(prefs("Default").getAll(), prefs("Copy").getAll());
        assertTrue(Host.mainScreen(main).contains("Source calendars: Personal"));
    }

    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void deleteProfileCancelsItsAlarm() throws Exception {
        profiles("Default", "Work");
        prefs("Work").edit().putString("source_calendar", "2").commit();
        MainActivity main = launch();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Schedules one alarm for Work, so deleting can be seen to cancel it.
        BootScheduler.startAlarm(context, "Work", prefs("Work"), true);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        rowMenu(main, "Work", "Delete");
        assertTrue(Host.dialog().contains("Remove the profile Work"));
        pressOk();
        // Confirming the delete cancels the profile's alarm, removes it from the list and clears
        // its preferences, and Default stays selected.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(Arrays.asList("Default"), new ProfileManager(context).getProfiles());
        assertTrue(prefs("Work").getAll().isEmpty());
        assertTrue(Host.mainScreen(main).contains("== Drawer\n  * Default\n  Back up"));
    }

    @Test
    public void theLastProfileCannotBeDeleted() throws Exception {
        MainActivity main = launch();
        // With only Default left, deleting shows a message and the list stays unchanged.
        rowMenu(main, "Default", "Delete");
        assertTrue(Host.dialog(), Host.dialog().contains("The last profile cannot be removed."));
        assertEquals(Arrays.asList("Default"), new ProfileManager(context).getProfiles());
    }

    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void profileNamesAreChecked() throws Exception {
        profiles("Default", "Work");
        MainActivity main = launch();
        // The dialog is opened once; each rejected name leaves it showing, so the loop keeps using
        // it.
        find(drawer(main).getHeaderView(0), Button.class).performClick();
        // Empty, "a|b" and an existing name are each refused. startsWith is used because the
        // toasts go on past the text given.
        String[][] cases = {{"", "Enter a profile name."}, {"a|b", "A profile name must be new"}, {"Work", "A profile name must be new"}};
        for (String[] c : cases) {
            AlertDialog dialog = enterName(c[0]);
            assertTrue(c[0], ShadowToast.getTextOfLatestToast().startsWith(c[1]));
            assertTrue(dialog.isShowing());
        }
        ShadowDialog.getLatestDialog().dismiss();
        rowMenu(main, "Work", "Rename profile");
        // Renaming Work to its own name is accepted: the dialog closes and the list stays the
        // same.
        assertFalse(enterName("Work").isShowing());
        assertEquals(Arrays.asList("Default", "Work"), new ProfileManager(context).getProfiles());
    }

    @Test
    public void backupZipsEveryProfilesSettingsFile() throws Exception {
        profiles("Default", "Work");
        prefs("Work").edit().putString("source_calendar", "2").commit();
        MainActivity main = launch();
        // A zip that holds one entry per profile, each named after the profile.
        File file = new File(context.getCacheDir(), "profiles.prf");
        backup(main, file);

        File prefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        List<String> names = new ArrayList<String>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
                // getProfilePrefsName maps an entry's name to its preferences file; the entry must
                // match that file's text exactly.
                File prefsFile = new File(prefsDir, ProfileManager.getProfilePrefsName(entry.getName()) + ".xml");
                assertEquals(FileUtils.readFileToString(prefsFile, "UTF-8"), IOUtils.toString(zip, "UTF-8"));
            }
        }
        // The entries follow the profile order, Default then Work.
        assertEquals(Arrays.asList("Default", "Work"), names);
    }

    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void backupRestoredIntoAFreshInstallBringsBackTheProfiles() throws Exception {
        profiles("Default", "Work");
        prefs("Default").edit().putString("source_calendar", "1").commit();
        prefs("Work").edit().putString("source_calendar", "2").putString("schedule_notifications", "none").commit();
        MainActivity main = launch();
        File file = new File(context.getCacheDir(), "profiles.prf");
        backup(main, file);
        // A fresh install: the old screen is gone, no settings in memory or on disk.
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(main);
        // Each store is cleared with commit and then the directory is deleted, so no settings are
        // left in memory or on disk.
        for (String name : new String[]{context.getPackageName() + "_preferences", "profile_Default", "profile_Work"}) {
            context.getSharedPreferences(name, 0).edit().clear().commit();
        }
        FileUtils.deleteDirectory(new File(context.getApplicationInfo().dataDir, "shared_prefs"));
        // The relaunch starts like a first run: a single Default profile with no calendars.
        main = launch();
        assertTrue(Host.mainScreen(main).contains("== Drawer\n  * Default\n  Back up"));
        assertTrue(Host.mainScreen(main).contains("Source calendars: None selected"));

        MainActivity restarted = restore(main, file);
        String screen = Host.mainScreen(restarted);
        // Both profiles come back, with Default selected and its source restored.
        assertTrue(screen, screen.contains("== Drawer\n  * Default\n  Work\n"));
        assertTrue(screen, screen.contains("Source calendars: Personal"));
        // Switching to Work shows that its own settings were restored as well.
        tapDrawer(restarted, "Work");
        screen = Host.mainScreen(restarted);
        assertTrue(screen, screen.contains("Source calendars: Work (alice@work.example.com)"));
        assertTrue(screen, screen.contains("Schedule notifications: None"));
    }

    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void restoreDropsCalendarChoicesFromAnotherDevice() throws Exception {
        // The device id is set before the backup, so the backup holds "device-a".
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-a");
        profiles("Default");
        prefs("Default").edit().putString("source_calendar", "1").putString("target_calendar", "2")
                .putString("schedule_notifications", "none").commit();
        MainActivity main = launch();
        File file = new File(context.getCacheDir(), "profiles.prf");
        backup(main, file);

        // Restoring under a different id drops the source and target calendars but keeps other
        // settings, such as notifications.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-b");
        String screen = Host.mainScreen(restore(main, file));
        assertTrue(screen, screen.contains("Source calendars: None selected\n  Target calendar: None selected"));
        assertTrue(screen, screen.contains("Schedule notifications: None"));
        // The key is removed from the stored preferences, not just hidden on screen.
        assertFalse(prefs("Default").contains("source_calendar"));
    }
}
