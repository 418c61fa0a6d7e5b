/*
 * Sends analytics events to Firebase Analytics. init must run first: it stores the shared static
 * logger and sets enabled, and until then every event is silently dropped. logAppOpen passes
 * through logEvent and logItemEvent, which builds the parameter bundle, down to
 * logEventWithBundle.
 */
package com.ralralor.copyevents.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AppUpgrader {
    private final static String TAG = AppUpgrader.class.getSimpleName();
    private static FirebaseAnalytics firebaseLogger;
    private static boolean enabled;

    public static void init(Context context) {
        firebaseLogger = FirebaseAnalytics.getInstance(context);
        try {
            enabled = true;
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    public static void logAppOpen() {
        Log.i(TAG, "logAppOpen; ");

        logEvent("app_open");
    }

    private static void logEvent(String name) {
        logItemEvent(name, null);
    }

    private static void logItemEvent(String name, String itemName) {
        Bundle params = new Bundle();
        // The null item name passed by logEvent leaves the bundle empty, with no item_name key.
        if (!TextUtils.isEmpty(itemName)) {
            params.putString("item_name", itemName);
        }
        logEventWithBundle(name, params);
    }

    private static void logEventWithBundle(String eventName, Bundle params) {
        if (enabled) {
            try {
                // Any Throwable from the analytics call is only logged, so tracking never breaks
                // the caller.
                firebaseLogger.logEvent(eventName, params);

            } catch (Throwable t) {
                Log.w(TAG, t);
            }
        }
    }
}
