/*
 * A plain name-and-email record, plus a loader that reads a JSON list of these from a profile's
 * "attendees" preference key.
 */
package com.ralralor.copyevents;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Attendee {
    private static final String TAG = Attendee.class.getSimpleName();

    public String name;
    public String email;

    /**
     * Returns an empty ArrayList when the key is missing (Gson gives null for a null string) or
     * the JSON fails to parse; a parse failure is only logged.
     */
    public static List<Attendee> getAttendees(SharedPreferences preferences) {
        List<Attendee> attendees = null;
        try {
            // A TypeToken keeps the List element type, which plain class literals lose to erasure.
            Type type = new TypeToken<List<Attendee>>(){}.getType();
            attendees = new Gson().fromJson(preferences.getString("attendees", null), type);
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
        return attendees != null ? attendees : new ArrayList<Attendee>();
    }

    @Override
    public String toString() {
        return "Attendee{" +
                "name='" + name + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
