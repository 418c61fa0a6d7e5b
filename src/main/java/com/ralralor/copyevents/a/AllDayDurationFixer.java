package com.ralralor.copyevents.a;

import android.content.ContentValues;

/**
 * A workaround for the error
 * "DTEND and DURATION cannot both be null for an event." on all-day events:
 * the event gets a duration of one day.
 */
public class AllDayDurationFixer implements ErrorFixer {
    /**
     * Matches on the exception's toString, so the text may appear in the message or the class name
     * prefix; any other error leaves the values untouched.
     */
    @Override
    public boolean fix(Exception e, ContentValues values) {
        if (e != null) {
            if (e.toString().contains("DTEND and DURATION cannot both be null for an event.")) {
                Integer allDay = values.getAsInteger("allDay");
                // Only all-day events get the one-day duration, so a timed event with the same
                // error is not changed and false is returned.
                if (allDay != null && allDay == 1) {
                    values.put("duration", "P1D");
                    return true;
                }
            }
        }

        return false;
    }
}
