/*
 * Decides whether one event, given as a ContentValues row, passes a stored group of filters.
 * matchesGroup loads the filters and combines them by match mode. matchesRule picks the event
 * texts for the filter's field, querying the calendar provider for attendees or for the
 * organizer's account when needed. matchesValues then compares those texts case-insensitively
 * after trimming. Negative comparisons run the positive test and invert the result across all
 * candidate texts, so "does not contain" holds only when no candidate contains any expected entry.
 */
package com.ralralor.copyevents.filter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import static com.ralralor.copyevents.CalendarHelper.attendeesUri;
import static com.ralralor.copyevents.CalendarHelper.calendarsUri;
import static com.ralralor.copyevents.CalendarHelper.closeQuietly;
import static com.ralralor.copyevents.CalendarHelper.descriptionColumn;
import static com.ralralor.copyevents.CalendarHelper.eventIdColumn;
import static com.ralralor.copyevents.CalendarHelper.eventLocationColumn;
import static com.ralralor.copyevents.CalendarHelper.hasAttendeeDataColumn;
import static com.ralralor.copyevents.CalendarHelper.organizerColumn;
import static com.ralralor.copyevents.CalendarHelper.titleColumn;
import static com.ralralor.copyevents.ErrorLogger.logError;

public class EventMatcher {
    /**
     * Used only for the attendee and calendar-account queries.
     */
    private ContentResolver resolver;
    /**
     * The event row under test; it is read for title, description, location, _id, calendar_id and
     * the attendee and organizer columns.
     */
    private ContentValues values;

    public EventMatcher(ContentResolver resolver, ContentValues values) {
        this.resolver = resolver;
        this.values = values;
    }

    public boolean matchesGroup(FilterStorage filterStore) {
        ArrayList<Filter> filters = filterStore.loadFilters();
        // A group with no filters lets every event through.
        if (filters == null || filters.isEmpty()) {
            return true;
        }

        boolean result = false;
        // A match mode other than 0 or 1 skips both cases and leaves result false, so the event is
        // rejected.
        switch (filterStore.getMatchMode()) {
            case 0: {
                // all filters must match
                result = true;
                for (Filter filter : filters) {
                    if (!matchesRule(filter)) {
                        result = false;
                        break;
                    }
                }
                break;
            }

            case 1: {
                // any filter must match
                result = false;
                for (Filter filter : filters) {
                    if (matchesRule(filter)) {
                        result = true;
                        break;
                    }
                }
                break;
            }

        }
        return result;
    }

    public boolean matchesRule(Filter filter) {
        String[] values = null;

        // A null field, or one the switch does not handle, leaves values null and the rule fails.
        if (filter.field != null) {
            //noinspection EnumSwitchStatementWhichMissesCases
            switch (filter.field) {
                case Name:
                    values = new String[]{this.values.getAsString(titleColumn)};
                    break;

                case Description:
                    values = new String[]{this.values.getAsString(descriptionColumn)};
                    break;

                case Location:
                    values = new String[]{this.values.getAsString(eventLocationColumn)};
                    break;

                // Only non-blank texts are kept; if all three are blank the array is empty, which
                // matchesValues tests as one blank value.
                case Details: {
                    List<String> valuesList = new ArrayList<>();
                    String title = this.values.getAsString(titleColumn);
                    if (title != null && title.trim().length() > 0) {
                        valuesList.add(title);
                    }
                    String description = this.values.getAsString(descriptionColumn);
                    if (description != null && description.trim().length() > 0) {
                        valuesList.add(description);
                    }
                    String location = this.values.getAsString(eventLocationColumn);
                    if (location != null && location.trim().length() > 0) {
                        valuesList.add(location);
                    }
                    values = valuesList.toArray(new String[valuesList.size()]);
                    break;
                }

                case Attendee:
                    // A query error returns null here, which fails the rule outright instead of
                    // comparing it as blank.
                    values = getAttendeeEmails();
                    break;

                case Organizer:
                    values = getOrganizerEmails();
                    break;
            }
        }

        if (values == null) {
            return false;
        }

        return matchesValues(values, filter.comparison, filter.values);
    }

    private String[] getAttendeeEmails() {
        try {
            List<String> emails = new ArrayList<>();
            Long sourceEventId = this.values.getAsLong("_id");
            Integer hasAttendeeData = this.values.getAsInteger(hasAttendeeDataColumn);
            // A missing column yields a null Integer whose unboxing throws; the catch then logs it
            // and returns null.
            if (hasAttendeeData == 1 /*TRUE*/) {
                // The selection is the event-id column set equal to this row's _id.
                Cursor attendeesCursor = this.resolver.query(attendeesUri, new String[]{"attendeeName", "attendeeEmail"}, eventIdColumn + "=" + sourceEventId, null, null);
                try {
                    while (attendeesCursor.moveToNext()) {
                        String attendeeName = attendeesCursor.getString(0);
                        String attendeeEmail = attendeesCursor.getString(1);
                        Log.i("CopyCalendarEvents", "attendeeName: " + attendeeName + ", attendeeEmail: " + attendeeEmail);
                        // A name that differs from the email becomes a separate candidate, so
                        // filter text can match either the name or the address.
                        if (!TextUtils.isEmpty(attendeeName)
                                && !attendeeName.equals(attendeeEmail)) {
                            emails.add(attendeeName);
                        }
                        if (!TextUtils.isEmpty(attendeeEmail)) {
                            emails.add(attendeeEmail);
                        }
                    }
                } finally {
                    // Closed in finally so the cursor is released even if reading a row throws.
                    closeQuietly(attendeesCursor);
                }

                if (emails.isEmpty()) {
                    Log.i("CopyCalendarEvents", "No attendees found; sourceEventId: " + sourceEventId);
                }
            } else {
                Log.i("CopyCalendarEvents", "No attendee data; sourceEventId: " + sourceEventId);
            }

            // An event without attendees gives an empty array, which is compared as one blank
            // value.
            return emails.toArray(new String[emails.size()]);

        } catch (Exception e) {
            logError(e);
            return null;
        }
    }

    private String[] getOrganizerEmails() {
        // The account lookup runs only on API 17 and above; older versions go straight to the
        // organizer column.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Integer isOrganizer = this.values.getAsInteger("isOrganizer");
                // When the row is marked as the user's own, the account name of its calendar is
                // returned as the organizer.
                if (isOrganizer == 1) {
                    String calendarId = this.values.getAsString("calendar_id");
                    if (!TextUtils.isEmpty(calendarId)) {
                        Cursor cursor = resolver.query(calendarsUri, new String[]{"account_name"}, "_id = ?", new String[]{calendarId}, null);
                        try {
                            if (cursor.moveToFirst()) {
                                String accountName = cursor.getString(0);
                                if (!TextUtils.isEmpty(accountName)) {
                                    return new String[]{accountName};
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure in the lookup falls through to the organizer column instead of
                // failing the rule.
                logError(e);
            }
        }

        // May be a one-element array holding null, which matchesText treats as blank.
        return new String[]{this.values.getAsString(organizerColumn)};
    }

    private boolean matchesValues(String[] values, Filter.Comparison comparison, List<String> expectedValues) {
        boolean anyMatches = false;

        // With no candidates, IsBlank succeeds and every positive text comparison fails.
        if (values == null || values.length == 0) {
            // IsBlank, IsNotBlank
            values = new String[]{""};
        }

        // One matching candidate is enough for the positive form of the comparison.
        for (String value : values) {
            if (matchesText(value, comparison, expectedValues)) {
                anyMatches = true;
                break;
            }
        }

        // For example, DoesNotContain "x" over ["ax", "b"] finds a match in "ax", so this returns
        // false.
        switch (comparison) {
            case DoesNotContain:
            case DoesNotEqual:
            case DoesNotStartWith:
            case DoesNotEndWith:
            case DoesNotMatch:
            case IsNotBlank:
                // invert result
                return !anyMatches;
        }

        return anyMatches;
    }

    private boolean matchesText(String value, Filter.Comparison comparison, List<String> expectedValues) {
        if (value == null) {
            value = "";
        }

        // Both sides are trimmed and lowercased with the default locale, which makes every
        // comparison case-insensitive.
        value = value.trim().toLowerCase();
        if (value.length() == 0
                && (comparison == Filter.Comparison.IsBlank || comparison == Filter.Comparison.IsNotBlank)) {
            return true;
        }

        if (value.length() > 0) {
            // Non-blank values under IsBlank or IsNotBlank reach compareText, which returns false
            // for those comparisons, so they count as non-matches.
            return matchesAnyEntry(value, comparison, expectedValues);
        }

        // A blank value never matches a text comparison; for example, an empty location fails
        // Contains and, after inversion, passes DoesNotContain.
        return false;
    }

    private boolean matchesAnyEntry(String value, Filter.Comparison comparison, List<String> expectedValues) {
        // Null and blank expected entries are skipped; if none remain, no value can match.
        for (String expectedValue : expectedValues) {
            if (expectedValue == null) {
                continue;
            }

            expectedValue = expectedValue.trim().toLowerCase();
            if (expectedValue.length() > 0) {
                if (compareText(value, comparison, expectedValue)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean compareText(String value, Filter.Comparison comparison, String expectedValue) {
        switch (comparison) {
            case Contains:
            case DoesNotContain:
                return value.contains(expectedValue);

            case Equals:
            case DoesNotEqual:
                return value.equals(expectedValue);

            case StartsWith:
            case DoesNotStartWith:
                return value.startsWith(expectedValue);

            case EndsWith:
            case DoesNotEndWith:
                return value.endsWith(expectedValue);

            case Matches:
            case DoesNotMatch:
                break;
        }

        return false;
    }
}
