/*
 * Describes one search-and-replace rule, with flags for the event fields it applies to (name,
 * description, location, attendee name and email) and whether case is ignored. It also loads the
 * saved rules from JSON under the "replacements" key of a profile's preferences.
 */
package com.ralralor.copyevents;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Replacement {
    private static final String TAG = Replacement.class.getSimpleName();

    public String search;
    public String replace;
    public boolean name;
    public boolean description;
    public boolean location;
    public boolean attendeeName;
    public boolean attendeeEmail;
    public boolean ignoreCase;

    /**
     * Never returns null: a missing key, bad JSON or a null parse result gives an empty list you
     * can add to, and any exception is only logged.
     */
    public static List<Replacement> getReplacements(SharedPreferences prefs) {
        List<Replacement> replacements;

        try {
            Gson gson = new Gson();
            Type type = new TypeToken<List<Replacement>>(){}.getType();
            String json = prefs.getString("replacements", null);
            replacements = gson.fromJson(json, type);

        } catch (Exception e) {
            Log.w(TAG, e);
            replacements = null;
        }

        if (replacements == null) {
            replacements = new ArrayList<>();
        }

        return replacements;
    }

    @Override
    public String toString() {
        return "Replacement{" +
                "search='" + search + '\'' +
                ", replace='" + replace + '\'' +
                ", name=" + name +
                ", description=" + description +
                ", location=" + location +
                ", attendeeName=" + attendeeName +
                ", attendeeEmail=" + attendeeEmail +
                ", ignoreCase=" + ignoreCase +
                '}';
    }
}
