/*
 * Shows the advanced options for one profile, reading and writing that profile's preference file.
 * Each onResume rebuilds the screen from XML and then attaches listeners. When scheduling is on,
 * the two target-calendar checkboxes ask for confirmation before turning on. The overwrite option
 * is locked without the pro unlock, and the dump-calendars entry follows the logging choice.
 */
package com.ralralor.copyevents;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ralralor.copyevents.profiles.ProfileManager;
import util.ErrorReporter;

public class AdvancedOptionsActivity extends BasePreferenceActivity {

    @Override
    protected void onResume() {
        super.onResume();

        String profile = getIntent().getStringExtra("profile");
        Log.i("CopyCalendarEvents", "AdvancedOptionsActivity.onResume; profile: " + profile);
        // Without a profile there is no preference file to bind to, so the error is reported and
        // the activity closes.
        if (profile == null) {
            ErrorReporter.report("Missing profile parameter.");
            finish();
            return;
        }

        // This must come before addPreferencesFromResource, so the inflated preferences load and
        // save in the profile's file.
        getPreferenceManager().setSharedPreferencesName(ProfileManager.getProfilePrefsName((CharSequence) profile));

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // onResume runs every time the screen comes back to the front; clearing first keeps the
        // XML entries from being added twice.
        if (preferenceScreen != null) {
            preferenceScreen.removeAll();
        }

        addPreferencesFromResource(R.xml.advanced_options);
        setContentView(R.layout.list);

        final CheckBoxPreference overwriteTargetPref = (CheckBoxPreference) findPreference("overwrite_target_events");
        // The enabled state of this checkbox follows empty_target_calendar under the standard
        // Preference dependency rules.
        overwriteTargetPref.setDependency("empty_target_calendar");
        overwriteTargetPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean checked = (Boolean) newValue;
                SharedPreferences prefs = new ProfileManager(AdvancedOptionsActivity.this).getProfilePrefs((CharSequence) profile);
                // When turning on with scheduling enabled, returning false rejects the change and
                // confirmScheduleWarning is shown instead. The runnable given to it checks the box
                // itself, and setChecked does not call this listener again. Turning the box off
                // always goes through.
                if (checked && prefs.getBoolean("schedule_enabled", false)) {
                    MainActivity.confirmScheduleWarning(AdvancedOptionsActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            overwriteTargetPref.setChecked(true);
                            Toast.makeText(AdvancedOptionsActivity.this, R.string.overwrite_target_events_warning_toast, Toast.LENGTH_LONG).show();
                        }
                    });
                    return false;
                }
                if (checked) {
                    Toast.makeText(AdvancedOptionsActivity.this, R.string.overwrite_target_events_warning_toast, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
        // Without the pro unlock, the checkbox is disabled and the pro notice is appended under
        // its summary, after a blank line.
        if (!ProUpgradeHelper.isProUnlocked(this)) {
            overwriteTargetPref.setEnabled(false);
            overwriteTargetPref.setSummary(TextUtils.concat(overwriteTargetPref.getSummary(), "\n\n", getString(R.string.feature_pro_version)));
        }

        final CheckBoxPreference emptyTargetPref = (CheckBoxPreference) findPreference("empty_target_calendar");
        emptyTargetPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean checked = (Boolean) newValue;
                SharedPreferences prefs = new ProfileManager(AdvancedOptionsActivity.this).getProfilePrefs((CharSequence) profile);
                // Uses the same confirm-then-set path as the overwrite option, but with no toast.
                if (checked && prefs.getBoolean("schedule_enabled", false)) {
                    MainActivity.confirmScheduleWarning(AdvancedOptionsActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            emptyTargetPref.setChecked(true);
                        }
                    });
                    return false;
                }
                return true;
            }
        });

        // The logging list sits inside the troubleshooting screen's logging_options category. If
        // any lookup or cast fails, the error is logged and the rest of the screen still works.
        try {
            PreferenceScreen troublePref = (PreferenceScreen) findPreference("troubleshooting");
            PreferenceCategory loggingPrefCategory = (PreferenceCategory) troublePref.findPreference("logging_options");
            final ListPreference loggingPref = (ListPreference) loggingPrefCategory.findPreference("logging");
            final Preference dumpCalendarsPref = loggingPrefCategory.findPreference("dump_calendars_to_log");
            loggingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Dump calendars is enabled for any logging value except the empty string. The
                    // initial check at the next step also enables it when the current value is
                    // null.
                    dumpCalendarsPref.setEnabled(!"".equals(newValue));
                    return true;
                }
            });
            dumpCalendarsPref.setEnabled(!"".equals(loggingPref.getValue()));
        }
        catch (Exception ex) {
            Log.w("CopyCalendarEvents", ex);
        }
    }
}
