/*
 * Handles the plugin host's fire broadcast. It takes the plugin bundle out of the intent extras
 * and, for the "execute" action with a named profile that exists, passes that profile and its
 * preferences to AlarmReceiver.scheduleProfile. The bundle read here is the one built by
 * PluginSettingsActivity.buildResultIntent.
 */
package com.ralralor.copyevents.plugin.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ralralor.copyevents.ErrorLogger;
import com.ralralor.copyevents.profiles.ProfileManager;
import com.ralralor.copyevents.schedule.AlarmReceiver;

public class FireReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.i("CopyCalendarEvents", "FireReceiver.onReceive; intent: " + intent);

            // A null intent, null extras or a missing bundle is ignored without logging. A
            // different action, an empty profile or an unknown profile is logged as a warning, and
            // nothing is scheduled.
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Bundle bundle = extras.getBundle("com.twofortyfouram.locale.intent.extra.BUNDLE");
                    if (bundle != null) {
                        String action = bundle.getString("action");
                        if ("execute" .equals(action)) {
                            String profile = bundle.getString("profile");
                            if (!TextUtils.isEmpty(profile)) {
                                Log.i("CopyCalendarEvents", "action: " + action + ", profile: " + profile);

                                ProfileManager profileManager = new ProfileManager(context);
                                // The profile named in the stored bundle may no longer be among
                                // the profiles, so it is checked before its preferences are
                                // opened.
                                if (profileManager.hasProfile(profile)) {
                                    SharedPreferences preferences = profileManager.getProfilePrefs(profile);
                                    AlarmReceiver.scheduleProfile(context, profile, preferences);
                                } else {
                                    Log.w("CopyCalendarEvents", "Profile does not exist; profile: " + profile);
                                }

                            } else {
                                Log.w("CopyCalendarEvents", "Profile not set; profile: " + profile);
                            }
                        } else {
                            Log.w("CopyCalendarEvents", "Unsupported action; action: " + action);
                        }
                    }
                }
            }

        } catch (Throwable t) {
            // Every Throwable is caught and logged, so a failure while scheduling does not
            // propagate out of onReceive.
            ErrorLogger.logError(t);
        }
    }
}
