/*
 * Sets or clears one repeating wake-up alarm per profile, based on that profile's preferences.
 * scheduleOrCancel reads schedule_enabled. If no weekday flag is set, it first switches that flag
 * off in the preferences. It then either computes the next trigger and registers a repeating
 * broadcast to AlarmReceiver, or cancels that broadcast. The PendingIntent carries the profile id
 * as its action, so each profile gets its own alarm and cancel finds the same one. scheduleAll
 * runs this for every profile with boot set to true, which suppresses the enable/disable toasts.
 */
package com.ralralor.copyevents.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import com.ralralor.copyevents.ErrorLogger;
import com.ralralor.copyevents.R;
import com.ralralor.copyevents.profiles.ProfileManager;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class BootScheduler {
    private static final String TAG = "CopyCalendarEvents";

    /**
     * Holds the last "schedule disabled" toast so that repeated disables replace it instead of
     * queueing one after another.
     */
    private static Toast lastToast;

    public static void schedule(Context context, String profileId, SharedPreferences prefs) {
        scheduleOrCancel(context, profileId, prefs, false);
    }

    public static void scheduleOrCancel(Context context, String profileId, SharedPreferences prefs, boolean boot) {
        boolean enabled = prefs.getBoolean("schedule_enabled", false);
        // An enabled schedule with no weekday selected is persisted as disabled. boot is forced to
        // false so the disabled toast is shown even when called from scheduleAll.
        if (enabled && !hasAnyWeekday(prefs)) {
            prefs.edit().putBoolean("schedule_enabled", false).apply();
            enabled = false;
            boot = false;
        }

        if (enabled) {
            startAlarm(context, profileId, prefs, boot);

        } else {
            cancelAlarm(context, profileId, boot);
        }
    }

    public static void startAlarm(Context context, String profileId, SharedPreferences prefs, boolean boot) {
        // The atomic holders act as out-parameters so that computeNextTrigger can hand back the
        // interval and the toast message together with the calendar.
        AtomicLong intervalMillis = new AtomicLong(-1);
        AtomicInteger toastResId = new AtomicInteger();
        Calendar calendar = computeNextTrigger(prefs, intervalMillis, toastResId);
        Log.i(TAG, "Schedule is enabled; profile: " + profileId + ", date: " + calendar.getTime() + ", interval: " + intervalMillis.get());

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    intervalMillis.get(),
                    createAlarmIntent(context, profileId));

            // Only changes made by the user show a toast; reschedules from scheduleAll stay
            // silent.
            if (!boot) {
                Toast.makeText(context, toastResId.get(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void cancelAlarm(Context context, String profileId, boolean boot) {
        Log.i(TAG, "Schedule is disabled; profile: " + profileId);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // cancel matches the PendingIntent rebuilt with the same profile action, so only this
            // profile's alarm is removed.
            alarmManager.cancel(createAlarmIntent(context, profileId));

            if (!boot) {
                // A missing string resource is logged rather than thrown, so the alarm stays
                // cancelled.
                try {
                    //noinspection ConstantConditions
                    if (lastToast != null) {
                        lastToast.cancel();
                    }
                    // The previous toast is cancelled above so that quick toggling shows only the
                    // latest message.
                    lastToast = Toast.makeText(context, R.string.schedule_disabled_toast, Toast.LENGTH_SHORT);
                    lastToast.show();

                } catch (Resources.NotFoundException e) {
                    ErrorLogger.logError(e);
                }
            }
        }
    }

    private static Calendar computeNextTrigger(SharedPreferences prefs, AtomicLong intervalMillis, AtomicInteger toastResId) {
        // Seconds and milliseconds are zeroed so the trigger lands exactly on a minute boundary.
        Calendar calendar = Calendar.getInstance();
        long triggerTime = System.currentTimeMillis();
        calendar.setTimeInMillis(triggerTime);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        toastResId.set(R.string.schedule_enabled_toast);

        if (isDaily(prefs)) {
            int minute = prefs.getInt("schedule_minute", 0);
            calendar.set(Calendar.MINUTE, minute);

            int hourOfDay = prefs.getInt("schedule_hour_of_day", 0);
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);

            // time of day already passed (or is about to), start tomorrow
            if (calendar.getTimeInMillis() < triggerTime + 10000) {
                // The 10-second margin avoids scheduling a time that is already due. Example:
                // schedule 14:30 at 14:30:05 gives 14:30:00 < 14:30:15, so the alarm moves to
                // tomorrow 14:30 and the "tomorrow" toast is used.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                toastResId.set(R.string.schedule_enabled_tomorrow_toast);
            }

            // Repeats every day at the same time; the weekday flags are only checked in
            // hasAnyWeekday, not here.
            intervalMillis.set(AlarmManager.INTERVAL_DAY);

        } else if (isHourly(prefs)) {
            // Hourly fires on the full hour. Example: at 13:20 this gives 13:00, which has passed,
            // so the first trigger becomes 14:00.
            calendar.set(Calendar.MINUTE, 0);

            // full hour already passed (or is about to), start with the next one
            if (calendar.getTimeInMillis() < triggerTime + 10000) {
                calendar.add(Calendar.HOUR_OF_DAY, 1);
            }

            intervalMillis.set(AlarmManager.INTERVAL_HOUR);
        }

        return calendar;
    }

    private static PendingIntent createAlarmIntent(Context context, String profileId) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        // All profiles use request code 0, so the action is what keeps their PendingIntents apart.
        intent.setAction(profileId);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    public static boolean isDaily(SharedPreferences prefs) {
        // A missing schedule_type counts as daily, and isHourly uses the same default.
        return "daily".equals(prefs.getString("schedule_type", "daily"));
    }

    public static boolean isHourly(SharedPreferences prefs) {
        return "hourly".equals(prefs.getString("schedule_type", "daily"));
    }

    public static boolean hasAnyWeekday(SharedPreferences prefs) {
        // Any single selected day is enough to keep the schedule enabled.
        return prefs.getBoolean("schedule_sunday", false)
                || prefs.getBoolean("schedule_monday", false)
                || prefs.getBoolean("schedule_tuesday", false)
                || prefs.getBoolean("schedule_wednesday", false)
                || prefs.getBoolean("schedule_thursday", false)
                || prefs.getBoolean("schedule_friday", false)
                || prefs.getBoolean("schedule_saturday", false);
    }

    /**
     * Used for rescheduling all profiles with boot=true. A failure in one profile is logged and
     * the loop continues with the next.
     */
    public static void scheduleAll(final Context context) {
        final ProfileManager profileManager = new ProfileManager(context);
        for (CharSequence profileIdChars : profileManager.getProfiles()) {
            Log.i(TAG, "Setting schedule; profile: " + profileIdChars);

            try {
                SharedPreferences prefs = profileManager.getProfilePrefs(profileIdChars);
                scheduleOrCancel(context, profileIdChars.toString(), prefs, true);

            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }
    }
}
