// Stands in for the Fabric Crashlytics SDK (com.crashlytics.android.Crashlytics): logs locally, sends nothing.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "non-fatal", throwable);
    }
}
