package util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Reports non-fatal problems: logs them and shows the message as a toast. Callable from any
 * thread; it uses the application context.
 */
public class ErrorReporter {

    private static final String TAG = "CopyCalendarEvents";

    public static void report(String message) {
        report(message, null);
    }

    public static void report(String message, Throwable e) {
        Log.w(TAG, message, e);
        showToast(message);
    }

    public static void showErrorToast(String message, Throwable e) {
        report(message, e);
    }

    public static void showToast(int resId) {
        showToast(AppUtil.getApplication().getString(resId));
    }

    private static void showToast(final CharSequence text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppUtil.getApplication(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
