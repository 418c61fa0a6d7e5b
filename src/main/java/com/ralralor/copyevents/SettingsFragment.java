/*
 * Preference screen from R.xml.main whose values are stored in one profile's shared preferences.
 */
package com.ralralor.copyevents;

import android.preference.PreferenceManager;

import com.ralralor.copyevents.profiles.ProfileManager;

import util.PreferenceFragmentBase;

public class SettingsFragment extends PreferenceFragmentBase {
    private CharSequence prefsName;

    public SettingsFragment(CharSequence prefsName) {
        super(R.xml.main);
        this.prefsName = prefsName;
    }

    public SettingsFragment() {
    }

    @Override
    protected PreferenceManager createPreferenceManager() {
        PreferenceManager manager = super.createPreferenceManager();
        // The no-argument constructor, used on platform recreation, leaves prefsName null, and it
        // is passed on unchanged.
        manager.setSharedPreferencesName(ProfileManager.getProfilePrefsName(prefsName));
        return manager;
    }
}
