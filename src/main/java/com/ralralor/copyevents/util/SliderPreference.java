/*
 * A DialogPreference whose dialog is built in code: a label above a seek bar. The value field
 * holds the current int. onSetInitialValue loads it from storage or from the XML default,
 * onCreateDialogView shows it, and onDialogClosed commits the bar's position. Subclasses can
 * change max and defaultProgress, and can override formatValue to change how the label reads.
 */
package com.ralralor.copyevents.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import util.ViewUtils;

/**
 * A dialog preference with a seek bar from 0 to max; it stores the progress as an int.
 */
public class SliderPreference extends DialogPreference {
    /**
     * Read only in onCreateDialogView, so a change takes effect the next time the dialog opens.
     */
    protected int max = 100;
    /**
     * Used when the XML default cannot be read as an int, and when nothing has been persisted yet.
     */
    protected int defaultProgress;
    protected int value;
    /**
     * Kept so onDialogClosed can read the final position; each time the dialog is built, a new bar
     * replaces it.
     */
    private SeekBar seekBar;

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fills the label both when the dialog opens and on every move of the bar.
     */
    protected String formatValue(int value) {
        return String.valueOf(value);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, defaultProgress);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // With a restore, the stored int is used, or defaultProgress if none is stored; otherwise
        // the Integer from onGetDefaultValue is used.
        value = restorePersistedValue ? getPersistedInt(defaultProgress) : (Integer) defaultValue;
    }

    @Override
    protected View onCreateDialogView() {
        final TextView label = new TextView(getContext());
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        label.setText(formatValue(value));

        seekBar = new SeekBar(getContext());
        seekBar.setMax(max);
        // Set after setMax because SeekBar clamps progress to its current max: with max 200 and
        // value 150, setting the progress first would clamp it to the default 100.
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so the label also follows changes made in code.
                label.setText(formatValue(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        ViewUtils.setPaddingDp(layout, 16);
        layout.addView(label);
        layout.addView(seekBar);
        return layout;
    }

    /**
     * On OK, value holds the new progress before the change listener is asked; it is stored if
     * accepted and restored otherwise.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            int oldValue = value;
            value = seekBar.getProgress();
            if (callChangeListener(value)) {
                persistInt(value);
            } else {
                value = oldValue;
            }
        }
    }
}
