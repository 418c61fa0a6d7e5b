/*
 * Turns calendar values into a weekday-prefixed long date, optionally followed by an all-day label
 * or a clock time, using the device's date and time formats taken from the context. Every public
 * method ends in buildDateText, except that formatDateOrTimeText can return the time alone or move
 * the date back one day first.
 */
package com.ralralor.copyevents;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTextFormatter {
    private Context context;
    /**
     * Shared by all instances; the pattern yields the full weekday name followed by a comma and
     * space, in the default locale when the class is initialized.
     */
    private static final DateFormat weekdayFormat =
            new SimpleDateFormat("EEEE, ");

    public DateTextFormatter(Context context) {
        this.context = context;
    }

    public String formatDateText(Calendar calendar, Boolean allDay) {
        return buildDateText(calendar, allDay);
    }

    public String formatDateOrTimeText(Calendar calendar, boolean timeOnlyText, Boolean allDay) {
        String text;
        // Time-only text is chosen only for values that are not all-day; an all-day value, or one
        // with a null allDay, falls through to the full date text.
        if (timeOnlyText && Boolean.FALSE.equals(allDay)) {
            final Date date = new Date(calendar.getTimeInMillis());
            text = android.text.format.DateFormat.getTimeFormat(context).format(date);
        } else {
            // For full date text with allDay null or true, the passed Calendar itself is moved
            // back one day, so the caller sees the change; a calendar on the 10th is formatted as
            // the 9th.
            if ((allDay == null || allDay == Boolean.TRUE) && !timeOnlyText) {
                calendar.add(Calendar.DATE, -1);
            }
            text = buildDateText(calendar, allDay);
        }
        return text;
    }

    public String formatDateText(Date date, Boolean allDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return buildDateText(calendar, allDay);
    }

    private String buildDateText(Calendar calendar, Boolean allDay) {
        Date date = new Date(calendar.getTimeInMillis());
        String text = weekdayFormat.format(date)
                + android.text.format.DateFormat.getLongDateFormat(context).format(date);
        // A null allDay adds no suffix, true appends the all-day label and false appends the time,
        // giving weekday, long date, time.
        if (allDay != null) {
            if (allDay) {
                text += ", " + context.getString(R.string.all_day);
            } else {
                text += ", " + android.text.format.DateFormat.getTimeFormat(context).format(date);
            }
        }
        return text;
    }
}
