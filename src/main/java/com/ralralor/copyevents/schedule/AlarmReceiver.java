/*
 * Runs a scheduled calendar sync for the profile named by a broadcast's action. onReceive checks
 * in order that the profile exists, that scheduling is on with at least one weekday, and that
 * today's weekday flag is set, then calls scheduleProfile. scheduleProfile validates the profile's
 * SyncConfig and posts an error notification if validation fails. Otherwise it starts
 * CalendarSync.sync with a SyncProgress whose ProgressDialog is drawn as a progress notification.
 * Dismissing that notification sends a broadcast to CancelReceiver, which finds the run's cancel
 * listener in the static pendingCancelListeners map. Progress uses the profile name's hash as
 * notification id, and error and result notifications use its negation.
 */
package com.ralralor.copyevents.schedule;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralralor.copyevents.CalendarHelper;
import com.ralralor.copyevents.ErrorLogger;
import com.ralralor.copyevents.MainActivity;
import com.ralralor.copyevents.R;
import com.ralralor.copyevents.profiles.ProfileManager;
import com.ralralor.copyevents.b.CalendarSync;
import com.ralralor.copyevents.b.ProgressDialog;
import com.ralralor.copyevents.b.SyncConfig;
import com.ralralor.copyevents.b.SyncCounts;
import com.ralralor.copyevents.b.SyncProgress;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import util.ErrorReporter;

public class AlarmReceiver extends BroadcastReceiver {

    // DialogInterface.OnCancelListener for canceling the running operation
    static final Map<String, DialogInterface.OnCancelListener> pendingCancelListeners = new HashMap<>();

    /**
     * Per-process flag, so the channel is created only once per process. It stays false if no
     * NotificationManager is available or creation throws, so the next call tries again.
     */
    private static boolean notificationChannelCreated;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The intent's action carries the profile name, so each profile's alarm arrives as a
            // distinct action.
            final String profile = intent.getAction();
            Log.i("CopyCalendarEvents", "onReceive; profile: " + profile);

            final ProfileManager profileManager = new ProfileManager(context);
            // An unknown profile only logs a warning, and no sync or notification happens.
            if (!profileManager.hasProfile(profile)) {
                Log.w("CopyCalendarEvents", "Profile does not exist; profile: " + profile);
                return;
            }

            final SharedPreferences preferences = profileManager.getProfilePrefs(profile);

            // Both checks must pass. For example, schedule_enabled true but every weekday flag
            // false still returns here.
            if (!preferences.getBoolean("schedule_enabled", false) ||
                    !BootScheduler.hasAnyWeekday(preferences)) {
                Log.w("CopyCalendarEvents", "Scheduler not enabled; profile: " + profile);
                return;
            }

            // The current time in the default time zone. DAY_OF_WEEK gives 1 for Sunday through 7
            // for Saturday, and each value maps to its schedule_* key below.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            String dayKey = null;

            switch (dayOfWeek) {
                case Calendar.SUNDAY: {
                    dayKey = "schedule_sunday";
                    break;
                }

                case Calendar.MONDAY: {
                    dayKey = "schedule_monday";
                    break;
                }

                case Calendar.TUESDAY: {
                    dayKey = "schedule_tuesday";
                    break;
                }

                case Calendar.WEDNESDAY: {
                    dayKey = "schedule_wednesday";
                    break;
                }

                case Calendar.THURSDAY: {
                    dayKey = "schedule_thursday";
                    break;
                }

                case Calendar.FRIDAY: {
                    dayKey = "schedule_friday";
                    break;
                }

                case Calendar.SATURDAY: {
                    dayKey = "schedule_saturday";
                    break;
                }
            }

            // dayKey stays null only if DAY_OF_WEEK is outside the seven constants. For example,
            // on a Wednesday the sync runs only if "schedule_wednesday" is true in this profile's
            // preferences.
            if (dayKey != null) {
                if (preferences.getBoolean(dayKey, false)) {
                    Log.i("CopyCalendarEvents", "Scheduled for today; dayOfWeek: " + dayOfWeek + ", profile: " + profile);

                    scheduleProfile(context, profile, preferences);
                } else {
                    Log.i("CopyCalendarEvents", "Not scheduled for today; dayOfWeek: " + dayOfWeek + ", profile: " + profile);
                }
            } else {
                Log.w("CopyCalendarEvents", "Invalid current day of week; profile: " + profile);
            }

        } catch (SecurityException e) {
            // A SecurityException is only logged as a warning. Every other Throwable goes to
            // ErrorLogger, so the receiver never throws.
            Log.w("CopyCalendarEvents", e);
        } catch (Throwable e) {
            ErrorLogger.logError(e);
        }
    }

    private static void createNotificationChannel(Context context) {
        try {
            // Notification channels exist only from Android O onward. The channel id is the
            // package name, the same id every NotificationCompat.Builder in this class passes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !notificationChannelCreated) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    NotificationChannel channel = new NotificationChannel(
                            context.getPackageName(), context.getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);

                    Log.i("CopyCalendarEvents", "mayCreateNotificationChannel; notification channel created");

                    notificationChannelCreated = true;
                }
            }
        } catch (Exception e) {
            Log.w("CopyCalendarEvents", e);
        }
    }

    /**
     * sequence is the profile name. It labels every notification and, through hashCode, picks
     * their ids. It is public and static so a sync can be started for a profile outside the alarm
     * path.
     */
    public static void scheduleProfile(final Context context, final CharSequence sequence, final SharedPreferences preferences) {
        createNotificationChannel(context);
        SyncConfig config = new SyncConfig(context, preferences);
        // Meaning of the setting as used here: "none" suppresses progress updates, and only "all"
        // posts the result notification. Validation errors and cancellations are posted regardless
        // of the setting.
        String notificationSetting = SyncConfig.getNotificationSetting(preferences);

        CalendarHelper calendarHelper = new CalendarHelper(context);

        // validate returns 0 when the config is usable, otherwise the string resource id of the
        // problem. That id becomes the notification title.
        final int errorStringResId = config.validate(context, calendarHelper);
        if (errorStringResId != 0) {
            Log.w("CopyCalendarEvents", "Config validation error; errorStringResId: " + errorStringResId);

            Notification notification = new NotificationCompat.Builder(
                    context, context.getPackageName())
                    .setContentTitle(context.getString(errorStringResId))
                    .setContentText("[" + sequence + "]")
                    .setSmallIcon(R.drawable.notification_small)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.notification_large))
                    .setAutoCancel(true)
                    .build();
            // Posted under the negated hash id, so it replaces any earlier result or error
            // notification for the same profile.
            showNotification(context, notification, sequence);

            return;
        }

        // Counted once, before syncing, from the events fetched for this profile. getProgress
        // returns this fixed number.
        final int maxProgress = CalendarSync.countEvents(
                CalendarSync.fetchEvents(context, calendarHelper, sequence, preferences));

        SyncProgress progress = new SyncProgress() {
            // Taken from this SyncProgress instance's hashCode. It serves both as the cancel
            // intent's action and as the key into pendingCancelListeners, tying a dismissal to
            // this run's listener.
            final String cancelKey = Integer.toString(hashCode());

            public int getProgress() {
                return maxProgress;
            }

            public ProgressDialog getDialog() {
                // Fired as the progress notification's delete intent. Because its action is the
                // per-run cancelKey, intents from different runs do not match one another as
                // PendingIntents, even though the request code is always 0.
                final Intent intent = new Intent(context, CancelReceiver.class);
                intent.putExtra("profile", sequence);
                intent.setAction(cancelKey);

                ProgressDialog dialog = new ProgressDialog() {
                    // Shadows the outer maxProgress. It starts at 0 and is set only through
                    // setMax.
                    private int maxProgress;
                    private NotificationManager notificationManager;
                    private NotificationCompat.Builder notificationBuilder;

                    {
                        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        notificationBuilder = new NotificationCompat.Builder(context, context.getPackageName())
                                .setDeleteIntent(PendingIntent.getBroadcast(context, 0, intent, 0))
                                .setContentTitle(sequence)
                                .setSmallIcon(R.drawable.notification_small)
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                        R.drawable.notification_large));

                        // remove a pending notification
                        try {
                            // Clears this profile's earlier result or error notification, which
                            // uses the negated id. For a profile name hashing to h, progress is
                            // shown under h and results under -h.
                            notificationManager.cancel(-sequence.hashCode());
                        } catch (Exception e) {
                            Log.w("CopyCalendarEvents", e.toString());
                        }
                    }

                    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
                        // Kept in a static map because the cancel arrives later, in a separate
                        // CancelReceiver broadcast. A listener set again for the same key replaces
                        // the previous one.
                        pendingCancelListeners.put(cancelKey, listener);
                    }

                    public void setMax(int max) {
                        Log.i("CopyCalendarEvents", "setMax; max: " + max);

                        maxProgress = max;
                    }

                    public void setProgress(int progress) {
                        Log.i("CopyCalendarEvents", "setProgress; progress: " + progress);

                        if (!"none".equals(notificationSetting)) {
                            // A determinate bar out of the max from setMax. Each update rebuilds
                            // and reposts the notification under the positive hash id.
                            notificationBuilder.setProgress(maxProgress, progress, false);
                            try {
                                notificationManager.notify(sequence.hashCode(), notificationBuilder.build());
                            } catch (Exception e) {
                                Log.w("CopyCalendarEvents", e.toString());
                            }
                        }
                    }

                    public void setTitle(CharSequence title) {
                        Log.i("CopyCalendarEvents", "setTitle; title: " + title);

                        if (!"none".equals(notificationSetting)) {
                            notificationBuilder.setContentText(title);
                            try {
                                notificationManager.notify(sequence.hashCode(), notificationBuilder.build());
                            } catch (Exception e) {
                                Log.w("CopyCalendarEvents", e.toString());
                                // When posting fails, the step title is also sent to
                                // ErrorReporter.
                                ErrorReporter.report("" + title);
                            }
                        }
                    }

                    public void hide() {
                        Log.i("CopyCalendarEvents", "hide");

                        // hide the notification
                        try {
                            // After hide, the listener is removed, so a later dismissal broadcast
                            // finds no listener and only logs a warning.
                            notificationManager.cancel(sequence.hashCode());
                        } catch (Exception e) {
                            Log.w("CopyCalendarEvents", e.toString());
                        }

                        // clear the cancel listener
                        pendingCancelListeners.remove(cancelKey);
                    }
                };

                // When the target is emptied first, the dialog starts with the target's current
                // event count as max and the "emptying" title, so the first progress phase tracks
                // the deletion. A non-numeric targetCalendar throws NumberFormatException here.
                if (config.emptyTargetCalendar) {
                    // progress for emptying the target calendar
                    ContentResolver contentResolver = context.getContentResolver();
                    long targetCalendarId = Long.parseLong(config.targetCalendar);
                    int eventCount = CalendarHelper.countEvents(contentResolver, targetCalendarId);
                    dialog.setMax(eventCount);
                    dialog.setTitle(context.getString(R.string.emptying));
                }

                return dialog;
            }

            public void setCounts(SyncCounts counts) {
                try {
                    Log.i("CopyCalendarEvents", "showResult; counts: " + counts);

                    try {
                        Notification notification;

                        // No events means a short "no events" text. The title depends on the mode:
                        // copy and mirror both use noResultsCopied, move uses noResultsMoved, and
                        // any other mode leaves the title unset.
                        if (counts.isEmpty()) {
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName())
                                    .setContentText(context.getString(R.string.source_calendar_no_events_short) + " " +
                                            "[" + sequence + "]")
                                    .setSmallIcon(R.drawable.notification_small)
                                    .setAutoCancel(true);

                            if ("copy".equals(config.mode)) {
                                builder.setContentTitle(context.getString(R.string.noResultsCopied));
                            } else if ("mirror".equals(config.mode)) {
                                builder.setContentTitle(context.getString(R.string.noResultsCopied));
                            } else if ("move".equals(config.mode)) {
                                builder.setContentTitle(context.getString(R.string.noResultsMoved));
                            }

                            try {
                                builder.setLargeIcon(BitmapFactory.decodeResource(
                                        context.getResources(), R.drawable.notification_large));
                            } catch (Exception e) {
                                ErrorLogger.logError(e);
                            }

                            notification = builder.build();

                        } else {
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName())
                                    .setContentTitle(counts.describeWritten(context, config))
                                    .setContentText(counts.describeErrors(context, config) + " " +
                                            "[" + sequence + "]")
                                    .setSmallIcon(R.drawable.notification_small)
                                    .setAutoCancel(true);

                            try {
                                builder.setLargeIcon(BitmapFactory.decodeResource(
                                        context.getResources(), R.drawable.notification_large));
                            } catch (Exception e) {
                                ErrorLogger.logError(e);
                            }

                            notification = builder.build();
                        }

                        // The notification is built for every setting but posted only for "all".
                        if ("all".equals(notificationSetting)) {
                            showNotification(context, notification, sequence);
                        }

                    } catch (Exception e) {
                        // If building or posting fails, a one-line summary goes to ErrorReporter
                        // instead, but only for the three known modes (resId stays 0 otherwise).
                        Log.w("CopyCalendarEvents", e);

                        int resId = 0;

                        if ("copy".equals(config.mode)) {
                            resId = R.string.noResultsCopied;
                        } else if ("mirror".equals(config.mode)) {
                            resId = R.string.noResultsCopied;
                        } else if ("move".equals(config.mode)) {
                            resId = R.string.noResultsMoved;
                        }

                        if (resId != 0) {
                            ErrorReporter.report(counts.isEmpty() ? context.getString(resId) :
                                    counts.describeWritten(context, config));
                        }
                    }

                } catch (Throwable e) {
                    ErrorLogger.logError(e);
                }
            }
        };

        // The sync is started with a new empty set and the progress callbacks above, for the same
        // profile and preferences that were validated.
        CalendarSync.sync(context, calendarHelper, sequence, preferences, new HashSet<>(), progress);
    }

    static void showNotification(Context context, Notification notification, CharSequence sequence) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // intent to start the main activity when the notification is selected
                Intent intent = new Intent(context, MainActivity.class);
                // A NEW_TASK flag is needed to start an activity from a non-activity context such
                // as a receiver.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // update the notification
                notification.contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

                // notify with the negated hash of the profile name as id
                notificationManager.notify(-sequence.hashCode(), notification);
            }
        } catch (Throwable e) {
            ErrorLogger.logError(e);
        }
    }

    public static class CancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The action is the cancelKey set on the delete intent in scheduleProfile.
                String action = intent.getAction();
                String profile = intent.getStringExtra("profile");

                Log.i("CopyCalendarEvents", "CancelReceiver.onReceiver; action: " + action);

                DialogInterface.OnCancelListener cancelListener = pendingCancelListeners.get(action);

                // The listener is missing if the run already called hide, or if the process was
                // restarted, because the static map lives only in memory.
                if (cancelListener != null) {
                    // cancel the operation
                    cancelListener.onCancel(null);

                    // update the notification
                    Notification notification = new NotificationCompat.Builder(context, context.getPackageName())
                            .setContentTitle(context.getString(R.string.operation_canceled))
                            .setContentText("[" + profile + "]")
                            .setSmallIcon(R.drawable.notification_small)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                    R.drawable.notification_large))
                            .setAutoCancel(true)
                            .build();
                    // The canceled notice is posted under id 0, not the profile's hash ids.
                    // Cancels for different profiles therefore replace one another's notice.
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.notify(0, notification);
                    }
                } else {
                    Log.w("CopyCalendarEvents", "OnCancelListener not found.");
                }

            } catch (Throwable e) {
                ErrorLogger.logError(e);
            }
        }
    }
}
