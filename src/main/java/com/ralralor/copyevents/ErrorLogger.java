/*
 * Logs throwables locally and forwards each to Crashlytics at most once, deduplicated by full
 * stack-trace text or by a caller-supplied key.
 */
package com.ralralor.copyevents;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ErrorLogger {
    private static final Set<String> reportedKeys = new HashSet<>();

    /**
     * Drops its oldest entry once it holds more than 100, so an older stack trace may be reported
     * again.
     */
    private static final Map<String,Boolean> reportedStackTraces = new LinkedHashMap<String,Boolean>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String,Boolean> entry) {
            return size() > 100;
        }
    };

    public static void logError(Throwable throwable) {
        Log.w("CopyCalendarEvents", throwable);

        // don't report exceptions having the same stack-trace multiple times
        String stackTrace = Log.getStackTraceString(throwable);
        if (!reportedStackTraces.containsKey(stackTrace)) {
            reportedStackTraces.put(stackTrace, true);

            Crashlytics.logException(throwable);
        }
    }

    /**
     * The key set is never trimmed, so each key is reported once per process, whatever exception
     * comes with it.
     */
    public static synchronized void logErrorOnce(Throwable throwable, String logKey) {
        Log.w("CopyCalendarEvents", throwable);
        if (!reportedKeys.contains(logKey)) {
            reportedKeys.add(logKey);
            Crashlytics.logException(throwable);
        }
    }
}
