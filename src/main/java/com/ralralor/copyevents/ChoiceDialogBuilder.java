/*
 * Builds a dialog that lists the device's calendars as radio buttons or checkboxes, grouped under
 * owner-account headings, each row showing a title, an event count and a colour swatch. The
 * constructor used fixes the mode: the single-select one sets selectedKey and singleListener, the
 * multi-select one sets selectedKeys and multiListener, and create() branches on whether
 * singleListener is non-null. In single mode a tap reports the calendar id and closes the dialog.
 * In multi mode the set is edited as boxes toggle and is reported when OK is pressed.
 */
package com.ralralor.copyevents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import util.ViewUtils;

public class ChoiceDialogBuilder extends AlertDialog.Builder {
    /**
     * Holds the multi-select state. The multi-select constructor replaces it with the caller's own
     * set, which the checkboxes then edit in place, so the caller sees the changes even if the
     * dialog is cancelled.
     */
    private Set<String> selectedKeys = new HashSet<>();
    private String selectedKey;
    private SingleSelectListener singleListener;
    private MultiSelectListener multiListener;
    /**
     * Assigned at the end of create(). The delayed single-select callback dismisses through it, so
     * it only holds the dialog once create() has returned.
     */
    private AlertDialog dialog;
    /**
     * The radio button that is currently checked. The buttons share no RadioGroup, so the listener
     * unchecks this one by hand when another is chosen.
     */
    private CompoundButton checkedButton;
    /**
     * Created on the thread that builds this object, so that thread needs a Looper. The delayed
     * selection callback runs there.
     */
    private Handler handler = new Handler();
    /**
     * Set by useAlternateSource(), which selects getWritableCalendars() instead of getCalendars().
     * It only takes effect if it is set before create().
     */
    private boolean alternateSource;

    ChoiceDialogBuilder(Context context, String selectedKey, SingleSelectListener singleListener) {
        super(context);

        this.selectedKey = selectedKey;
        this.singleListener = singleListener;
    }

    ChoiceDialogBuilder(Context context, Set<String> selectedKeys, MultiSelectListener multiListener) {
        super(context);

        this.selectedKeys = selectedKeys;
        this.multiListener = multiListener;
    }

    ChoiceDialogBuilder useAlternateSource() {
        alternateSource = true;
        return this;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public AlertDialog create() {
        final Context context = getContext();

        CalendarHelper calendarHelper = new CalendarHelper(context);
        List<CalendarHelper.CalendarInfo> calendars;
        if (alternateSource) {
            calendars = calendarHelper.getWritableCalendars();
        } else {
            calendars = calendarHelper.getCalendars();
        }
        // Uses CalendarInfo's own ordering. The owner headings below rely on calendars of one
        // owner being adjacent after this sort.
        Collections.sort(calendars);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        ViewUtils.setHorizontalPadding(layout, 8f);

        final int iconSize = ViewUtils.dpToPx(context, 24f);

        Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setStyle(Paint.Style.FILL);

        String lastOwner = null;

        for (int i = 0; i < calendars.size(); i++) {
            final CalendarHelper.CalendarInfo calendarInfo = calendars.get(i);

            // A heading is added whenever the owner differs from the previous row, so an owner
            // whose calendars are not contiguous gets more than one heading. Because lastOwner
            // starts null, the first row gets a heading unless its owner is also null.
            if (!TextUtils.equals(calendarInfo.ownerAccount, lastOwner)) {
                TextView ownerLabel = new TextView(context);
                ownerLabel.setText(calendarInfo.ownerAccount);
                ownerLabel.setAllCaps(true);
                layout.addView(ownerLabel);
                ViewUtils.setTopMargin(ownerLabel, 16f);
                ViewUtils.setBottomMargin(ownerLabel, 8f);
                lastOwner = calendarInfo.ownerAccount;
            }

            CompoundButton calendarButton;

            if (singleListener != null) {
                AppCompatRadioButton radioButton = new AppCompatRadioButton(context);
                calendarButton = radioButton;

                // Pre-checks the row whose id matches selectedKey. A null or unknown key leaves
                // every radio button unchecked.
                if (TextUtils.equals(calendarInfo.id, selectedKey)) {
                    radioButton.setChecked(true);
                    checkedButton = radioButton;
                }

                radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Unchecking events are ignored. Only a fresh check unchecks the previous
                        // button and schedules the callback.
                        if (isChecked) {
                            if (checkedButton != null) {
                                checkedButton.setChecked(false);
                            }
                            checkedButton = buttonView;

                            // The 500 ms delay lets the new check mark show before the listener
                            // receives the id and the dialog is dismissed.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    singleListener.onSingleSelected(calendarInfo.id);

                                    dialog.dismiss();
                                }
                            }, 500);
                        }
                    }
                });
            } else {
                AppCompatCheckBox checkBox = new AppCompatCheckBox(context);
                calendarButton = checkBox;

                if (selectedKeys.contains(calendarInfo.id)) {
                    checkBox.setChecked(true);
                }

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            selectedKeys.add(calendarInfo.id);
                        } else {
                            selectedKeys.remove(calendarInfo.id);
                        }
                    }
                });
            }

            // The label is the text from CalendarHelper.formatTitle followed by the event count in
            // parentheses, so a title of Work with 12 events reads Work (12).
            calendarButton.setText(CalendarHelper.formatTitle(context, calendarInfo.displayName, calendarInfo.ownerAccount, false) + " (" + calendarInfo.eventCount + ")");
            calendarButton.setTextAppearance(context, android.R.style.TextAppearance);

            // The bitmap is twice as wide as it is tall, and only its right half is filled with
            // the calendar colour, which leaves a transparent square as a gap. For example, 24 dp
            // at 2x density gives a 96x48 px bitmap with the swatch spanning x 48 to 96.
            Bitmap iconBitmap = Bitmap.createBitmap(iconSize * 2, iconSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(iconBitmap);
            iconPaint.setColor(calendarInfo.color);
            canvas.drawRect(iconSize, 0, iconSize * 2, iconSize, iconPaint);

            // Uses the bitmap's own size as its bounds and places the swatch to the left of the
            // text.
            calendarButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(iconBitmap), null, null, null);

            calendarButton.setCompoundDrawablePadding(ViewUtils.dpToPx(context, 12f));

            layout.addView(calendarButton);
            ViewUtils.setBottomMargin(calendarButton, 8f);
        }

        ScrollView scrollView = new ScrollView(context);
        ViewUtils.setVerticalPadding(scrollView, 8f);
        ViewUtils.setHorizontalPadding(scrollView, 24f);
        scrollView.addView(layout);
        setView(scrollView);

        // Only multi mode gets an OK button, which passes on the already edited selectedKeys set.
        // Single mode commits on tap, and Cancel in either mode just closes the dialog.
        if (multiListener != null) {
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    multiListener.onMultiSelected(selectedKeys);
                }
            });
        }
        setNegativeButton(android.R.string.cancel, null);

        dialog = super.create();

        return dialog;
    }

    public interface SingleSelectListener {
        public void onSingleSelected(String selectedKey);
    }

    public interface MultiSelectListener {
        public void onMultiSelected(Set<String> selectedKeys);
    }
}
