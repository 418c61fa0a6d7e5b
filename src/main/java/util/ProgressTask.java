package util;

import android.content.Context;

import com.ralralor.copyevents.util.BackgroundTask;

/**
 * The same task as BackgroundTask, under the name the preference screens use.
 */
public class ProgressTask extends BackgroundTask {

    public ProgressTask(Context context, Runnable runnable) {
        super(context, runnable);
    }
}
