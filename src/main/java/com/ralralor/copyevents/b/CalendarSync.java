/*
 * Copies, mirrors or moves the events of one profile's source calendars into its target calendar
 * through the calendar content provider. fetch queries each source calendar, keeps the rows that
 * pass matches, builds the row to write with buildEvent and looks for a duplicate in the target
 * with findDuplicate. sync runs run on a ProgressAsyncTask, which fetches again and hands each
 * event to copyEvent, which in turn writes the event, its reminders and its attendees. An instance
 * holds the SyncConfig read from the profile's prefs, the SyncCounts tallied over one run and the
 * log writer that run opens and closes.
 */
package com.ralralor.copyevents.b;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.ralralor.copyevents.Attendee;
import com.ralralor.copyevents.CalendarHelper;
import com.ralralor.copyevents.CalendarIdSet;
import com.ralralor.copyevents.ErrorLogger;
import com.ralralor.copyevents.ProgressAsyncTask;
import com.ralralor.copyevents.R;
import com.ralralor.copyevents.Reminder;
import com.ralralor.copyevents.Replacement;
import com.ralralor.copyevents.a.AllDayDurationFixer;
import com.ralralor.copyevents.a.ColorIndexFixer;
import com.ralralor.copyevents.a.ErrorFixer;
import com.ralralor.copyevents.filter.AvailabilityFilter;
import com.ralralor.copyevents.filter.EventMatcher;
import com.ralralor.copyevents.filter.FilterStorage;
import com.ralralor.copyevents.preference.DumpCalendarsToLogFileNowPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The copy / mirror / move engine of one profile: fetches the filtered source events and writes
 * them to the target calendar off the UI thread, reporting progress and counts through SyncProgress.
 */
public class CalendarSync {
  /**
   * Tag for logcat warnings, used when the profile's log file cannot be opened, written or closed.
   */
  private static final String TAG = "CopyCalendarEvents";
  /**
   * Extra key that fetch puts into each source row. It is not one of EVENT_COLUMNS, so buildEvent
   * never writes it to the target.
   */
  private static final String TARGET_EVENT_ID = "__targetEventId";
  // Event columns carried over to the target; the rest of a source row belongs to the provider.
  private static final List<String> EVENT_COLUMNS = Arrays.asList(CalendarHelper.titleColumn,
      CalendarHelper.descriptionColumn, CalendarHelper.eventLocationColumn, "dtstart",
      CalendarHelper.dtendColumn, "duration", "allDay", "eventTimezone", "eventEndTimezone", "rrule",
      "rdate", "exrule", "exdate", CalendarHelper.availabilityColumn, "availabilityStatus",
      CalendarHelper.visibilityColumn, CalendarHelper.eventStatusColumn, "eventColor",
      "eventColor_index", CalendarHelper.organizerColumn, "guestsCanModify", "guestsCanInviteOthers",
      "guestsCanSeeGuests");
  /**
   * Attendee columns kept from a source attendee row; its event id and other columns are dropped,
   * and the target event id is put back at insert.
   */
  private static final List<String> ATTENDEE_COLUMNS = Arrays.asList("attendeeName", "attendeeEmail",
      "attendeeRelationship", "attendeeType", "attendeeStatus");
  /**
   * When the availability filter holds all four of these values, matches skips the availability
   * check entirely.
   */
  private static final List<String> AVAILABILITY = Arrays.asList("free", "busy", "tentative", "away");
  // Privacy filter and privacy_setting values, indexed by the accessLevel they stand for.
  private static final List<String> PRIVACY = Arrays.asList("default", "confidential", "private", "public");
  /**
   * Run by writeEvent after a failed write, in this order.
   */
  private static final ErrorFixer[] FIXERS = {new AllDayDurationFixer(), new ColorIndexFixer()};
  /**
   * Parses durations of the form P1W2DT3H4M5S. For example, "P1DT2H" gives a day group of 1 and an
   * hour group of 2, which is 86400 + 7200 = 93600 seconds.
   */
  private static final Pattern DURATION = Pattern.compile(
      "P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?");
  /**
   * Indexes into the boolean array built in replace; the order must match that array.
   */
  private static final int NAME = 0, DESCRIPTION = 1, LOCATION = 2, ATTENDEE_NAME = 3, ATTENDEE_EMAIL = 4;

  private final Context context;
  private final CalendarHelper calendarHelper;
  private final CharSequence profile;
  private final SharedPreferences prefs;
  private final SyncConfig config;
  private final ContentResolver resolver;
  /**
   * Filled in on the background thread and read by onPostExecute; onCancelled also reads it, so
   * counts from a partial run still reach SyncProgress.
   */
  private final SyncCounts counts = new SyncCounts();
  /**
   * Null whenever logging is off or the file could not be opened; log() then does nothing.
   */
  private Writer log;

  /**
   * The SyncConfig is read once here, so each run uses one snapshot of the profile's settings.
   */
  private CalendarSync(Context context, CalendarHelper calendarHelper, CharSequence profile, SharedPreferences prefs) {
    this.context = context;
    this.calendarHelper = calendarHelper;
    this.profile = profile;
    this.prefs = prefs;
    config = new SyncConfig(context, prefs);
    resolver = context.getContentResolver();
  }

  /**
   * The profile's log file; the profile is given as in its prefs file name, with '/' as '_'.
   */
  public static File getLogFile(Context context, String profile) {
    // For example, profile "work" gives log_work.txt in the app's files directory. Callers pass
    // the name with '/' already replaced, as openLog does.
    return new File(context.getFilesDir(), "log_" + profile + ".txt");
  }

  /**
   * Source calendar id to its events that pass every filter; each row also holds __targetEventId,
   * the duplicate found in the target, or 0.
   */
  public static Map<String, ArrayList<ContentValues>> fetchEvents(Context context, CalendarHelper calendarHelper, CharSequence profile, SharedPreferences prefs) {
    // Each call builds a fresh instance and queries the provider on the calling thread.
    return new CalendarSync(context, calendarHelper, profile, prefs).fetch();
  }

  /**
   * Totals the lists of every calendar; a null map counts as 0.
   */
  public static int countEvents(Map<String, ArrayList<ContentValues>> eventsByCalendar) {
    int count = 0;
    if (eventsByCalendar != null) {
      for (ArrayList<ContentValues> events : eventsByCalendar.values()) {
        count += events.size();
      }
    }
    return count;
  }

  /**
   * Called on the UI thread: takes the dialog there, runs the profile in the background and ends
   * with hide() and setCounts(counts) on the UI thread, also when the dialog is cancelled.
   */
  public static void sync(final Context context, CalendarHelper calendarHelper, CharSequence profile, SharedPreferences prefs, final Set<String> excludedEventIds, final SyncProgress progress) {
    final CalendarSync sync = new CalendarSync(context, calendarHelper, profile, prefs);
    // The progress value at the moment the task starts; the copy phase later uses it as the dialog
    // maximum.
    final int total = progress.getProgress();
    final ProgressDialog dialog = progress.getDialog();
    // Any mode other than move or mirror gets the copy title.
    final String title = context.getString("move".equals(sync.config.mode) ? R.string.move
        : "mirror".equals(sync.config.mode) ? R.string.mirror : R.string.copy);
    final ProgressAsyncTask<Void, SyncCounts> task = new ProgressAsyncTask<Void, SyncCounts>() {
      @Override
      protected SyncCounts doInBackground(Void... params) {
        sync.run(this, excludedEventIds, total);
        return sync.counts;
      }

      // Two values start the copy phase (progress, max); one value is the progress of the phase.
      @Override
      protected void onProgressUpdate(Integer... values) {
        // For example, publishProgressValues(0, total) sets the title, sets the maximum to total
        // and the progress to 0, while publishProgressValue(i + 1) only moves the bar.
        if (values.length == 2) {
          dialog.setTitle(title);
          dialog.setMax(values[1]);
        }
        dialog.setProgress(values[0]);
      }

      @Override
      protected void onPostExecute(SyncCounts counts) {
        // The dialog is hidden, not dismissed, because it belongs to SyncProgress.
        dialog.hide();
        progress.setCounts(counts);
      }

      // The result is null when the task was cancelled before it started.
      @Override
      protected void onCancelled(SyncCounts counts) {
        // Android calls onCancelled in place of onPostExecute, so this path also has to hide the
        // dialog and report the counts gathered so far.
        onPostExecute(sync.counts);
      }
    };
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface d) {
        // A cancel does not interrupt the thread; the loops in run and emptyTarget check
        // isCancelled between events, so the event currently being written still finishes.
        task.cancel(false);
      }
    });
    task.execute();
  }

  private Map<String, ArrayList<ContentValues>> fetch() {
    // One FilterStorage for the whole fetch, shared by every source calendar.
    FilterStorage filterStore = new FilterStorage(context, prefs);
    Map<String, ArrayList<ContentValues>> eventsByCalendar = new LinkedHashMap<>();
    // The LinkedHashMap keeps the calendar order of the CSV. A calendar with no matching events
    // still gets an empty list.
    for (String calendarId : CalendarIdSet.fromCsv(calendarHelper, config.sourceCalendar)) {
      ArrayList<ContentValues> events = new ArrayList<>();
      for (ContentValues values : rows(CalendarHelper.eventsUri,
          CalendarHelper.calendarIdColumn + "=? AND " + CalendarHelper.deletedColumn + "=0", calendarId)) {
        if (matches(values, filterStore)) {
          // The duplicate is looked up with the row as it would be written, after replacements and
          // time shifts, so the search compares what the target would hold.
          values.put(TARGET_EVENT_ID, findDuplicate(buildEvent(values)));
          events.add(values);
        }
      }
      eventsByCalendar.put(calendarId, events);
    }
    return eventsByCalendar;
  }

  private boolean matches(ContentValues values, FilterStorage filterStore) {
    // An event's span is [start, end]. A single event uses only its start.
    long start = values.getAsLong("dtstart");
    long end = start;
    if (!TextUtils.isEmpty(values.getAsString("rrule"))) {
      if (config.excludeRecurringEvents) {
        return false;
      }
      Date until = CalendarHelper.getUntilDate(values);
      // A recurring event runs up to its UNTIL date; a series with no end is open-ended, so it
      // overlaps every range that ends after its first start.
      end = until != null ? until.getTime() : Long.MAX_VALUE;
    }
    // The event is kept if it overlaps either range. For example, a past range of 100 to 200 with
    // start 150 and end 150 overlaps.
    if (!overlaps(config.pastRange.first, config.pastRange.second, start, end)
        && !overlaps(config.futureRange.first, config.futureRange.second, start, end)) {
      return false;
    }
    // Cancelled as the preview marks it: the event's status or the own attendee status is 2.
    if (!config.cancelledEvents && (Integer.valueOf(2).equals(values.getAsInteger(CalendarHelper.eventStatusColumn))
        || Integer.valueOf(2).equals(values.getAsInteger(CalendarHelper.selfAttendeeStatusColumn)))) {
      return false;
    }
    // Skipped when all four values are selected, so events with an unusual availability are not
    // dropped in that case.
    if (!config.availabilityFilter.containsAll(AVAILABILITY)
        && !config.availabilityFilter.contains(AvailabilityFilter.getAvailabilityFromValues(values))) {
      return false;
    }
    Integer accessLevel = values.getAsInteger(CalendarHelper.visibilityColumn);
    // A null access level counts as 0, "default". For example, filter "private" has index 2 and
    // keeps only rows whose access level is 2.
    if (!"all".equals(config.privacyFilter) && PRIVACY.indexOf(config.privacyFilter) != (accessLevel == null ? 0 : accessLevel)) {
      return false;
    }
    boolean allDay = isAllDay(values);
    // All-day events are stored at UTC midnight, so their weekday is read in UTC; timed events use
    // the device zone.
    Calendar cal = Calendar.getInstance(allDay ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
    cal.setTimeInMillis(start);
    // A null set means no weekday filter. DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7.
    if (config.calendarDaysOfWeek != null && !config.calendarDaysOfWeek.contains(cal.get(Calendar.DAY_OF_WEEK))) {
      return false;
    }
    // The time of day is that of the start; all-day events have none and pass.
    int from = config.fromHour * 60 + config.fromMinute;
    int to = config.toHour * 60 + config.toMinute;
    int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    // When from <= to the window is a plain span: for 09:00-17:00, from is 540 and to is 1020, so
    // an 08:30 start (510) fails. When from > to the window wraps midnight: for 22:00-06:00, a
    // 12:00 start (720) fails, while 23:00 (1380) passes.
    if (!allDay && (from <= to ? minute < from || minute >= to : minute < from && minute >= to)) {
      return false;
    }
    // The group filters from FilterStorage run last, after the cheaper column checks.
    return new EventMatcher(resolver, values).matchesGroup(filterStore);
  }

  private static boolean overlaps(long from, long to, long start, long end) {
    // Both ends are inclusive. An empty or inverted range (from >= to) never overlaps, so a range
    // of 0 to 0 matches nothing.
    return from < to && start <= to && end >= from;
  }

  private static boolean isAllDay(ContentValues values) {
    // A null or any other value means the event is timed.
    return Integer.valueOf(1).equals(values.getAsInteger("allDay"));
  }

  /**
   * The target event's columns as this profile writes them, without calendar and series links.
   */
  private ContentValues buildEvent(ContentValues source) {
    // Works on a copy, so the source row keeps _id, original_id and __targetEventId for copyEvent.
    ContentValues values = new ContentValues(source);
    // Loops over a copy of the keys, because removing from the live key set during iteration would
    // throw.
    for (String key : new ArrayList<>(values.keySet())) {
      if (!EVENT_COLUMNS.contains(key)) {
        values.remove(key);
      }
    }
    // Columns removed here are not written at all.
    if (!config.copyName) {
      values.remove(CalendarHelper.titleColumn);
    }
    if (!config.copyDetails) {
      values.remove(CalendarHelper.descriptionColumn);
      values.remove(CalendarHelper.eventLocationColumn);
    }
    if (!config.copyOrganizers) {
      values.remove(CalendarHelper.organizerColumn);
    }
    // Replacements run after the removals, so only copied fields are rewritten; putReplaced skips
    // keys that are now absent.
    putReplaced(values, CalendarHelper.titleColumn, NAME);
    putReplaced(values, CalendarHelper.descriptionColumn, DESCRIPTION);
    putReplaced(values, CalendarHelper.eventLocationColumn, LOCATION);

    // The status column is written where the provider has it, i.e. where the source row has it.
    boolean statusColumn = values.containsKey("availabilityStatus");
    // Any other availability setting, including empty, keeps the source's value.
    if ("free".equals(config.availability)) {
      AvailabilityFilter.putFreeState(values, statusColumn);
    } else if ("busy".equals(config.availability)) {
      AvailabilityFilter.putBusyState(values, statusColumn);
    } else if ("tentative".equals(config.availability)) {
      AvailabilityFilter.putTentativeState(values, statusColumn);
    } else if ("away".equals(config.availability)) {
      AvailabilityFilter.putAwayState(values, statusColumn);
    }
    if (!TextUtils.isEmpty(config.privacy)) {
      // The value is written by index: "private" writes 2. An empty setting keeps the source's
      // value.
      values.put(CalendarHelper.visibilityColumn, PRIVACY.indexOf(config.privacy));
    }

    // Time shifts move timed events only; all-day events keep their UTC midnights.
    if (!isAllDay(values)) {
      // The shifts are set in minutes: 30 becomes 1,800,000 ms.
      long startShift = config.startTimeShift * 60000L;
      long endShift = config.endTimeShift * 60000L;
      values.put("dtstart", values.getAsLong("dtstart") + startShift);
      if (values.containsKey(CalendarHelper.dtendColumn)) {
        values.put(CalendarHelper.dtendColumn, values.getAsLong(CalendarHelper.dtendColumn) + endShift);
      } else if (values.containsKey("duration") && startShift != endShift) {
        values.put("duration", "P" + (durationSeconds(values.getAsString("duration")) + (endShift - startShift) / 1000) + "S");
      }
    }
    if (config.colorKey != null) {
      // eventColor is removed so the colour index alone decides the target's colour.
      values.remove("eventColor");
      values.put("eventColor_index", config.colorKey);
    }
    return values;
  }

  private static long durationSeconds(String duration) {
    // A string that does not match gives 0 seconds. The groups are weeks, days, hours, minutes and
    // seconds, in the order of units.
    Matcher m = DURATION.matcher(duration);
    long seconds = 0;
    int[] units = {604800, 86400, 3600, 60, 1};
    if (m.matches()) {
      for (int i = 0; i < units.length; i++) {
        if (m.group(i + 1) != null) {
          seconds += Long.parseLong(m.group(i + 1)) * units[i];
        }
      }
    }
    return seconds;
  }

  private void putReplaced(ContentValues values, String key, int field) {
    // Absent keys stay absent. A present null value stays null, because replace skips null text.
    if (values.containsKey(key)) {
      values.put(key, replace(values.getAsString(key), field));
    }
  }

  private String replace(String text, int field) {
    // Replacements run in list order, each on the result of the one before, so an earlier
    // replacement can produce text that a later one matches.
    for (Replacement r : config.replacements) {
      boolean[] fields = {r.name, r.description, r.location, r.attendeeName, r.attendeeEmail};
      if (text != null && fields[field] && !TextUtils.isEmpty(r.search)) {
        // Both the search and the replacement are quoted, so they are literal: "." matches only a
        // dot, and "$1" is inserted as written. An empty search is skipped, and a null replacement
        // deletes the matches.
        text = Pattern.compile(Pattern.quote(r.search), r.ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0)
            .matcher(text).replaceAll(Matcher.quoteReplacement(r.replace == null ? "" : r.replace));
      }
    }
    return text;
  }

  /**
   * duplicate_checking compares the title when it holds "name" and start and end when it holds
   * "schedule" (default name_schedule); a value with neither finds no duplicates.
   */
  private long findDuplicate(ContentValues target) {
    // For example, "name_schedule" compares title, dtstart and dtend, and all three must be equal.
    List<String> keys = new ArrayList<>();
    if (config.duplicateChecking.contains("name")) {
      keys.add(CalendarHelper.titleColumn);
    }
    if (config.duplicateChecking.contains("schedule")) {
      keys.add("dtstart");
      keys.add(CalendarHelper.dtendColumn);
    }
    // With no target calendar there is nothing to compare against, so no duplicate is found.
    if (keys.isEmpty() || TextUtils.isEmpty(config.targetCalendar)) {
      return 0;
    }
    StringBuilder where = new StringBuilder(CalendarHelper.calendarIdColumn + "=? AND " + CalendarHelper.deletedColumn + "=0");
    List<String> args = new ArrayList<>();
    args.add(config.targetCalendar);
    for (String key : keys) {
      String value = target.getAsString(key);
      where.append(" AND ").append(key).append(value == null ? " IS NULL" : "=?");
      if (value != null) {
        args.add(value);
      }
    }
    List<ContentValues> found = rows(CalendarHelper.eventsUri, where.toString(), args.toArray(new String[0]));
    // 0 stands for "no duplicate" throughout this class. When several rows match, the first
    // returned is used.
    return found.isEmpty() ? 0 : found.get(0).getAsLong("_id");
  }

  private List<ContentValues> rows(Uri uri, String selection, String... args) {
    List<ContentValues> rows = new ArrayList<>();
    // A null projection fetches every column. A null cursor gives an empty list.
    Cursor cursor = resolver.query(uri, null, selection, args, null);
    if (cursor != null) {
      try {
        while (cursor.moveToNext()) {
          rows.add(CalendarHelper.cursorToValues(cursor));
        }
      } finally {
        // The cursor is closed even when converting a row throws.
        CalendarHelper.closeQuietly(cursor);
      }
    }
    return rows;
  }

  private void run(ProgressAsyncTask<?, ?> task, Set<String> excludedEventIds, int total) {
    // The log is opened here and closed in the finally block, so every return path closes it.
    openLog();
    try {
      log("Start; profile: " + profile + ", " + config);
      // The calendar dump needs an open log.
      if (log != null && config.dumpCalendarsToLog) {
        DumpCalendarsToLogFileNowPreference.writeCalendars(context, config, log);
      }
      String accountName = calendarHelper.getOwnerAccount(config.targetCalendar);
      String accountType = CalendarHelper.getAccountType(context, accountName);
      // Without an account type there is no Account, and both pause_sync and start_sync are
      // skipped.
      Account account = accountType != null ? new Account(accountName, accountType) : null;
      // pause_sync: a running sync of the target account is stopped before writing; start_sync:
      // one is requested afterwards.
      if (config.pauseSync && account != null) {
        ContentResolver.cancelSync(account, CalendarHelper.calendarAuthority);
      }
      if (config.emptyTargetCalendar) {
        // Emptying runs before the fetch, so rows just deleted are not matched as duplicates. Its
        // single progress values show against the dialog's earlier maximum.
        emptyTarget(task);
      }

      List<ContentValues> events = new ArrayList<>();
      // Fetches again instead of using the preview's map, so the filters and duplicates reflect
      // the calendars at copy time.
      for (ArrayList<ContentValues> list : fetch().values()) {
        events.addAll(list);
      }
      // Series exceptions come after the recurring events, whose copies they are linked to.
      Collections.sort(events, new Comparator<ContentValues>() {
        @Override
        public int compare(ContentValues a, ContentValues b) {
          // Rows without original_id sort first. Collections.sort is stable, so the source order
          // is kept within each group.
          return Boolean.compare(a.containsKey("original_id"), b.containsKey("original_id"));
        }
      });
      // The two values switch the dialog to the copy phase.
      task.publishProgressValues(0, total);
      Map<Long, Long> copies = new HashMap<>();
      Set<Long> targetIds = new HashSet<>();
      // Cancellation is checked before each event.
      for (int i = 0; i < events.size() && !task.isCancelled(); i++) {
        ContentValues source = events.get(i);
        long targetId = source.getAsLong(TARGET_EVENT_ID);
        // Ids are compared as strings of the source _id.
        if (excludedEventIds.contains(source.getAsString("_id"))) {
          // An excluded event's source is not gone, so mirror keeps its copy.
          if (targetId != 0) {
            targetIds.add(targetId);
          }
        } else {
          copyEvent(source, targetId, copies, targetIds);
        }
        // Progress counts every handled event, including excluded and skipped ones.
        task.publishProgressValue(i + 1);
      }
      if (task.isCancelled()) {
        // A cancelled run skips the mirror deletions, the saving of target ids and start_sync.
        log("Canceled; " + counts);
        return;
      }

      if ("mirror".equals(config.mode)) {
        // Each target id kept by the previous mirror run that this run neither wrote nor kept is
        // deleted, but only while it is still in the target calendar.
        for (String id : TextUtils.split(config.loadTargetIds(), ",")) {
          if (!targetIds.contains(Long.parseLong(id)) && resolver.delete(CalendarHelper.eventsUri,
              "_id=? AND " + CalendarHelper.calendarIdColumn + "=?", new String[]{id, config.targetCalendar}) > 0) {
            counts.deleted++;
            log("Deleted; target id: " + id);
          }
        }
        // Saves this run's ids for the next mirror run.
        config.saveTargetIds(targetIds);
      }
      if (config.startSync && account != null) {
        Bundle extras = new Bundle();
        // Requests a manual, expedited sync so the copies are uploaded right away.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(account, CalendarHelper.calendarAuthority, extras);
      }
      log("End; " + counts);
    } catch (Exception e) {
      // Any exception ends the run; the counts gathered so far still reach onPostExecute.
      ErrorLogger.logError(e);
      log("Error; " + e);
    } finally {
      closeLog();
    }
  }

  private void emptyTarget(ProgressAsyncTask<?, ?> task) {
    // Only rows of the target calendar that are not marked deleted.
    List<ContentValues> events = rows(CalendarHelper.eventsUri,
        CalendarHelper.calendarIdColumn + "=? AND " + CalendarHelper.deletedColumn + "=0", config.targetCalendar);
    for (int i = 0; i < events.size() && !task.isCancelled(); i++) {
      // Deletes one row at a time by id, so a cancel can stop between rows.
      resolver.delete(ContentUris.withAppendedId(CalendarHelper.eventsUri, events.get(i).getAsLong("_id")), null, null);
      task.publishProgressValue(i + 1);
    }
    // Logs how many rows were found, even if the loop was cancelled early.
    log("Emptied target calendar; events: " + events.size());
  }

  private void copyEvent(ContentValues source, long targetId, Map<Long, Long> copies, Set<Long> targetIds) {
    long sourceId = source.getAsLong("_id");
    // Counts every non-excluded event that reaches this point, including orphans that are skipped
    // and duplicates that are ignored.
    counts.read++;
    ContentValues values = buildEvent(source);
    // The target calendar setting must be a numeric id.
    values.put(CalendarHelper.calendarIdColumn, Long.parseLong(config.targetCalendar));
    Long originalId = source.getAsLong("original_id");
    // An exception's original_id names the source series. copies maps source ids to target ids and
    // is filled earlier in this run, which the sort in run ensures for series from the same fetch.
    if (originalId != null) {
      // include_orphan_events: an exception whose recurring event has no copy in this run is
      // written as an event of its own; otherwise it is left out.
      Long original = copies.get(originalId);
      if (original != null) {
        values.put("original_id", original);
        values.put("originalAllDay", source.getAsInteger("originalAllDay"));
        Long instanceTime = source.getAsLong("originalInstanceTime");
        boolean shifted = instanceTime != null && !Integer.valueOf(1).equals(source.getAsInteger("originalAllDay"));
        // For a timed series the instance time moves with the start shift, so it still names the
        // shifted instance: a 10:00 instance with a 60-minute shift becomes 11:00. All-day
        // instances stay unchanged, as in buildEvent.
        values.put("originalInstanceTime", shifted ? instanceTime + config.startTimeShift * 60000L : instanceTime);
      } else if (!config.includeOrphanEvents) {
        log("Skipped orphan; source id: " + sourceId);
        return;
      }
    }

    // For example, mirror mode with mirror_new off overwrites a found duplicate instead of
    // ignoring it.
    boolean update = config.overwriteEvents || ("mirror".equals(config.mode) && !config.mirrorNew);
    // An ignored duplicate is still recorded, so its exceptions can link to it and mirror keeps
    // it.
    if (targetId != 0 && !update) {
      counts.ignored++;
      copies.put(sourceId, targetId);
      targetIds.add(targetId);
      log("Ignored; source id: " + sourceId + ", target id: " + targetId + describe(values));
      return;
    }
    try {
      // With targetId 0 this inserts a new event; the returned id is then used for the reminders
      // and attendees.
      targetId = writeEvent(values, targetId);
      writeReminders(sourceId, targetId);
      writeAttendees(sourceId, targetId);
      counts.written++;
      copies.put(sourceId, targetId);
      targetIds.add(targetId);
      log("Written; source id: " + sourceId + ", target id: " + targetId + describe(values));
      // The source is deleted only after the event, its reminders and its attendees are written; a
      // failure above skips the delete and leaves the source in place.
      if ("move".equals(config.mode)) {
        resolver.delete(ContentUris.withAppendedId(CalendarHelper.eventsUri, sourceId), null, null);
      }
    } catch (Exception e) {
      counts.errors++;
      ErrorLogger.logError(e);
      log("Error; source id: " + sourceId + ", " + e + describe(values));
    }
  }

  private String describe(ContentValues values) {
    // EXTENDED logs every value, and other levels log only the title.
    return config.logLevel == SyncConfig.LogLevel.EXTENDED ? ", values: " + values
        : ", title: " + values.getAsString(CalendarHelper.titleColumn);
  }

  /**
   * Updates the given target event (0: inserts one) and returns its id; a failure is tried once
   * more when an ErrorFixer mends the values.
   */
  private long writeEvent(ContentValues values, long targetId) {
    try {
      return writeEventOnce(values, targetId);
    } catch (RuntimeException e) {
      boolean fixed = false;
      for (ErrorFixer fixer : FIXERS) {
        // |= runs every fixer, not just the first that succeeds. The write is retried once only,
        // and a second failure goes up to copyEvent.
        fixed |= fixer.fix(e, values);
      }
      if (!fixed) {
        throw e;
      }
      log("Retrying after fix; " + e);
      return writeEventOnce(values, targetId);
    }
  }

  private long writeEventOnce(ContentValues values, long targetId) {
    if (targetId != 0) {
      // The id passed in is returned as it is; the count of changed rows is not checked.
      resolver.update(ContentUris.withAppendedId(CalendarHelper.eventsUri, targetId), values, null, null);
      return targetId;
    }
    // The new event's id is parsed from the returned Uri.
    return ContentUris.parseId(resolver.insert(CalendarHelper.eventsUri, values));
  }

  private void writeReminders(long sourceId, long targetId) {
    String eventId = String.valueOf(targetId);
    // Existing target reminders are removed first, so an update does not double them.
    resolver.delete(CalendarHelper.remindersUri, CalendarHelper.eventIdColumn + "=?", new String[]{eventId});
    List<ContentValues> reminders = new ArrayList<>();
    if (config.copyReminders) {
      for (ContentValues r : rows(CalendarHelper.remindersUri, CalendarHelper.eventIdColumn + "=?", String.valueOf(sourceId))) {
        // Source reminders come first, then configured ones. addReminder drops equal pairs: a
        // source reminder of 10 minutes with method 1 and a configured 10/1 give one row.
        addReminder(reminders, r.getAsInteger("minutes"), r.getAsInteger("method"));
      }
    }
    for (Reminder r : config.reminders) {
      addReminder(reminders, r.minutes, r.method);
    }
    for (ContentValues r : reminders) {
      // The event id is added only after de-duplication, so equality compares just minutes and
      // method.
      r.put(CalendarHelper.eventIdColumn, targetId);
      resolver.insert(CalendarHelper.remindersUri, r);
      if (config.logRemindersAttendees) {
        log("Reminder; " + r);
      }
    }
  }

  private static void addReminder(List<ContentValues> reminders, Integer minutes, Integer method) {
    ContentValues r = new ContentValues();
    r.put("minutes", minutes);
    r.put("method", method);
    if (!reminders.contains(r)) {
      reminders.add(r);
    }
  }

  /**
   * no_invites: no attendee rows are written at all, so the target can send no invitations.
   */
  private void writeAttendees(long sourceId, long targetId) {
    // Target attendees are deleted before the no_invites check, so an update also clears the old
    // attendees.
    resolver.delete(CalendarHelper.attendeesUri, CalendarHelper.eventIdColumn + "=?", new String[]{String.valueOf(targetId)});
    if (config.noInvites) {
      return;
    }
    List<ContentValues> attendees = new ArrayList<>();
    for (ContentValues a : rows(CalendarHelper.attendeesUri, CalendarHelper.eventIdColumn + "=?", String.valueOf(sourceId))) {
      // Relationship 2 is the organizer.
      if (Integer.valueOf(2).equals(a.getAsInteger("attendeeRelationship")) ? config.copyOrganizers : config.copyAttendees) {
        for (String key : new ArrayList<>(a.keySet())) {
          if (!ATTENDEE_COLUMNS.contains(key)) {
            a.remove(key);
          }
        }
        attendees.add(a);
      }
    }
    // Configured extra attendees carry only a name and an email.
    for (Attendee extra : config.attendees) {
      ContentValues a = new ContentValues();
      a.put("attendeeName", extra.name);
      a.put("attendeeEmail", extra.email);
      attendees.add(a);
    }
    for (ContentValues a : attendees) {
      // Replacements apply to both copied and extra attendees.
      putReplaced(a, "attendeeName", ATTENDEE_NAME);
      putReplaced(a, "attendeeEmail", ATTENDEE_EMAIL);
      String email = a.getAsString("attendeeEmail");
      // The email is checked after replacement. A missing or invalid one is skipped unless
      // keep_invalid_attendees is set.
      if (!config.keepInvalidAttendees && (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
        log("Skipped invalid attendee; " + a);
        continue;
      }
      a.put(CalendarHelper.eventIdColumn, targetId);
      resolver.insert(CalendarHelper.attendeesUri, a);
      if (config.logRemindersAttendees) {
        log("Attendee; " + a);
      }
    }
  }

  private void openLog() {
    // A null log level means no file is opened, and log stays null.
    if (config.logLevel != null) {
      try {
        File file = getLogFile(context, profile.toString().replace('/', '_'));
        // Opened in append mode, so successive runs add to the same file; written as UTF-8, the
        // charset LogViewActivity reads.
        log = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
      } catch (IOException e) {
        Log.w(TAG, e);
      }
    }
  }

  private void log(String line) {
    if (log != null) {
      try {
        // Each line starts with the current Date in its default text form. Write errors go only to
        // logcat, and the run continues.
        log.write(new Date() + " " + line + "\n");
      } catch (IOException e) {
        Log.w(TAG, e);
      }
    }
  }

  private void closeLog() {
    if (log != null) {
      try {
        log.close();
      } catch (IOException e) {
        Log.w(TAG, e);
      }
      // Set to null so later log() calls do nothing.
      log = null;
    }
  }
}
