/*
 * Saves an activity's requested orientation and locks the screen to its current orientation;
 * restoreOrientation later puts the saved value back. Construct it before work that rotation must
 * not interrupt, and call restoreOrientation afterwards.
 */
package util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;

public class OrientationLock {
    
    private static final String TAG = OrientationLock.class.getSimpleName();

    private Activity activity;
    
    private int originalOrientation;

    public OrientationLock(Activity activity) {
        this.activity = activity;
        
        // Captured before locking so that restoring returns the caller's own setting rather than
        // the locked value.
        originalOrientation = activity.getRequestedOrientation();
        
        try {
            // A failure to lock is only logged, so the object can still be used and restoring will
            // still set the saved value.
            this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
    
    public void restoreOrientation() {
        try {
            activity.setRequestedOrientation(originalOrientation);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
