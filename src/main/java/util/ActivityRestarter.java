package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public class ActivityRestarter {

    /**
     * Restarts the app's task with the given activity. Preference files rewritten on disk are
     * re-read first, since the process keeps loaded preferences cached.
     */
    public static void restart(Activity activity, Class<? extends Activity> activityClass) {
        String[] files = new File(activity.getApplicationInfo().dataDir, "shared_prefs").list();
        if (files != null) {
            for (String file : files) {
                if (file.endsWith(".xml")) {
                    activity.getSharedPreferences(file.substring(0, file.length() - 4), Context.MODE_MULTI_PROCESS);
                }
            }
        }
        activity.startActivity(new Intent(activity, activityClass)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }
}
