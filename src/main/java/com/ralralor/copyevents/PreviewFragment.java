/*
 * Shows the events held in MainActivity.eventsByCalendar as a list that can be searched and
 * checked, so the user picks which ones to include. loadEvents turns each calendar's ContentValues
 * into EventItem rows with a display name, a color, shortened text, a formatted schedule and
 * cancelled/copy flags, drops rows that miss the search query, and sorts the rest by title.
 * refreshList wraps that list in an ArrayAdapter whose getView binds recycled rows through
 * EventViewHolder. Selection is shared through MainActivity.excludedEventIds, a set of event ids
 * stored as strings: unchecking a row adds its id, checking removes it, and the menu commands
 * rewrite the set and then rebuild the list.
 */
package com.ralralor.copyevents;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralralor.copyevents.b.SyncConfig;
import com.ralralor.copyevents.profiles.ProfileManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import util.KeyboardUtils;

public class PreviewFragment extends ListFragment implements View.OnClickListener {
    private static final String logTag = PreviewFragment.class.getSimpleName();

    private static String[] sampleTitles = new String[] {
            "Online meeting with James and John",
            "Sally's birthday",
            "Patrick's birthday",
            "Discuss push messaging project",
            "Salesforce app demo in Sydney",
            "Sales report analysis",
            "Ben and Susan's wedding anniversary",
            "Christmas vacation",
            "Submit credit card expenses"};

    private View rootView;
    /**
     * Active filter text, or null when no search is active; setSearchQuery never stores an empty
     * string, so a non-empty check is enough everywhere else.
     */
    private String searchQuery;

    /**
     * One preview row built by loadEvents from a ContentValues entry; its natural order is
     * case-insensitive by title, which is what Collections.sort uses.
     */
    private static class EventItem implements Comparable {
        long eventId;
        CharSequence calendarName;
        String title;
        String location;
        String description;
        String schedule;
        int color;

        /**
         * Set from isCancelled in loadEvents, so it greys out cancelled events.
         */
        boolean isPast;
        boolean isCopy;
        /**
         * True when the event's id is not in excludedEventIds; kept in step with the set by
         * checkChangeListener.
         */
        boolean checked;
        /**
         * When non-null the checkbox shows this value and is locked; loadEvents sets it to false
         * for items that carry an originalEvent key.
         */
        Boolean checkedOverride;
        /**
         * Id of an existing copy in the target calendar; null or 0 means there is none.
         */
        Long targetEventId;

        @Override
        public int compareTo(Object another) {
            return compareByTitle((EventItem) another);
        }

        public int compareByTitle(EventItem another) {
            // Null titles compare as empty strings, so they sort before every other title.
            String title1 = title != null ? title : "";
            title1 = title1.toLowerCase();
            String title2 = another.title != null ? another.title : "";
            title2 = title2.toLowerCase();
            return title1.compareTo(title2);
        }

        /**
         * Matches substrings case-insensitively against the already built display strings. The
         * title carries the cancelled suffix, and location and description are cut to 25 and 50
         * characters. A query that falls only in characters 55 to 58 of a long description
         * therefore does not match.
         */
        private boolean matchesQuery(String query) {
            query = query.toLowerCase(Locale.ENGLISH);

            if (title != null && title.toLowerCase(Locale.ENGLISH).contains(query)) {
                return true;
            }
            if (location != null && location.toLowerCase(Locale.ENGLISH).contains(query)) {
                return true;
            }
            if (description != null && description.toLowerCase(Locale.ENGLISH).contains(query)) {
                return true;
            }
            if (schedule != null && schedule.toLowerCase(Locale.ENGLISH).contains(query)) {
                return true;
            }

            return false;
        }
    }

    /**
     * Cached child views of one row, stored as the tag of both the row and its options button so
     * the options menu can reach the row's ids.
     */
    private static class EventViewHolder {
        View barView;
        CheckBox checkBox;
        TextView titleView;
        TextView locationView;
        TextView descriptionView;
        TextView scheduleView;
        TextView calendarNameView;
        ImageView copyIcon;
        android.widget.ImageView actionIcon;

        // currently displayed ids
        Long eventId;
        Long targetEventId;
    }

    /**
     * The checkbox tag is the EventItem set in getView. Updating excludedEventIds as well as
     * event.checked keeps the choice through row recycling and through rebuilds, where loadEvents
     * reads it back via isNotSelected.
     */
    private final CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            EventItem event = (EventItem) buttonView.getTag();

            String eventId = Long.toString(event.eventId);
            if (!isChecked) {
                MainActivity.excludedEventIds.add(eventId);
                event.checked = false;

            } else {
                MainActivity.excludedEventIds.remove(eventId);
                event.checked = true;
            }
        }
    };

    /**
     * Attached to locked rows, so any toggle is undone. The reset to false fires this listener
     * once more, but that call changes nothing, so the cycle stops.
     */
    private final CompoundButton.OnCheckedChangeListener lockedCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            buttonView.setChecked(false);
        }
    };

    /**
     * The button's tag is the row's EventViewHolder; exceptions are logged so a failed menu does
     * not crash the screen.
     */
    private View.OnClickListener optionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                EventViewHolder viewHolder = (EventViewHolder) v.getTag();
                if (viewHolder != null) {
                    showOptionsMenu(v, viewHolder);
                }
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void showOptionsMenu(View v, final EventViewHolder viewHolder) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);

        final MenuItem sourceItem = popupMenu.getMenu().add(R.string.view_source_event);
        final MenuItem targetItem = viewHolder.targetEventId != null && viewHolder.targetEventId != 0 ?
                popupMenu.getMenu().add(R.string.view_target_event) : null;

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = false;

                if (item == sourceItem) {
                    openSourceEvent(viewHolder);
                    handled = true;

                } else if (item == targetItem) {
                    openTargetEvent(viewHolder);
                    handled = true;
                }

                return handled;
            }
        });

        popupMenu.show();
    }

    /**
     * Hands the event's content URI to whatever activity handles ACTION_VIEW for it.
     */
    private void openSourceEvent(EventViewHolder viewHolder) {
        Uri uri = ContentUris.withAppendedId(CalendarHelper.eventsUri, viewHolder.eventId);
        startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
    }

    private void openTargetEvent(EventViewHolder viewHolder) {
        Uri uri = ContentUris.withAppendedId(CalendarHelper.eventsUri, viewHolder.targetEventId);
        startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so the host calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.preview_menu, menu);

        final MenuItem item = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        // Typing only filters on submit or when the field is cleared. The result count can be read
        // straight after setSearchQuery because runOnUiThread runs at once when called on the UI
        // thread, so the adapter has already been replaced.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                setSearchQuery(query);

                int count = getListAdapter().getCount();
                Toast toast = Toast.makeText(getActivity(),
                        getResources().getQuantityString(R.plurals.results_found, count, count),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // Failure to hide the keyboard is only logged; the search result stands.
                try {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                } catch (Exception e) {
                    Log.w("CopyCalendarEvents", e);
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text resets the filter at once instead of waiting for a submit.
                if (TextUtils.isEmpty(newText)) {
                    onQueryTextSubmit(newText);
                }
                return true;
            }
        });
        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing the search view removes the filter.
                setSearchQuery(null);
                return true;
            }
        });
    }

    /**
     * Rebuilds only when the query changes and stores empty text as null. For example, with
     * searchQuery null and query "", TextUtils.equals is false, so the list is rebuilt once while
     * the filter stays null.
     */
    private void setSearchQuery(String query) {
        if (!TextUtils.equals(query, searchQuery)) {
            if (!TextUtils.isEmpty(query)) {
                searchQuery = query;
            } else {
                searchQuery = null;
            }
            refreshList();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        // These commands only rewrite excludedEventIds and then rebuild, so the checkboxes pick up
        // the new state through isNotSelected.
        if (itemId == R.id.select_all || itemId == R.id.select_none || itemId == R.id.invert_selection) {
            if (itemId == R.id.select_all) {
                MainActivity.excludedEventIds.clear();

            } else if (itemId == R.id.select_none) {
                // getAllEventIds honours the search filter, so with a search active only the
                // visible events are excluded.
                MainActivity.excludedEventIds.addAll(getAllEventIds());

            } else if (itemId == R.id.invert_selection) {
                // Inversion also runs over visible ids only. With excluded {1,5} and visible
                // {1,2}, allIds becomes {2}, and the set becomes {2}. Events 1 and 5 end up
                // selected and 2 excluded.
                Set<String> allIds = getAllEventIds();
                allIds.removeAll(MainActivity.excludedEventIds);
                MainActivity.excludedEventIds.clear();
                MainActivity.excludedEventIds.addAll(allIds);
            }
            refreshList();

            handled = true;

        } else if (itemId == R.id.legend) {
            // Shows a dialog with the legend layout and a single OK button.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.legend, null);
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.legend)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

            handled = true;
        }

        return handled;
    }

    /**
     * Ids come out in the same string form used by excludedEventIds, so set operations on the two
     * line up.
     */
    private Set<String> getAllEventIds() {
        Set<String> allIds = new HashSet<>();
        for (EventItem event : loadEvents()) {
            allIds.add(Long.toString(event.eventId));
        }
        return allIds;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so showProgress can find the content and progress views later.
        rootView = inflater.inflate(R.layout.preview_fragment_list_view, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first fill waits for this point because refreshList returns early while getActivity
        // is null.
        refreshList();
    }

    /**
     * Swaps the list content and the progress bar; it needs onCreateView to have run, since
     * rootView is read directly.
     */
    public void showProgress(boolean show) {
        View contentView = rootView.findViewById(android.R.id.content);
        View progressBar = rootView.findViewById(android.R.id.progress);

        if (show) {
            contentView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

        } else {
            contentView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns without changes when the fragment is detached or no profile is selected. Events are
     * loaded on the calling thread; only the adapter swap and hiding the progress bar are posted
     * to the UI thread.
     */
    public void refreshList() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        ProfileManager profileManager = new ProfileManager(activity);
        final SharedPreferences prefs = profileManager.getSelectedProfilePrefs();
        if (prefs == null) {
            return;
        }

        SyncConfig syncConfig = new SyncConfig(activity, prefs);
        // Either setting means existing copies will be replaced, which chooses the action icon for
        // rows that already have a target event.
        final boolean willOverwriteEvents = syncConfig.overwriteEvents || syncConfig.emptyTargetCalendar;

        final List<EventItem> events = loadEvents();

        final boolean finalWillOverwriteEvents = willOverwriteEvents;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setListAdapter(new ArrayAdapter<EventItem>(activity, R.layout.preview_fragment_list_item,
                        android.R.id.title, events) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View row = super.getView(position, convertView, parent);

                        EventViewHolder viewHolder = (EventViewHolder) row.getTag();
                        // Only a row's first bind looks up views and attaches click listeners;
                        // later binds reuse the holder from the tag.
                        if (viewHolder == null) {
                            viewHolder = new EventViewHolder();
                            viewHolder.barView = row.findViewById(R.id.bar);
                            viewHolder.checkBox = (CheckBox) row.findViewById(android.R.id.checkbox);
                            viewHolder.titleView = (TextView) row.findViewById(android.R.id.title);
                            viewHolder.locationView = (TextView) row.findViewById(R.id.location);
                            viewHolder.descriptionView = (TextView) row.findViewById(R.id.description);
                            viewHolder.scheduleView = (TextView) row.findViewById(R.id.schedule);
                            viewHolder.calendarNameView = (TextView) row.findViewById(R.id.calendar_name);
                            viewHolder.copyIcon = (ImageView) row.findViewById(android.R.id.icon1);
                            viewHolder.actionIcon = (ImageView) row.findViewById(android.R.id.icon2);

                            // A tap anywhere on the row toggles its checkbox through onClick.
                            row.setOnClickListener(PreviewFragment.this);
                            View optionsView = row.findViewById(R.id.options);
                            optionsView.setOnClickListener(optionsClickListener);
                            optionsView.setTag(viewHolder);
                            row.setTag(viewHolder);
                        }

                        final EventItem event = getItem(position);

                        viewHolder.barView.setBackgroundColor(event.color);

                        viewHolder.checkBox.setTag(event);
                        // Detaching first stops setChecked from firing the listener left from the
                        // row's previous binding, which would otherwise write to excludedEventIds
                        // or event.checked as if the user had tapped.
                        viewHolder.checkBox.setOnCheckedChangeListener(null);
                        if (event.checkedOverride == null) {
                            viewHolder.checkBox.setChecked(event.checked);
                            viewHolder.checkBox.setOnCheckedChangeListener(checkChangeListener);
                        } else {
                            viewHolder.checkBox.setChecked(event.checkedOverride);
                            viewHolder.checkBox.setOnCheckedChangeListener(lockedCheckListener);
                        }

                        viewHolder.titleView.setText(event.title);

                        if (!TextUtils.isEmpty(event.location)) {
                            viewHolder.locationView.setText(event.location);
                            viewHolder.locationView.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.locationView.setVisibility(View.GONE);
                        }

                        if (TextUtils.isEmpty(event.description)) {
                            viewHolder.descriptionView.setVisibility(View.GONE);
                        } else {
                            viewHolder.descriptionView.setVisibility(View.VISIBLE);
                            viewHolder.descriptionView.setText(event.description);
                        }

                        viewHolder.scheduleView.setText(event.schedule);

                        // Cancelled events get lighter grey text; every other row gets fixed
                        // colors, so a recycled row never keeps the grey.
                        if (event.isPast) {
                            viewHolder.titleView.setTextColor(0xffaaaaaa);
                            viewHolder.locationView.setTextColor(0xffcccccc);
                            viewHolder.descriptionView.setTextColor(0xffcccccc);
                            viewHolder.scheduleView.setTextColor(0xffcccccc);
                        } else {
                            viewHolder.titleView.setTextColor(0xff000000);
                            viewHolder.locationView.setTextColor(0xff888888);
                            viewHolder.descriptionView.setTextColor(0xff888888);
                            viewHolder.scheduleView.setTextColor(0xff888888);
                        }

                        viewHolder.calendarNameView.setText(event.calendarName);

                        // Marks rows that are themselves copies, as decided in loadEvents.
                        viewHolder.copyIcon.setVisibility(event.isCopy ? View.VISIBLE : View.GONE);

                        // A nonzero target id means a copy exists: overwrite mode shows the
                        // duplicate icon, otherwise the block icon; null or zero shows the add
                        // icon.
                        viewHolder.actionIcon.setImageResource(
                                event.targetEventId != null && event.targetEventId != 0 ?
                                        (finalWillOverwriteEvents ?
                                                R.drawable.ic_control_point_duplicate_black_24dp :
                                                R.drawable.ic_block_black_24dp) :
                                        R.drawable.ic_add_circle_outline_black_24dp);

                        // Runs after all texts are set for this bind, and only while a query is
                        // active.
                        if (!TextUtils.isEmpty(searchQuery)) {
                            KeyboardUtils.highlight(viewHolder.titleView, searchQuery, Color.YELLOW);
                            KeyboardUtils.highlight(viewHolder.locationView, searchQuery, Color.YELLOW);
                            KeyboardUtils.highlight(viewHolder.descriptionView, searchQuery, Color.YELLOW);
                            KeyboardUtils.highlight(viewHolder.scheduleView, searchQuery, Color.YELLOW);
                        }

                        // Read later by the options menu to open the source or target event.
                        viewHolder.eventId = event.eventId;
                        viewHolder.targetEventId = event.targetEventId;

                        return row;
                    }
                });

                // The progress bar is hidden only after the new adapter is in place.
                showProgress(false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Flips the checkbox through whichever listener is attached, so a locked row snaps back to
        // unchecked.
        CheckBox checkBox = (CheckBox)v.findViewById(android.R.id.checkbox);
        checkBox.setChecked(!checkBox.isChecked());
    }

    /**
     * A null eventsByCalendar gives an empty list. A calendar without a name shows "?", one
     * without a color shows white, and an event's own color wins over its calendar's. A missing
     * _id becomes 0.
     */
    private List<EventItem> loadEvents() {
        FragmentActivity activity = getActivity();

        CalendarHelper calendarHelper = new CalendarHelper(activity);
        List<EventItem> events = new ArrayList<>();

        final Map<String, ArrayList<ContentValues>> eventsByCalendar = MainActivity.eventsByCalendar;
        if (eventsByCalendar != null) {
            for (String calendarId : eventsByCalendar.keySet()) {

                String calendarName = calendarHelper.getDisplayName(calendarId);
                if (calendarName == null)
                    calendarName = "?";

                Integer calendarColor = calendarHelper.getColor(calendarId);
                if (calendarColor == null)
                    calendarColor = Color.WHITE;


                for (ContentValues item : eventsByCalendar.get(calendarId)) {
                    EventItem event = new EventItem();
                    event.calendarName = calendarName;

                    Integer color = item.getAsInteger("eventColor");
                    if (color == null)
                        color = calendarColor;
                    event.color = color;

                    Long eventId = item.getAsLong("_id");
                    event.eventId = eventId != null ? eventId : 0;

                    event.title = buildTitle(item);

                    event.location = buildLocation(item);

                    event.description = buildDescription(item);

                    event.schedule = buildSchedule(item);

                    event.isPast = isCancelled(item);
                    // An item counts as a copy when either original_id or originalEvent is
                    // present, whatever its value.
                    event.isCopy = item.containsKey("original_id") || item.containsKey("originalEvent");

                    if (item.containsKey("originalEvent")) {
                        // Rows with originalEvent are locked unchecked; checked is still computed
                        // below but not shown for them.
                        event.checkedOverride = false;
                    }
                    event.checked = isNotSelected(item);

                    // Can be null; getView then treats it as 0.
                    event.targetEventId = item.getAsLong("__targetEventId");

                    // Filtering runs after the display strings are built because matchesQuery
                    // searches those strings, not the raw columns.
                    if (!TextUtils.isEmpty(searchQuery)) {
                        if (!event.matchesQuery(searchQuery)) {
                            continue;
                        }
                    }

                    events.add(event);
                }
            }
        }

        // Sorts by title only, so rows from different calendars end up mixed together.
        Collections.sort(events);

        return events;
    }

    /**
     * Empty or missing titles use the no_name string. A cancelled event gets its cancelled text
     * added in brackets, so "Party" becomes "Party [<cancelled text>]".
     */
    private String buildTitle(ContentValues item) {
        String title = item.getAsString("title");
        if (title == null || title.length() == 0) {
            title = getString(R.string.no_name);
        }

        boolean cancelled = isCancelled(item);
        title += cancelled ? (" [" + getString(R.string.cancelled) + "]") : "";

        return title;
    }

    /**
     * Line breaks turn into spaces, runs of whitespace shrink to one, and the result is cut to 25
     * characters plus "...". For example, "Room 4\r\n  Main  Building, Level 3 East" becomes "Room
     * 4 Main Building, Lev...".
     */
    private String buildLocation(ContentValues item) {
        String location = item.getAsString(CalendarHelper.eventLocationColumn);
        if (location == null) {
            location = "";
        } else {
            location = location.replace("\r\n", " ");
            location = location.replace("\n", " ");
            location = location.replaceAll("\\s{2,}", " ").trim();

            final int maxLocationLen = 25;
            if (location.length() > maxLocationLen) {
                location = location.substring(0, maxLocationLen) + "...";
            }
        }
        return location;
    }

    /**
     * Same cleanup as buildLocation with a 50-character limit; a missing description becomes "",
     * which getView hides.
     */
    private String buildDescription(ContentValues item) {
        String description = item.getAsString("description");
        if (description == null) {
            description = "";
        } else {
            description = description.replace("\r\n", " ");
            description = description.replace("\n", " ");
            description = description.replaceAll("\\s{2,}", " ").trim();

            final int maxLocationLen = 50;
            if (description.length() > maxLocationLen) {
                description = description.substring(0, maxLocationLen) + "...";
            }
        }
        return description;
    }

    /**
     * Formats the start and, when it differs, the end in the event's own time zone, then adds a
     * repeat label and an until date. If the time zone lookup throws, the device default is used,
     * and if that fails too the schedule is "".
     */
    private String buildSchedule(ContentValues item) {
        String schedule;
        Boolean allDayHint = null;
        boolean allDay = item.getAsInteger("allDay") == 1;

        TimeZone timeZone;
        try {
            timeZone = TimeZone.getTimeZone(item.getAsString("eventTimezone"));
        } catch (Exception e1) {
            try {
                timeZone = TimeZone.getDefault();
            } catch (Exception e2) {
                Log.w(logTag, e2);
                return "";
            }
        }

        Calendar endCal;
        boolean sameDay;
        DateTextFormatter dateTextFormatter;
        try {
            Calendar startCal = Calendar.getInstance(timeZone);
            startCal.setTimeInMillis(item.getAsLong("dtstart"));

            Long dtend = item.getAsLong("dtend");
            // Missing or zero dtend leaves endCal null, so isSameDay is false and only the start
            // is shown.
            if (dtend != null && dtend != 0) {
                endCal = Calendar.getInstance(timeZone);
                endCal.setTimeInMillis(dtend);
            } else {
                endCal = null;
            }

            sameDay = isSameDay(startCal, endCal);
            // all-day events spanning several days leave the hint null
            if (!allDay || sameDay) {
                allDayHint = allDay;
            }
            dateTextFormatter = new DateTextFormatter(getActivity());

            schedule = dateTextFormatter.formatDateText(startCal, allDayHint);
        } catch (Exception e) {
            Log.w(logTag, e);
            return "";
        }

        if (endCal != null) {
            try {
                String dtEnd = dateTextFormatter.formatDateOrTimeText(endCal, sameDay, allDayHint);

                // The end is added only when its text differs from the start text, so an end that
                // formats the same shows a single value.
                if (!schedule.equals(dtEnd)) {
                    schedule += " - " + dtEnd;
                }
            } catch (Exception e) {
                Log.w(logTag, e);
                // If the end fails to format, the start text alone is returned, without repeat or
                // until text.
                return schedule;
            }
        }

        try {
            String rrule = item.getAsString("rrule");
            // Only a rule that starts with the FREQ part gets a label; other rules, or FREQ values
            // not listed here, add nothing.
            if (rrule != null && rrule.startsWith("FREQ=YEARLY")) {
                schedule += ", " + getString(R.string.yearly);

            } else if (rrule != null && rrule.startsWith("FREQ=MONTHLY")) {
                schedule += ", " + getString(R.string.monthly);

            } else if (rrule != null && rrule.startsWith("FREQ=WEEKLY")) {
                schedule += ", " + getString(R.string.weekly);

            } else if (rrule != null && rrule.startsWith("FREQ=DAILY")) {
                schedule += ", " + getString(R.string.daily);
            }

            // Failures here are only logged, so the schedule built so far is still returned.
            Date untilDate = CalendarHelper.getUntilDate(item);
            if (untilDate != null) {
                schedule += " " + getString(R.string.until, dateTextFormatter.formatDateText(untilDate, allDayHint));
            }

        } catch (Exception e) {
            Log.w(logTag, e);
        }

        return schedule;
    }

    /**
     * Either calendar being null counts as different days; otherwise year and day-of-year are
     * compared in each calendar's own zone.
     */
    private static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            return false;
        }
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    private boolean isCancelled(ContentValues item) {
        // Long.equals matches only Long values, so each column must be stored as a Long equal to 2
        // for the event to count as cancelled.
        return new Long(2).equals(item.get(CalendarHelper.eventStatusColumn)) ||
                new Long(2).equals(item.get(CalendarHelper.selfAttendeeStatusColumn));
    }

    /**
     * Returns true when the event's id is absent from excludedEventIds, which is the value shown
     * as checked.
     */
    private boolean isNotSelected(ContentValues item) {
        return !MainActivity.excludedEventIds.contains(item.getAsString("_id"));
    }
}
