/*
 * Robolectric tests of scheduled runs. The schedule dialog on the main screen stores the profile's
 * schedule and arms an alarm whose PendingIntent reaches AlarmReceiver with the profile name as
 * the action. Firing the alarm starts the copy and posts notifications keyed by the hash of the
 * profile name, and a boot broadcast re-arms the alarm from the stored prefs. start installs the
 * calendars, launches the app and sets Default's calendars; armedPrefs ticks every weekday for the
 * tests that write schedule prefs directly instead of using the dialog.
 */
package com.ralralor.copyevents.schedule;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.Preference;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.ralralor.copyevents.AppStart;
import com.ralralor.copyevents.Host;
import com.ralralor.copyevents.MainActivity;
import com.ralralor.copyevents.R;
import com.ralralor.copyevents.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scheduled runs: the schedule dialog arms the alarm, the alarm runs the profile with notifications, cancel, boot. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * Checkbox ids in Calendar.DAY_OF_WEEK order, Sunday first, so DAY_OF_WEEK - 1 indexes them.
     */
    private static final int[] DAY_BOXES = {R.id.sunday, R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday,
            R.id.friday, R.id.saturday};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Alarms set by the app are read back through this shadow.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The dialog's switch arms a daily alarm; firing it copies and posts the result; not today → no run. */
    @Test
    public void scheduleDialogArmsAlarmThatCopiesEvents() throws Exception {
        MainActivity main = start();
        Preference schedule = ((SettingsFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_placeholder)).findPreference("schedule");
        schedule.getOnPreferenceClickListener().onPreferenceClick(schedule);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View enable = dialog.findViewById(R.id.enabled);
        assertTrue("unpaid, the switch stays usable under the pro banner", enable.isEnabled());
        enable.performClick();
        // Turning the switch on shows a toast about tomorrow, which matches the first trigger at
        // the next midnight checked below.
        assertEquals(main.getString(R.string.schedule_enabled_tomorrow_toast), ShadowToast.getTextOfLatestToast());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The summary names all seven days, Monday first, followed by a part in parentheses.
        assertTrue(schedule.getSummary().toString(), schedule.getSummary().toString()
                .startsWith("Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday ("));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm repeats daily and first fires at tomorrow's 00:00.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(nextMidnight(), alarm.triggerAtTime);
        // Sending the PendingIntent does what the alarm would do; await then polls for the result
        // notification, whose id is the negated name hash.
        alarm.operation.send();
        Notification result = await(-"Default".hashCode());
        assertEquals("3 events copied.", result.extras.getCharSequence(Notification.EXTRA_TITLE).toString().trim());
        assertEquals("[Default]", result.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim());
        // After the run, calendar 2 holds five events.
        assertEquals(5, targetEvents());

        // Today's box unticked: the alarm fires but nothing runs.
        notifications.cancelAll();
        schedule.getOnPreferenceClickListener().onPreferenceClick(schedule);
        // Reopens the dialog and unticks today's box; the dialog is then only dismissed, not
        // confirmed, yet the firing below must still skip today.
        View today = ShadowDialog.getLatestDialog().findViewById(DAY_BOXES[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]);
        assertTrue(today.isEnabled());
        today.performClick();
        ShadowDialog.getLatestDialog().dismiss();
        alarms.peekNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        // With no run started, no cancel listener is left in AlarmReceiver's static collection, no
        // notification appears and the target still holds 5 events.
        assertTrue("no run registered", AlarmReceiver.pendingCancelListeners.isEmpty());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(5, targetEvents());
    }

    /** Swiping the progress notification away (CancelReceiver) stops the run and tells "operation canceled". */
    @Test
    public void cancelStopsRun() throws Exception {
        start();
        final List<Runnable> held = new ArrayList<>();
        // Every AsyncTask submission is held instead of run, so the run can be cancelled before
        // its background work starts; the held commands run only after the cancel.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                held.add(command);
            }
        });
        // Emptying the target first puts the progress notification up before the held run starts.
        armedPrefs().edit().putBoolean("schedule_enabled", true).putBoolean("empty_target_calendar", true).commit();
        // The same broadcast the alarm sends: AlarmReceiver with the profile name as the action.
        context.sendBroadcast(new Intent(context, AlarmReceiver.class).setAction("Default"));
        ShadowLooper.idleMainLooper();
        // The progress notification uses the positive name hash, unlike the result's negated one.
        Notification progress = shadowOf(notifications).getNotification("Default".hashCode());
        assertEquals(context.getString(R.string.emptying), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the delete intent is what swiping the notification away does.
        progress.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        // Running the held tasks lets the cancelled run finish.
        for (Runnable command : held) {
            command.run();
        }
        ShadowLooper.idleMainLooper();
        // The canceled notice is posted with id 0 and names the profile.
        Notification canceled = shadowOf(notifications).getNotification(0);
        assertEquals(context.getString(R.string.operation_canceled), canceled.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("[Default]", canceled.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(AlarmReceiver.pendingCancelListeners.isEmpty());
        // Calendar 2 ends with 2 events, not the 5 that a completed copy leaves.
        assertEquals(2, targetEvents());
    }

    /** A boot broadcast re-arms the profile's alarm: daily at the stored time today, hourly at the next full hour. */
    @Test
    public void bootRearmsDailyAndHourly() throws Exception {
        start();
        // The stored time is two minutes from now, truncated to the minute, so the daily alarm is
        // due later today.
        Calendar at = Calendar.getInstance();
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        at.add(Calendar.MINUTE, 2);
        SharedPreferences prefs = armedPrefs();
        prefs.edit().putBoolean("schedule_enabled", true).putInt("schedule_hour_of_day", at.get(Calendar.HOUR_OF_DAY))
                .putInt("schedule_minute", at.get(Calendar.MINUTE)).commit();
        // setPackage limits the boot broadcast to this app's receivers.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(at.getTimeInMillis(), alarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // The PendingIntent targets AlarmReceiver with action "Default", the same form the cancel
        // test sends by hand.
        assertEquals(new Intent(context, AlarmReceiver.class).setAction("Default").getComponent(),
                shadowOf(alarm.operation).getSavedIntent().getComponent());
        assertEquals("Default", shadowOf(alarm.operation).getSavedIntent().getAction());

        // Switching to hourly and booting again replaces the alarm, so only one is scheduled.
        prefs.edit().putString("schedule_type", "hourly").commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(1, alarms.getScheduledAlarms().size());
        alarm = alarms.peekNextScheduledAlarm();
        // Expected hourly trigger is the next full hour: 14:37 gives 15:00.
        Calendar hour = Calendar.getInstance();
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        hour.add(Calendar.HOUR_OF_DAY, 1);
        assertEquals(hour.getTimeInMillis(), alarm.triggerAtTime);
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
    }

    private static MainActivity start() throws Exception {
        Host.installCalendars(null);
        MainActivity main = AppStart.launch();
        // Default's preferences file gets source 1 and target 2, the calendars the copy and the
        // counts use.
        main.getSharedPreferences("profile_Default", Context.MODE_PRIVATE).edit()
                .putString("source_calendar", "1").putString("target_calendar", "2").commit();
        return main;
    }

    /** The Default profile with source Personal, target Work and every weekday ticked. */
    private SharedPreferences armedPrefs() {
        // Ticks all seven schedule_<day> keys so a run proceeds on any weekday, then returns the
        // file for further edits.
        SharedPreferences.Editor editor = context.getSharedPreferences("profile_Default", Context.MODE_PRIVATE).edit();
        for (String day : new String[]{"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"}) {
            editor.putBoolean("schedule_" + day, true);
        }
        editor.commit();
        return context.getSharedPreferences("profile_Default", Context.MODE_PRIVATE);
    }

    /**
     * Tomorrow at 00:00 local time: any moment today gives 00:00:00.000 of the next day, and add
     * carries over month and year ends.
     */
    private static long nextMidnight() {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        return midnight.getTimeInMillis();
    }

    /** Idles the main looper while the run's background task works, until the notification is posted (10 s at most). */
    private Notification await(int id) throws InterruptedException {
        // Polls every 50 ms, at most 200 times; returns null if the notification never appears.
        for (int i = 0; i < 200 && shadowOf(notifications).getNotification(id) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return shadowOf(notifications).getNotification(id);
    }

    private int targetEvents() {
        // Counts the events whose calendar_id is 2, the target calendar.
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null,
                "calendar_id=2", null, null)) {
            return cursor.getCount();
        }
    }
}
