/*
 * Draws an animated progress drawable centered over a view through the view's overlay, on API 18+
 * only; on older versions the constructor and both methods do nothing. show sizes the drawable,
 * adds it and starts the LevelAnimator, and hide stops the animator and clears the overlay.
 */
package util;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.ralralor.copyevents.R;

public class ProgressOverlay {

    private View view;
    private Drawable drawable;
    private LevelAnimator animator = new LevelAnimator();

    public ProgressOverlay(View view) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.view = view;
            // mutate gives this drawable its own state, so the level changes made by the animator
            // do not reach other drawables loaded from the same resource.
            drawable = view.getContext().getResources().getDrawable(R.drawable.abs__progress_medium_holo).mutate();
        }
    }

    public void show() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The bounds use the view's current size. If the size comes to 96 px on a 480x320
            // view, x = 192 and y = 112. On a view not yet laid out (size 0), x and y become -48.
            final int size = ViewUtils.dpToPx(view.getContext(), 48.0F);
            final int x = (view.getWidth() - size) / 2;
            final int y = (view.getHeight() - size) / 2;
            drawable.setBounds(x, y, x + size, y + size);

            view.getOverlay().add(drawable);
            animator.start(drawable);
        }
    }

    public void hide() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            animator.stop();
            // clear removes every drawable in the view's overlay, not only the progress drawable.
            view.getOverlay().clear();
        }
    }

}
