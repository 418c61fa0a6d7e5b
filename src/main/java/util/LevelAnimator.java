/*
 * Raises a Drawable's level on a Handler timer until stopped. start posts the runnable; each run
 * adds levelStep and reposts itself; stop removes pending posts and drops the reference. The
 * drawable is held weakly, so once it is collected the next run returns without reposting and the
 * chain ends.
 */
package util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

public class LevelAnimator {

    private WeakReference<Drawable> drawableRef;
    private int levelStep;
    private int delayMillis;
    /**
     * A Handler created at construction is bound to the constructing thread's Looper, so instances
     * need such a thread, and each animation step runs on it.
     */
    private Handler handler = new Handler();

    public LevelAnimator(int levelStep, int delayMillis) {
        this.levelStep = levelStep;
        this.delayMillis = delayMillis;
    }

    public LevelAnimator() {
        // Defaults add 75 levels every 20 ms: the level goes 0, 75, 150 and so on, about 3750 per
        // second.
        this(75, 20);
    }

    public Drawable start(@NonNull Drawable drawable) {
        // Cancelling first keeps at most one repost chain running per instance.
        if(drawableRef != null) {
            stop();
        }
        this.drawableRef = new WeakReference<>(drawable);
        handler.postDelayed(animationRunnable, delayMillis);
        return drawable;
    }

    public void stop() {
        handler.removeCallbacks(animationRunnable);
        drawableRef = null;
    }

    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            if(drawableRef == null) {
                return;
            }
            final Drawable drawable = drawableRef.get();
            if(drawable == null) {
                return;
            }

            // The level is not bounded here, so it keeps growing by levelStep for as long as the
            // chain runs.
            drawable.setLevel(drawable.getLevel() + levelStep);
            handler.postDelayed(animationRunnable, delayMillis);
        }
    };
}
