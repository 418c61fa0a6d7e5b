/*
 * Builds an alert dialog for choosing a time-of-day range on a seek bar that counts quarter-hour
 * slots, with a label above the bar showing the range as "HH:mm — HH:mm". The constructor converts
 * the given start and finish times to slots. The OK button converts the chosen slots back to hours
 * and minutes and passes them to the subclass's onRangeSelected, while Cancel calls onCancelled,
 * which does nothing unless it is overridden. The show override passes the shown dialog to
 * ProUpgradeHelper.disableDialogContent.
 */
package com.ralralor.copyevents.filter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralralor.copyevents.ProUpgradeHelper;
import com.ralralor.copyevents.R;
import com.ralralor.copyevents.util.RangeSeekBar;

import java.util.Locale;

import util.EnableDisableLinearLayout;
import util.ViewUtils;

public abstract class TimeRangeDialog extends AlertDialog.Builder {

    public TimeRangeDialog(Context context, int startHour, int startMinute, int finishHour, int finishMinute) {
        super(context);

        setTitle(R.string.time_of_day_filter);

        final LinearLayout linearLayout = new EnableDisableLinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        ViewUtils.setPaddingDp(linearLayout, 16.0F);

        final TextView label = new TextView(context);
        label.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        label.setTextAppearance(context, R.style.TextAppearance_AppCompat_Medium);
        label.setTextColor(Color.BLACK);
        ViewUtils.setMarginDp(label, 8.0F);
        linearLayout.addView(label);

        // The bar works in quarter-hour slots: 96 slots per day.
        final RangeSeekBar<Integer> rangeBar = new RangeSeekBar<>(0, 96, context);
        rangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // Both ends go through formatSlot, so the top slot 96 is shown as 00:00.
                label.setText(formatSlot(minValue) + " \u2014 " + formatSlot(maxValue));
            }
        });
        // A nonzero minute adds 4 - minute % 4 slots, which is 1, 2 and 3 for 15, 30 and 45
        // minutes. Example: 9:30 gives 9 * 4 + (4 - 2) = 38, and OK turns that back into 38 / 4 =
        // 9 hours and 38 % 4 * 15 = 30 minutes.
        int startValue = startHour * 4;
        if (startMinute > 0) {
            startValue += (4 - startMinute % 4);
        }
        int finishValue = finishHour * 4;
        if (finishMinute > 0) {
            finishValue += (4 - finishMinute % 4);
        }
        rangeBar.setSelectedMinValue(startValue);
        rangeBar.setSelectedMaxValue(finishValue);
        linearLayout.addView(rangeBar);

        setView(linearLayout);

        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A slot becomes a time by taking slot / 4 as the hour and the remainder times 15
                // as the minute, so slot 96 yields hour 24 and minute 0.
                int startHour = rangeBar.getSelectedMinValue() / 4;
                int startMinute = rangeBar.getSelectedMinValue() % 4 * 15;
                int finishHour = rangeBar.getSelectedMaxValue() / 4;
                int finishMinute = rangeBar.getSelectedMaxValue() % 4 * 15;
                onRangeSelected(startHour, startMinute, finishHour, finishMinute);
            }
        });

        setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCancelled();
            }
        });
    }

    /**
     * The default is empty, so subclasses override it only when they need to react to Cancel.
     */
    protected void onCancelled() {
    }

    private static String formatSlot(int slot) {
        return formatTime(slot / 4, slot % 4 * 15);
    }

    public static String formatTime(int hour, int minute) {
        // Hour 24 comes only from the top slot and is printed as 00, marking the end of the day.
        if (hour == 24) {
            hour = 0;
        }
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.ENGLISH, "%02d:%02d", hour, minute);
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = super.show();
        // This runs after super.show(), so it receives the dialog that is actually displayed.
        ProUpgradeHelper.disableDialogContent(dialog);
        return dialog;
    }

    protected abstract void onRangeSelected(int startHour, int startMinute, int finishHour, int finishMinute);
}
