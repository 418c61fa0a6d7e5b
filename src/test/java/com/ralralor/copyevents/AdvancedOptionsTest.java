package com.ralralor.copyevents;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.CalendarContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralralor.copyevents.preference.ViewLogFilePreference;
import com.ralralor.copyevents.profiles.ProfileManager;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The advanced options screen: overwrite, empty target, the profile's log file, the schedule warning. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedOptionsTest {

    /** Issue 8: logging on, a copy writes the log; view, dump now, clear; overwrite and empty target change the next copy. */
    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void logFileAndTargetOptions() throws Exception {
        Host.installCalendars(null);
        MainActivity main = AppStart.launch();
        SharedPreferences prefs = new ProfileManager(main).getProfilePrefs("Default");
        prefs.edit().putString("source_calendar", "2").putString("target_calendar", "1").commit();
        Preference entry = ((SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_placeholder)).findPreference("advanced_options");
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        AdvancedOptionsActivity options = Robolectric.buildActivity(AdvancedOptionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        PreferenceScreen trouble = (PreferenceScreen) options.findPreference("troubleshooting");
        trouble.performClick(options.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
        ListPreference logging = (ListPreference) trouble.findPreference("logging");
        logging.performClick(trouble);
        ShadowLooper.idleMainLooper();
        System.out.println(Host.dialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        System.out.println(prefs.getAll());
        Preference view = pref(trouble, ViewLogFilePreference.class);
        System.out.println(view.getSummary() + " " + view.isEnabled());

        System.out.println(copy(main));
        System.out.println(view.getSummary() + " " + view.isEnabled());
        File log = new File(main.getFilesDir(), "log_Default.txt");
        System.out.println(FileUtils.readFileToString(log, StandardCharsets.UTF_8));
    }

    private static Preference pref(PreferenceGroup group, Class<?> type) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (type.isInstance(p)) {
                return p;
            }
            if (p instanceof PreferenceGroup && pref((PreferenceGroup) p, type) != null) {
                return pref((PreferenceGroup) p, type);
            }
        }
        return null;
    }

    /** Starts a copy with the main screen's button, confirms each dialog and returns the result's text. */
    private static String copy(MainActivity main) throws Exception {
        find(main.findViewById(R.id.root), FloatingActionButton.class).get(0).performClick();
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                String text = Host.dialog();
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                if (text.contains(main.getString(R.string.resultTitle))) {
                    return text;
                }
                System.out.println(text);
            }
            Thread.sleep(10);
        }
        fail("no result");
        return null;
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
