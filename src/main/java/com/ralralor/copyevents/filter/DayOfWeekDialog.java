/*
 * Builds a dialog of seven day checkboxes that callers load from and read back as a seven-bit day
 * mask, with OK and Cancel routed to subclass hooks. The constructor inflates the layout once and
 * keeps it, so setDayMask and getDayMask can be called before show() and again inside onConfirmed.
 * show() creates and shows the dialog, then passes it to ProUpgradeHelper.disableDialogContent.
 */
package com.ralralor.copyevents.filter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;

import com.ralralor.copyevents.ProUpgradeHelper;
import com.ralralor.copyevents.R;

public abstract class DayOfWeekDialog extends AlertDialog.Builder {
    /**
     * Inflated layout holding the seven checkable day views; assigned once in the constructor and
     * read by both mask helpers.
     */
    private View view;

    public DayOfWeekDialog(Context context) {
        super(context);

        setTitle(R.string.day_of_week_filter);

        this.view = LayoutInflater.from(context).inflate(R.layout.day_of_week_filter_dialog, null);
        setView(this.view);

        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // getDayMask can be called here, because the day views still reflect the user's
                // choices.
                onConfirmed();
            }
        });

        setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCancelled();
            }
        });
    }

    protected abstract void onConfirmed();

    /**
     * Does nothing by default; override only to react to Cancel.
     */
    protected void onCancelled() {
    }

    // Day mask bits: 1 = Sunday, 2 = Monday, ... 64 = Saturday
    public void setDayMask(int dayMask) {
        // Bit 1 is Sunday, so a mask of 62 (2+4+8+16+32) checks Monday through Friday and clears
        // Sunday and Saturday; bits above 64 are ignored.
        setDayChecked(R.id.sun, dayMask, 1);
        setDayChecked(R.id.mon, dayMask, 2);
        setDayChecked(R.id.tue, dayMask, 4);
        setDayChecked(R.id.wed, dayMask, 8);
        setDayChecked(R.id.thu, dayMask, 16);
        setDayChecked(R.id.fri, dayMask, 32);
        setDayChecked(R.id.sat, dayMask, 64);
    }

    public int getDayMask() {
        // Starts from 0 and ORs in the bit of each checked day; for example, Sunday and Saturday
        // checked gives 1 | 64 = 65, and the result always lies between 0 and 127.
        return 0
                | dayBitIfChecked(R.id.sun, 1)
                | dayBitIfChecked(R.id.mon, 2)
                | dayBitIfChecked(R.id.tue, 4)
                | dayBitIfChecked(R.id.wed, 8)
                | dayBitIfChecked(R.id.thu, 16)
                | dayBitIfChecked(R.id.fri, 32)
                | dayBitIfChecked(R.id.sat, 64);
    }

    private void setDayChecked(int viewId, int dayMask, int dayBit) {
        // The cast requires every day id in the layout to be a Checkable widget, or a
        // ClassCastException is thrown.
        Checkable checkable = (Checkable) view.findViewById(viewId);
        checkable.setChecked((dayMask & dayBit) != 0);
    }

    private int dayBitIfChecked(int viewId, int dayBit) {
        Checkable checkable = (Checkable) view.findViewById(viewId);
        return checkable.isChecked() ? dayBit : 0;
    }

    @Override
    public AlertDialog show() {
        // The dialog has to exist and be showing before it can be passed to the helper, so
        // super.show() runs first.
        AlertDialog dialog = super.show();
        ProUpgradeHelper.disableDialogContent(dialog);
        return dialog;
    }
}
