/*
 * Reads the sync settings from SharedPreferences once, in the constructor, into mostly final
 * fields that later code reads directly. The past and future event windows are turned into
 * start/end timestamp pairs by parseTimeRange, using one shared "now". validate checks the
 * calendar choices and reports the first problem as a string resource id, or 0 if there is none.
 * The kept preferences instance also stores and returns the comma-separated target id list. The
 * static helpers work out mode and notification setting, falling back to boolean keys when the
 * string key is absent.
 */
package com.ralralor.copyevents.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.ralralor.copyevents.Attendee;
import com.ralralor.copyevents.CalendarHelper;
import com.ralralor.copyevents.CalendarIdSet;
import com.ralralor.copyevents.R;
import com.ralralor.copyevents.Reminder;
import com.ralralor.copyevents.Replacement;
import com.ralralor.copyevents.ProUpgradeHelper;
import com.ralralor.copyevents.TimeOffsetPreference;
import com.ralralor.copyevents.filter.AvailabilityFilter;
import com.ralralor.copyevents.filter.DayOfWeekFilter;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SyncConfig {
  /**
   * Kept so that saveTargetIds and loadTargetIds use the same preferences the constructor read.
   */
  private SharedPreferences mPrefs;
  public String sourceCalendar;
  public String targetCalendar;
  public final String mode;
  public final boolean mirrorNew;
  @NonNull
  public Pair<Long, Long> pastRange;
  @NonNull
  public Pair<Long, Long> futureRange;
  public final boolean excludeRecurringEvents;
  public final boolean cancelledEvents;
  public final Set<String> availabilityFilter;
  public final String privacyFilter;
  /**
   * Null means no day-of-week filter, which is the case when all seven days are selected.
   */
  public final Set<Integer> calendarDaysOfWeek;
  public final int fromHour;
  public final int fromMinute;
  public final int toHour;
  public final int toMinute;
  public final boolean copyName;
  public final boolean copyDetails;
  public final boolean copyReminders;
  public final boolean copyAttendees;
  public final boolean copyOrganizers;
  public final List<Reminder> reminders;
  public final List<Attendee> attendees;
  public final List<Replacement> replacements;
  public final String availability;
  public final String privacy;
  public final boolean noInvites;
  public final int startTimeShift;
  public final int endTimeShift;
  public final boolean overwriteEvents;
  public final String duplicateChecking;
  public final boolean emptyTargetCalendar;
  public final boolean pauseSync;
  public final boolean keepInvalidAttendees;
  public final boolean startSync;
  public final boolean includeOrphanEvents;
  /**
   * Null when the "logging" preference is empty or is not the name of a LogLevel.
   */
  public final LogLevel logLevel;
  public final boolean dumpCalendarsToLog;
  public final boolean logRemindersAttendees;
  public final String colorKey;

  public SyncConfig(Context c, SharedPreferences prefs) {
    mPrefs = prefs;
    sourceCalendar = prefs.getString("source_calendar", "");
    targetCalendar = prefs.getString("target_calendar", "");
    mode = getMode(c, prefs);
    mirrorNew = prefs.getBoolean("mirror_new", false);
    // Taken once so both ranges use the same instant; with default settings the past range ends
    // exactly where the future range starts.
    long now = System.currentTimeMillis();
    if (prefs.getBoolean("past_events", true)) {
      pastRange = parseTimeRange(prefs, "past_filter", now, true);
    } else {
      pastRange = new Pair<>(0L, 0L);
    }
    if (prefs.getBoolean("future_events", true)) {
      futureRange = parseTimeRange(prefs, "future_filter", now, false);
    } else {
      futureRange = new Pair<>(0L, 0L);
    }
    excludeRecurringEvents = prefs.getBoolean("exclude_recurring_events", false);
    cancelledEvents = prefs.getBoolean("cancelled_events", true);
    availabilityFilter = AvailabilityFilter.getAvailability(prefs);
    privacyFilter = prefs.getString("privacy", "all");
    int daysOfWeek = DayOfWeekFilter.loadDayMask(prefs);
    // 127 means all seven days are selected, i.e. no day filter
    if (daysOfWeek == 127) {
      calendarDaysOfWeek = null;
    } else {
      calendarDaysOfWeek = DayOfWeekFilter.toDayNumbers(daysOfWeek);
    }
    // The defaults 0:00 to 24:00 cover the whole day, so no time-of-day filtering happens unless
    // the user sets it.
    fromHour = prefs.getInt("time_of_day_filter_from_hour", 0);
    fromMinute = prefs.getInt("time_of_day_filter_from_minute", 0);
    toHour = prefs.getInt("time_of_day_filter_to_hour", 24);
    toMinute = prefs.getInt("time_of_day_filter_to_minute", 0);
    copyName = prefs.getBoolean("copy_name", true);
    copyDetails = prefs.getBoolean("copy_details", true);
    copyReminders = prefs.getBoolean("copy_reminders", true);
    copyAttendees = prefs.getBoolean("copy_attendees", true);
    // Defaults to the copy_attendees value, so copyAttendees must be assigned first.
    copyOrganizers = prefs.getBoolean("copy_organizers", copyAttendees);
    reminders = Reminder.getReminders(prefs);
    attendees = Attendee.getAttendees(prefs);
    replacements = Replacement.getReplacements(prefs);
    availability = prefs.getString("availability_setting", "");
    privacy = prefs.getString("privacy_setting", "");
    noInvites = prefs.getBoolean("no_invites", true);
    startTimeShift = TimeOffsetPreference.readOffsetMinutes(prefs, "start_time_shift");
    endTimeShift = TimeOffsetPreference.readOffsetMinutes(prefs, "end_time_shift");
    overwriteEvents = prefs.getBoolean("overwrite_target_events", false);
    duplicateChecking = prefs.getString("duplicate_checking", "name_schedule");
    emptyTargetCalendar = prefs.getBoolean("empty_target_calendar", false);
    pauseSync = prefs.getBoolean("pause_sync", false);
    keepInvalidAttendees = prefs.getBoolean("keep_invalid_attendees", false);
    startSync = prefs.getBoolean("start_sync", true);
    includeOrphanEvents = prefs.getBoolean("include_orphan_events", false);
    LogLevel logLevel;
    // valueOf throws for the empty default or an unknown name, and the catch maps that to null;
    // Locale.ROOT keeps the upper-casing free of locale rules, so "extended" gives EXTENDED on any
    // device locale.
    try {
      logLevel = LogLevel.valueOf(prefs.getString("logging", "").toUpperCase(Locale.ROOT));
    } catch (Exception e) {
      logLevel = null;
    }
    this.logLevel = logLevel;
    dumpCalendarsToLog = prefs.getBoolean("dump_calendars_to_log", false);
    logRemindersAttendees = prefs.getBoolean("log_reminders_attendees", false);
    // colorKey stays null when the preference was never stored.
    if (prefs.contains("colorKey")) {
      this.colorKey = prefs.getString("colorKey", null);
    } else {
      this.colorKey = null;
    }
  }

  /**
   * A stored value of 0 means no limit: past gives (0, now) and future gives (now,
   * Long.MAX_VALUE). Otherwise now is moved value units back for past or forward for future, and
   * the type picks the side of that boundary. For example, past, 2 weeks, "newer" gives (now − 2
   * weeks, now), while "older" gives (0, now − 2 weeks). Future, 3 days, "older" gives (now, now +
   * 3 days), while "newer" gives (now + 3 days, Long.MAX_VALUE). An unknown unit or type throws
   * IllegalStateException out of the constructor.
   */
  @NonNull
  private Pair<Long, Long> parseTimeRange(SharedPreferences sp, String key, long now, boolean past) {
    Pair<Long, Long> ret;
    int val = sp.getInt(key + "_value", 0);
    if (val == 0) {
      if (past) {
        return new Pair<>(0L, now);
      } else {
        return new Pair<>(now, Long.MAX_VALUE);
      }
    }

    // The sign sets the direction, so the same stored positive value means before now for past and
    // after now for future.
    int negOrPos = past ? -1 : 1;
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(now);
    String unit = sp.getString(key + "_unit", "day");
    if (unit.equals("hour")) {
      cal.add(Calendar.HOUR_OF_DAY, val * negOrPos);
    } else if (unit.equals("day")) {
      cal.add(Calendar.DATE, val * negOrPos);
    } else if (unit.equals("week")) {
      cal.add(Calendar.WEEK_OF_YEAR, val * negOrPos);
    } else if (unit.equals("month")) {
      cal.add(Calendar.MONTH, val * negOrPos);
    } else {
      throw new IllegalStateException("Unknown unit: " + unit);
    }

    // The default type gives the window nearest to now on each side: "newer" for past and "older"
    // for future.
    String type = sp.getString(key + "_type", past ? "newer" : "older");
    if (past) {
      if ("newer".equals(type)) {
        ret = new Pair<>(cal.getTimeInMillis(), now);
      } else if ("older".equals(type)) {
        ret = new Pair<>(0L, cal.getTimeInMillis());
      } else {
        throw new IllegalStateException("Unknown type: " + type);
      }
    } else {
      if ("newer".equals(type)) {
        ret = new Pair<>(cal.getTimeInMillis(), Long.MAX_VALUE);
      } else if ("older".equals(type)) {
        ret = new Pair<>(now, cal.getTimeInMillis());
      } else {
        throw new IllegalStateException("Unknown type: " + type);
      }
    }
    return ret;
  }

  /**
   * The checks run in a fixed order and the first failure wins: a missing source, then a missing
   * target, then a target that is also a source, then a read-only source in move mode. Each
   * failure logs the whole config through toString.
   */
  public int validate(Context c, CalendarHelper calendarHelper) {
    if (TextUtils.isEmpty(sourceCalendar)) {
      Log.w("CopyCalendarEvents", "Source calendar not specified; config: " + this);
      return R.string.source_calendar_not_specified;
    }

    if (TextUtils.isEmpty(targetCalendar)) {
      Log.w("CopyCalendarEvents", "Target calendar not specified; config: " + this);
      return R.string.target_calendar_not_specified;
    }

    // sourceCalendar can hold several ids as CSV, so the target is compared against every source
    // id.
    CalendarIdSet calendarIdSet = CalendarIdSet.fromCsv(calendarHelper, sourceCalendar);
    if (calendarIdSet.contains(targetCalendar)) {
      Log.w("CopyCalendarEvents", "Source and target calendar the same; config: " + this);
      return R.string.source_target_calendar_same;
    }

    // Only move mode needs every source calendar to be writable; the first read-only one ends
    // validation.
    if ("move".equals(mode)) {
      for (String sourceCalendar : calendarIdSet) {
        if (!CalendarHelper.isWritable(c.getContentResolver(), Long.parseLong(sourceCalendar))) {
          Log.w("CopyCalendarEvents", "Source calendar ready-only; config: " + this);
          return R.string.source_calendar_read_only;
        }
      }
    }

    return 0;
  }

  /**
   * Writes the ids as one comma-joined string, so {5, 9} is stored as "5,9" in set iteration
   * order; commit() writes synchronously and blocks until the write is done.
   */
  public void saveTargetIds(Set<Long> targetIds) {
    mPrefs.edit().putString("target_ids", TextUtils.join(",", targetIds)).commit();
  }

  /**
   * Returns the raw comma-separated string, or "" when nothing has been saved; the caller parses
   * it.
   */
  public String loadTargetIds() {
    return mPrefs.getString("target_ids", "");
  }

  @Override
  public String toString() {
    return "Config{" +
        "sourceCalendarId='" + sourceCalendar + '\'' +
        ", targetCalendarId='" + targetCalendar + '\'' +
        ", mode=" + mode +
        ", mirrorNew=" + mirrorNew +
        ", pastEventsTimestampRange=" + pastRange +
        ", futureEventTimestampRange=" + futureRange +
        ", excludeReurringEvents=" + excludeRecurringEvents +
        ", cancelledEvents=" + cancelledEvents +
        ", availabilityFilter=" + availabilityFilter +
        ", privacyFilter='" + privacyFilter + '\'' +
        ", calendarDaysOfWeek=" + calendarDaysOfWeek +
        ", fromHour=" + fromHour +
        ", fromMinute=" + fromMinute +
        ", toHour=" + toHour +
        ", toMinute=" + toMinute +
        ", copyName=" + copyName +
        ", copyDetails=" + copyDetails +
        ", copyReminders=" + copyReminders +
        ", copyAttendees=" + copyAttendees +
        ", copyOrganizers=" + copyOrganizers +
        ", availability='" + availability + '\'' +
        ", reminders='" + reminders + '\'' +
        ", attendees='" + attendees + '\'' +
        ", replacements='" + replacements + '\'' +
        ", privacy='" + privacy + '\'' +
        ", noInvites=" + noInvites +
        ", startTimeShift=" + startTimeShift +
        ", endTimeShift=" + endTimeShift +
        ", overwriteEvents=" + overwriteEvents +
        ", duplicateChecking='" + duplicateChecking + '\'' +
        ", emptyTargetCalendar=" + emptyTargetCalendar +
        ", pause_sync=" + pauseSync +
        ", keepInvalidAttendees=" + keepInvalidAttendees +
        ", startSync=" + startSync +
        ", includeOrphanEvents=" + includeOrphanEvents +
        ", logLevel=" + logLevel +
        ", dumpCalendarsToLog=" + dumpCalendarsToLog +
        ", logRemindersAttendees=" + logRemindersAttendees +
        ", colorKey='" + colorKey + '\'' +
        '}';
  }

  /**
   * Without the pro unlock the result is always "copy", whatever is stored. Otherwise the "mode"
   * string is used when present, and if it is absent the move_events boolean maps to "move" or
   * "copy".
   */
  public static String getMode(Context c, SharedPreferences prefs) {
    String mode;
    if (!ProUpgradeHelper.isProUnlocked(c)) {
      mode = "copy";
    } else if (!prefs.contains("mode")) {
      boolean move_events = prefs.getBoolean("move_events", false);
      mode = move_events ? "move" : "copy";
    } else {
      mode = prefs.getString("mode", "copy");
    }
    return mode;
  }

  /**
   * If schedule_notifications is absent, show_notifications true gives "all" and false gives
   * "progress"; otherwise the stored string is returned, with a default of "all".
   */
  public static String getNotificationSetting(SharedPreferences prefs) {
    String val;
    if (!prefs.contains("schedule_notifications")) {
      val = prefs.getBoolean("show_notifications", true) ? "all" : "progress";
    } else {
      val = prefs.getString("schedule_notifications", "all");
    }
    return val;
  }

  /**
   * Matched against the "logging" preference after upper-casing, so stored values are
   * case-insensitive.
   */
  public enum LogLevel {
    BASIC, EXTENDED,
  }
}
