/*
 * Persists a list of filters and a match-mode number in one SharedPreferences file, storing each
 * filter as three keys that share the prefix "__filter_<id>_". loadFilters rebuilds the filters by
 * scanning every key for that prefix, collecting the distinct ids and reading each filter's keys
 * through readFilter. saveFilter and deleteFilter write or remove those keys and commit
 * synchronously. The preferences come either from the profile named by the launching activity's
 * "profile" intent extra or are passed in directly.
 */
package com.ralralor.copyevents.filter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralralor.copyevents.profiles.ProfileManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class FilterStorage {
    private Context context;
    private SharedPreferences preferences;

    public FilterStorage(Activity activity) {
        context = activity;
        // The profile name is taken from the Intent that started the activity, so which profile's
        // filters are edited depends on how that activity was launched.
        String profile = activity.getIntent().getStringExtra("profile");
        preferences = new ProfileManager(context).getProfilePrefs(profile);
    }

    public FilterStorage(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    public ArrayList<Filter> loadFilters() {
        ArrayList<Filter> filters = new ArrayList<Filter>();

        // The TreeSet collapses the three keys of each filter to one id and yields ids in
        // ascending order, so filters saved with timestamp ids come out oldest first.
        Set<Long> filterIds = new TreeSet<Long>();
        for (String key : preferences.getAll().keySet()) {
            long filterId = parseFilterId(key);
            // An id of 0 marks keys that are not filter keys; saveFilter never writes id 0,
            // because it replaces it with a timestamp.
            if (filterId != 0) {
                filterIds.add(filterId);
            }
        }
        for (long filterId : filterIds) {
            filters.add(readFilter(preferences, filterId));
        }

        return filters;
    }

    public void saveFilter(Filter filter) {
        android.content.SharedPreferences.Editor editor = preferences.edit();
        // An id of 0 means a new filter: it gets the current time in milliseconds as its id, so it
        // is written under fresh keys instead of overwriting another filter.
        String filterPrefix = filterKeyPrefix(filter.id != 0 ? filter.id : currentTimeStamp());

        editor.putInt(filterPrefix + "fieldId", filter.field.getCode());
        editor.putInt(filterPrefix + "comparisonId", filter.comparison.getCode());
        // Values are stored as one newline-joined string, with each item trimmed and blank items
        // dropped.
        editor.putString(filterPrefix + "values", joinLines(filter.values));

        editor.commit();
    }

    public void deleteFilter(Filter filter) {
        String filterPrefix = filterKeyPrefix(filter.id);
        android.content.SharedPreferences.Editor editor = preferences.edit();
        // Removals are staged in the editor until commit, so the key set being scanned does not
        // change during the loop.
        for (String key : preferences.getAll().keySet()) {
            // The prefix ends with an underscore, so deleting id 4 ("__filter_4_") leaves the keys
            // of id 42 ("__filter_42_") untouched.
            if (key.startsWith(filterPrefix)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    public int getMatchMode() {
        // Returns 0 when no mode has been stored yet.
        return preferences.getInt("filter_match_mode", 0);
    }

    public void setMatchMode(int matchMode) {
        android.content.SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("filter_match_mode", matchMode);
        editor.commit();
    }

    private static long currentTimeStamp() {
        return System.currentTimeMillis();
    }

    private static String joinLines(Collection<String> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (String item : list) {
                item = item.trim();
                if (item.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(item.trim());
                }
            }
        }
        return sb.toString();
    }

    private static Filter readFilter(SharedPreferences preferences, Long id) {
        Filter filter = new Filter();

        filter.id = id;
        // A missing field or comparison code defaults to 1.
        filter.field = Filter.Field.fromCode(preferences.getInt(filterKeyPrefix(id) + "fieldId", 1));
        filter.comparison = Filter.Comparison.fromCode(preferences.getInt(filterKeyPrefix(id) + "comparisonId", 1));
        // An empty stored string splits into a single empty item, which both join helpers skip.
        // Arrays.asList returns a fixed-size list, so callers cannot add to or remove from it.
        filter.values = Arrays.asList(preferences.getString(filterKeyPrefix(id) + "values", "").split("\n"));

        return filter;
    }

    // Keys look like "__filter_<id>_<name>"; returns 0 for keys that are not filter keys.
    private static long parseFilterId(String key) {
        // Example: "__filter_42_values" loses "__filter_" to leave "42_values", and the text
        // before the next underscore parses to 42. A key with no further underscore or with a
        // non-numeric id throws, and the method falls through to return 0.
        try {
            if (key.startsWith("__filter")) {
                key = key.substring("__filter" .length() + 1);
                String id = key.substring(0, key.indexOf('_'));
                return Long.parseLong(id);
            }
        } catch (Exception ignored) {
        }

        return 0;
    }


    private static String filterKeyPrefix(long filterId) {
        return "__filter" + "_" + filterId + "_";
    }

}
