package util;

import android.app.Activity;

import com.ralralor.copyevents.util.AppUpgrader;

public class ActivityInitializer {

    /**
     * Start-up work run first by the main activity: turns on the analytics logger.
     */
    public static void init(Activity activity) {
        AppUpgrader.init(activity.getApplicationContext());
    }
}
