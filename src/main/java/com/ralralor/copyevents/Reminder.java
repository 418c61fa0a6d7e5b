/*
 * Holds one reminder, a method code and a minute count, and reads the list of reminders saved as
 * JSON under the "reminders" key of a profile's preferences.
 */
package com.ralralor.copyevents;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Reminder {
    private static final String TAG = Reminder.class.getSimpleName();

    public int method;
    public int minutes;

    /**
     * A missing key, bad JSON or a null parse result all give an empty list you can add to, never
     * null; parse errors are only logged.
     */
    public static List<Reminder> getReminders(SharedPreferences prefs) {
        List<Reminder> reminders;

        try {
            Gson gson = new Gson();
            Type type = new TypeToken<List<Reminder>>(){}.getType();
            String json = prefs.getString("reminders", null);
            reminders = gson.fromJson(json, type);

        } catch (Exception e) {
            Log.w(TAG, e);
            reminders = null;
        }

        if (reminders == null) {
            reminders = new ArrayList<>();
        }

        return reminders;
    }

    @Override
    public String toString() {
        return "Reminder{" +
                "minutes=" + minutes +
                ", method=" + method +
                '}';
    }
}
