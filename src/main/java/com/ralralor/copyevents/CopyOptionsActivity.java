/*
 * Shows the copy options of one profile, reading and writing that profile's preference file.
 * Each onResume rebuilds the screen from XML and then attaches listeners: the reminders, attendees
 * and replacements entries open their list editors for the same profile, and the event colour
 * entry opens the colour picker and shows the chosen colour.
 */
package com.ralralor.copyevents;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.ralralor.copyevents.b.SyncConfig;
import com.ralralor.copyevents.profiles.ProfileManager;
import com.ralralor.copyevents.util.ColorIndicatorPreference;

import util.ErrorReporter;

public class CopyOptionsActivity extends BasePreferenceActivity {

    @Override
    protected void onResume() {
        super.onResume();

        final String profile = getIntent().getStringExtra("profile");
        if (profile == null) {
            ErrorReporter.report("Missing profile parameter.");
            finish();
            return;
        }

        // Must come before addPreferencesFromResource, so the inflated preferences use the
        // profile's file.
        getPreferenceManager().setSharedPreferencesName(ProfileManager.getProfilePrefsName(profile));
        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            preferenceScreen.removeAll();
        }

        addPreferencesFromResource(R.xml.copy_options);
        setContentView(R.layout.list);

        startOnClick("reminders_screen", AddRemindersActivity.class, profile);
        startOnClick("attendees_screen", AddAttendeesActivity.class, profile);
        startOnClick("replacements_screen", SearchAndReplaceActivity.class, profile);

        final ColorIndicatorPreference colorPref = (ColorIndicatorPreference) findPreference("event_color");
        showColor(colorPref, prefs);
        colorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The picker writes "colorKey" itself; the indicator is refreshed when it closes.
                new ColorPickerDialog(CopyOptionsActivity.this, prefs).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showColor(colorPref, prefs);
                    }
                }).show();
                return true;
            }
        });
    }

    private void showColor(ColorIndicatorPreference colorPref, SharedPreferences prefs) {
        // No saved colour (calendar default) shows an empty swatch.
        Integer color = ColorPickerDialog.findSelectedColor(this, new SyncConfig(this, prefs));
        colorPref.setColor(color != null ? color : Color.TRANSPARENT);
    }

    private void startOnClick(String key, final Class<?> activityClass, final String profile) {
        findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(CopyOptionsActivity.this, activityClass);
                intent.putExtra("profile", profile);
                startActivity(intent);
                return true;
            }
        });
    }
}
