/*
 * Static helpers for the same seven-bit day mask used by the dialog: turning it into a readable
 * list of day names, into java.util.Calendar day constants, and back from a stored preference
 * string. Preset words map to fixed masks, all-digit strings are taken as raw masks, and any other
 * text falls back to every day.
 */
package com.ralralor.copyevents.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralralor.copyevents.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Day mask bits: 1 = Sunday, 2 = Monday, 4 = Tuesday, 8 = Wednesday,
// 16 = Thursday, 32 = Friday, 64 = Saturday
public class DayOfWeekFilter {

    /**
     * Names are listed Monday first and Sunday last, whatever the bit order, so mask 65 gives the
     * Saturday name followed by the Sunday name; mask 0 gives an empty string.
     */
    public static String getDayNames(Context context, int dayMask) {
        List<String> days = new ArrayList<>();

        if ((dayMask & 2) != 0) days.add(context.getString(R.string.mon));
        if ((dayMask & 4) != 0) days.add(context.getString(R.string.tue));
        if ((dayMask & 8) != 0) days.add(context.getString(R.string.wed));
        if ((dayMask & 16) != 0) days.add(context.getString(R.string.thu));
        if ((dayMask & 32) != 0) days.add(context.getString(R.string.fri));
        if ((dayMask & 64) != 0) days.add(context.getString(R.string.sat));
        if ((dayMask & 1) != 0) days.add(context.getString(R.string.sun));

        return TextUtils.join(", ", days);
    }

    /**
     * Returns Calendar.SUNDAY through Calendar.SATURDAY values for the set bits; mask 0 gives an
     * empty set.
     */
    public static Set<Integer> toDayNumbers(int dayMask) {
        Set<Integer> day = new HashSet<>();

        if ((dayMask & 2) != 0) day.add(Calendar.MONDAY);
        if ((dayMask & 4) != 0) day.add(Calendar.TUESDAY);
        if ((dayMask & 8) != 0) day.add(Calendar.WEDNESDAY);
        if ((dayMask & 16) != 0) day.add(Calendar.THURSDAY);
        if ((dayMask & 32) != 0) day.add(Calendar.FRIDAY);
        if ((dayMask & 64) != 0) day.add(Calendar.SATURDAY);
        if ((dayMask & 1) != 0) day.add(Calendar.SUNDAY);

        return day;
    }

    public static int loadDayMask(SharedPreferences prefs) {
        // A missing preference defaults to "all", which is 127.
        return parseDayMask(prefs.getString("day_of_week_filter", "all"));
    }

    public static int parseDayMask(String value) {
        int dayMask;

        if ("all".equals(value)) {
            // 127 sets all seven bits, 62 is Monday to Friday (2+4+8+16+32), 126 adds Saturday to
            // that, and 65 is Sunday plus Saturday (1+64).
            dayMask = 127;

        } else if ("workdays".equals(value)) {
            dayMask = 62;

        } else if ("workdays_sat".equals(value)) {
            dayMask = 126;

        } else if ("weekends".equals(value)) {
            dayMask = 65;

        } else if (TextUtils.isDigitsOnly(value)) {
            // Used directly as a mask; for example, "20" selects Tuesday and Thursday (4+16).
            dayMask = Integer.parseInt(value);

        } else {
            // Unrecognised text falls back to every day.
            dayMask = 127;
        }

        return dayMask;
    }
}
