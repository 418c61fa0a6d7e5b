/*
 * A LinearLayout that dims itself when disabled and, while disabled, passes no touch events on.
 */
package util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Custom LinearLayout which fades its content if you set the layout to disabled
 * by calling {@link #setEnabled(boolean)}.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class EnableDisableLinearLayout extends LinearLayout {
    
    public EnableDisableLinearLayout(Context context) {
        super(context);
    }

    public EnableDisableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnableDisableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The four-argument LinearLayout constructor exists only on API 21+.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EnableDisableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Alpha applies to the whole layout, so children are dimmed to a third of full opacity
        // together with it. Enabling it again restores full opacity.
        setAlpha(enabled ? 1.0f : 0.33f);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Because of short-circuit evaluation, a disabled layout returns false without calling
        // super, so neither the layout nor its children receive the event.
        return isEnabled() && super.dispatchTouchEvent(ev);
    }
}
