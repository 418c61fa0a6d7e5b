/*
 * Appends a plain-text dump of the configured source and target calendars' events to the log file
 * when tapped. The click handler builds a SyncConfig from this preference's shared preferences. It
 * shows a toast and stops if either calendar setting is empty. Otherwise it runs writeCalendars as
 * the body of a ProgressTask, and the task's onFinished calls notifyChanged so the item redraws.
 * writeCalendars is public and static and needs only a context, a config and any Writer, so it can
 * be used without this preference.
 */
package com.ralralor.copyevents.preference;

import android.content.ContentResolver;
import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import com.ralralor.copyevents.CalendarHelper;
import com.ralralor.copyevents.CalendarIdSet;
import com.ralralor.copyevents.ErrorLogger;
import com.ralralor.copyevents.FilePreference;
import com.ralralor.copyevents.R;
import com.ralralor.copyevents.b.SyncConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import util.ProgressTask;

/**
 * @see com.ralralor.copyevents.FilePreference
 */

public class DumpCalendarsToLogFileNowPreference extends FilePreference implements Preference.OnPreferenceClickListener {
    private final static String TAG = DumpCalendarsToLogFileNowPreference.class.getSimpleName();

    public DumpCalendarsToLogFileNowPreference(Context context) {
        super(context);
        bindClickListener();
    }

    public DumpCalendarsToLogFileNowPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindClickListener();
    }

    public DumpCalendarsToLogFileNowPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindClickListener();
    }

    private void bindClickListener() {
        setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // With no log file the click does nothing, but it is still consumed.
        final File file = getLogFile();
        if (file != null) {
            try {
                // The config is read fresh on every click, so it reflects the current preference
                // values.
                final SyncConfig config = new SyncConfig(getContext(), getPreferenceManager().getSharedPreferences());
                if (TextUtils.isEmpty(config.sourceCalendar)) {
                    Toast.makeText(getContext(), R.string.source_calendar_not_specified, Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(config.targetCalendar)) {
                    Toast.makeText(getContext(), R.string.target_calendar_not_specified, Toast.LENGTH_LONG).show();
                } else {
                    // The dump runs as the task's Runnable and a please-wait message is shown.
                    // onFinished is overridden so notifyChanged runs once the task ends, even if
                    // writing logged an IOException.
                    new ProgressTask(getContext(), new Runnable() {
                        public void run() {
                            try {
                                // The stream is opened in append mode, so repeated dumps pile up
                                // in the same file rather than replacing it. The text is encoded
                                // as UTF-8.
                                OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
                                // The writer is closed whether or not writing fails; an
                                // IOException is logged and the task still finishes.
                                try {
                                    writeCalendars(getContext(), config, writer);
                                } finally {
                                    writer.close();
                                }
                            } catch (IOException e) {
                                Log.w(TAG, e);
                            }
                        }
                    }) {
                        @Override
                        protected void onFinished() {
                            notifyChanged();
                        }
                    }.setMessageRes(R.string.please_wait).start();
                }
            } catch (Exception e) {
                // Failures while building the config or starting the task go to ErrorLogger. The
                // click still returns true.
                ErrorLogger.logError(e);
            }
        }

        return true;
    }

    public static void writeCalendars(Context context, SyncConfig config, Writer writer) throws IOException {
        ContentResolver contentResolver = context.getContentResolver();
        // The timestamp pattern is year-month-day followed by 24-hour time. It uses the default
        // locale and is taken anew for each section header.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        CalendarHelper calendarHelper = new CalendarHelper(context);

        // sourceCalendar may hold several ids as comma-separated values, expanded by
        // CalendarIdSet. Each source id gets its own block: four header lines, the event dump, and
        // a "//// End source calendar" footer. A non-numeric id makes Long.parseLong throw
        // NumberFormatException, which passes out of this method.
        for (String sourceCalendarId: CalendarIdSet.fromCsv(calendarHelper, config.sourceCalendar)) {
            writer.write("-----\n");
            writer.write("----- Start source calendar\n");
            writer.write("----- (" + dateFormat.format(new Date()) + ")\n");
            writer.write("-----\n");
            writer.write(CalendarHelper.dumpEvents(contentResolver, Long.parseLong(sourceCalendarId),
                    config.logRemindersAttendees));
            writer.write("//// End source calendar\n");
        }

        // The target section is written once, after every source block, and targetCalendar is
        // parsed as a single id.
        writer.write("-----\n");
        writer.write("----- Start target calendar\n");
        writer.write("----- (" + dateFormat.format(new Date()) + ")\n");
        writer.write("-----\n");

        writer.write(CalendarHelper.dumpEvents(contentResolver, Long.parseLong(config.targetCalendar),
                config.logRemindersAttendees));
        writer.write("//// End target calendar\n");
    }
}
