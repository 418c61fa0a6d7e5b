/*
 * A slider preference whose progress from 0 to 72 maps to a signed time offset, with 36 meaning no
 * offset. It shows the offset as its summary, and readOffsetMinutes converts a stored progress
 * value back to minutes.
 */
package com.ralralor.copyevents;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import com.ralralor.copyevents.util.SliderPreference;

public class TimeOffsetPreference extends SliderPreference {

    private static final int MID = 36;

    public TimeOffsetPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        max = 72;
        defaultProgress = MID;
        setDefaultValue(MID);
    }

    @Override
    public CharSequence getSummary() {
        return formatValue(value);
    }

    /**
     * Steps away from MID are worth 15 minutes each for the first 12, 30 minutes for the next 6,
     * and 60 minutes beyond that. So progress 50 gives 12*15 + 2*30 = 240 minutes, and progress 0
     * gives -(180 + 180 + 18*60) = -1440. The ends of the range are ±24 hours.
     */
    private static int toOffsetMinutes(int progress) {
        int sign = progress >= MID ? 1 : -1;
        int p = Math.abs(progress - MID);

        int m = 0;
        m += Math.min(p, 12) * 15; // quarter hours
        if (p > 12) {
            p -= 12;
            m += Math.min(p, 6) * 30; // half hours
            if (p > 6) {
                p -= 6;
                m += p * 60; // hours
            }
        }

        return sign * m;
    }

    @Override
    protected String formatValue(int value) {
        int offsetMinutes = toOffsetMinutes(value);

        // Zero is shown with ±. For example, -90 minutes becomes - followed by 1 hour 30 from
        // format_hour_minute, and 45 minutes uses format_minute.
        String sign = offsetMinutes > 0 ? "+" : offsetMinutes < 0 ? "-" : "±";
        offsetMinutes = Math.abs(offsetMinutes);

        String summary;
        if (offsetMinutes == 0) {
            summary = sign + "0";
        } else if (offsetMinutes >= 60 && offsetMinutes % 60 != 0) {
            summary = sign + getContext().getString(R.string.format_hour_minute, offsetMinutes / 60, offsetMinutes % 60);
        } else if (offsetMinutes >= 60) {
            summary = sign + getContext().getString(R.string.format_hour, offsetMinutes / 60);
        } else {
            summary = sign + getContext().getString(R.string.format_minute, offsetMinutes);
        }

        return summary;
    }

    @Override
    protected boolean callChangeListener(Object newValue) {
        boolean result = false;
        // The summary is refreshed only when the change listener accepts the new value.
        if (super.callChangeListener(newValue)) {
            setSummary(formatValue(value));
            result = true;
        }
        return result;
    }

    public static int readOffsetMinutes(SharedPreferences prefs, String key) {
        // A missing key reads as MID, which gives an offset of 0.
        int storedValue = prefs.getInt(key, MID);
        return toOffsetMinutes(storedValue);
    }
}
