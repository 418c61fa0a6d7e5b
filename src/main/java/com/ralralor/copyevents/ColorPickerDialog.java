/*
 * Builds the dialog for choosing an event colour for the profile's target calendar. The
 * constructor queries the provider's colour table for that calendar's account and adds one swatch
 * per row, checking the stored colorKey. Each swatch writes its key to the profile preferences;
 * the neutral button removes the key. Handlers dismiss through the dialog field, which only show()
 * sets, so the dialog must be opened through show(). findSelectedColor resolves the stored key to
 * a colour value with the same query.
 */
package com.ralralor.copyevents;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralralor.copyevents.b.SyncConfig;

import util.ColorSwatchView;
import util.ViewUtils;

@SuppressLint("InflateParams")
public class ColorPickerDialog extends AlertDialog.Builder {
    /**
     * Set by show(); the swatch and neutral-button handlers dismiss through it.
     */
    private AlertDialog dialog;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public ColorPickerDialog(Context context, final SharedPreferences prefs) {
        super(context);

        // set title
        setTitle(R.string.label_pick_event_color);

        // inflate view
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.color_picker_dialog, null);
        setView(rootView);

        ViewGroup colorHolder = (ViewGroup) rootView.findViewById(R.id.colors);

        // Each swatch is a 64dp square, converted to pixels for its layout params.
        int size = ViewUtils.dpToPx(context, 64.0F);

        final SyncConfig syncConfig = new SyncConfig(context, prefs);

        // Needed to map the target calendar id to its owner account. Building it also queries
        // every calendar and its event count.
        CalendarHelper calendarHelper = new CalendarHelper(context);

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;

        try {
            // Rows are limited to the target calendar's account and colour type 1. The stored
            // value is the color_index key, not the colour itself.
            cursor = resolver.query(CalendarContract.Colors.CONTENT_URI,
                    new String[]{
                            "color_index",
                            "color"},
                    "account_name=? AND color_type=?",
                    new String[]{
                            calendarHelper.getOwnerAccount(syncConfig.targetCalendar),
                            Integer.toString(1)},
                    null);
        } catch (Exception e) {
            // A failed query is logged and leaves cursor null, so no swatches are added and the
            // empty message appears.
            ErrorLogger.logError(e);
        }

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final String colorKey = cursor.getString(0);
                    int color = cursor.getInt(1);

                    ColorSwatchView colorSwatch = new ColorSwatchView(context);
                    colorSwatch.setLayoutParams(new ViewGroup.LayoutParams(size, size));
                    colorSwatch.setColor(color);

                    if (TextUtils.equals(colorKey, syncConfig.colorKey)) {
                        colorSwatch.setImageResource(R.drawable.ic_check_black_24dp);
                        colorSwatch.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }

                    colorSwatch.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without the pro unlock, a click only shows the upgrade dialog and
                            // nothing is saved.
                            if (!ProUpgradeHelper.isProUnlocked(getContext())) {
                                ProUpgradeHelper.showProDialog(getContext());
                                dialog.dismiss();

                            } else {
                                // commit writes synchronously, so the key is stored before the
                                // dialog closes.
                                prefs.edit().putString("colorKey", colorKey).commit();
                                dialog.dismiss();
                            }
                        }
                    });
                    colorHolder.addView(colorSwatch);
                }
            } finally {
                cursor.close();
            }
        }

        // No swatches means the account offered no colours of this type or the query failed.
        if (colorHolder.getChildCount() == 0) {
            rootView.findViewById(R.id.no_event_colors).setVisibility(View.VISIBLE);
        }

        // set up neutralButton button
        setNeutralButton(R.string.label_use_calendar_default, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears the stored choice instead of storing any colour key.
                prefs.edit().remove("colorKey").commit();
                ColorPickerDialog.this.dialog.dismiss();
            }
        });

        // set up negative button
        setNegativeButton(android.R.string.cancel, null);
    }

    @Override
    public AlertDialog show() {
        // Keeps the created dialog so the click handlers can dismiss it.
        dialog = super.show();
        return dialog;
    }

    /**
     * Returns the colour whose key equals the stored colorKey for the target calendar's account.
     * Gives null below Ice Cream Sandwich MR1, with no match, or on any exception, which is
     * logged.
     */
    public static Integer findSelectedColor(Context context, SyncConfig syncConfig) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            try {
                CalendarHelper calendarHelper = new CalendarHelper(context);
                Cursor cursor = context.getContentResolver().query(CalendarContract.Colors.CONTENT_URI,
                        new String[]{
                                "color_index",
                                "color"},
                        "account_name=? AND color_type=?",
                        new String[]{
                                calendarHelper.getOwnerAccount(syncConfig.targetCalendar),
                                Integer.toString(1)},
                        null);
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            final String colorKey = cursor.getString(0);
                            int color = cursor.getInt(1);
                            if (TextUtils.equals(colorKey, syncConfig.colorKey)) {
                                return color;
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }
        return null;
    }
}
