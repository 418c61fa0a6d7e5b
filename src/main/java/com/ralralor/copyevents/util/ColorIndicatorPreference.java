/*
 * Preference row that shows a colour swatch in its widget area. setColor may be called before or
 * after the row's view exists. The colour is kept in a field and applied in onCreateView, or
 * applied at once if the swatch view is already known.
 */
package com.ralralor.copyevents.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralralor.copyevents.R;

public class ColorIndicatorPreference extends Preference {
    /**
     * Null until setColor is called, in which case the layout's own background is left alone.
     */
    private Integer color;
    private View colorIndicatorView;

    public ColorIndicatorPreference(Context context) {
        super(context);
        setWidgetLayoutResource(R.layout.qp_preference_color_indicator_widget);
    }

    public ColorIndicatorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.qp_preference_color_indicator_widget);
    }

    public ColorIndicatorPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.qp_preference_color_indicator_widget);
    }

    @TargetApi(21)
    public ColorIndicatorPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWidgetLayoutResource(R.layout.qp_preference_color_indicator_widget);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View view = super.onCreateView(parent);
        // The swatch view is kept so that later setColor calls can recolour it directly.
        colorIndicatorView = view.findViewById(R.id.color_indicator);
        if (color != null) {
            colorIndicatorView.setBackgroundColor(color);
        }

        return view;
    }

    public void setColor(int color) {
        this.color = color;
        if (colorIndicatorView != null) {
            colorIndicatorView.setBackgroundColor(color);
            // notifyChanged asks the hosting list to rebind the row so the new colour appears.
            notifyChanged();
        }
    }
}
