/*
 * Sorted set of calendar ids ordered by the display names a CalendarHelper holds,
 * case-insensitively, with the id breaking ties. It also has a comma-separated form for storage.
 * Ordering follows the names loaded when that helper was constructed.
 */
package com.ralralor.copyevents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class CalendarIdSet extends TreeSet<String> {
    public CalendarIdSet(CalendarHelper calendarHelper, Collection<? extends String> calendarIds) {
        super(comparatorFor(calendarHelper));

        addAll(calendarIds);
    }

    private static Comparator<String> comparatorFor(final CalendarHelper calendarHelper) {
        return new Comparator<String>() {
            @Override
            public int compare(String displayName1, String displayName2) {
                return compareNames(displayName1, displayName2);
            }

            // Ids the helper does not know get an empty name and sort first. Because ties fall
            // back to the id, two calendars sharing a name are both kept.
            public int compareNames(String calendarId1, String calendarId2) {
                if (calendarId1 == null) {
                    calendarId1 = "";
                }
                if (calendarId2 == null) {
                    calendarId2 = "";
                }
                CharSequence displayName1 = calendarHelper.getDisplayName(calendarId1);
                String name1 = displayName1 == null ? "" : displayName1.toString().toLowerCase();
                CharSequence displayName2 = calendarHelper.getDisplayName(calendarId2);
                String name2 = displayName2 == null ? "" : displayName2.toString().toLowerCase();
                int c = name1.compareTo(name2);
                if (c == 0) {
                    c = calendarId1.compareTo(calendarId2);
                }
                return c;
            }
        };
    }

    /**
     * Joins ids in set order without escaping, so an id containing a comma would split apart when
     * read back.
     */
    public static String toCsv(Set<String> ids) {
        StringBuilder csv = new StringBuilder();
        for (String id : ids) {
            if (csv.length() > 0) {
                csv.append(',');
            }
            csv.append(id);
        }
        return csv.toString();
    }

    public static CalendarIdSet fromCsv(CalendarHelper calendarHelper, String csv) {
        // A null or empty string gives an empty set. Otherwise each comma-separated part becomes
        // an id, including an empty one between two commas.
        Collection<String> ids = csv != null && csv.length() != 0 ? Arrays.asList(csv.split(",")) : new ArrayList<String>();
        return new CalendarIdSet(calendarHelper, ids);
    }
}
