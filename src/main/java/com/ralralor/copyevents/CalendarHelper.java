/*
 * Reads the device calendar provider and keeps the results for the UI. A static block picks the
 * provider authority, content URIs and column names by API level, and the queries below are built
 * from them. The constructor loads the calendars once, counting each one's events, and fills the
 * calendar lists and the id-keyed maps behind the getters. Nothing here refreshes them, so a new
 * instance is needed to see later changes. Static helpers check access level and account type,
 * derive a recurrence end date, dump events as text, convert cursor rows and format calendar names
 * for display and sorting.
 */
package com.ralralor.copyevents;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CalendarHelper {
	/**
	 * Chosen once in the static block below; every content URI in this class is formatted from it.
	 */
	public static String calendarAuthority;
	
	public static final Uri eventsUri;
	public static final Uri remindersUri;
	public static final Uri attendeesUri;
	public static final Uri extendedPropertiesUri;

	public static String displayNameColumn;
    public static String selectedColumn;
    public static String accessLevelColumn;
    public static String colorColumn;
    public static String calendarIdColumn;

    public static String titleColumn;
    public static String descriptionColumn;
    public static String eventLocationColumn;
    public static String organizerColumn;
    public static String deletedColumn;
    public static String eventStatusColumn;
    public static String selfAttendeeStatusColumn;
    public static String dtendColumn;
    public static String eventIdColumn;
    public static String visibilityColumn;
    public static String availabilityColumn;
    public static String hasAttendeeDataColumn;
    
    public static final Uri calendarsUri;
    
    static {
    	// Older releases register the provider under a different authority, so the URIs are built
    	// from whichever one applies at runtime.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
	    	calendarAuthority = "calendar";
    	} else {
	        calendarAuthority = "com.android.calendar";
    	}
        calendarsUri = Uri.parse(String.format("content://%s/calendars", calendarAuthority));
        eventsUri = Uri.parse(String.format("content://%s/events", calendarAuthority));
        remindersUri = Uri.parse(String.format("content://%s/reminders", calendarAuthority));
        attendeesUri = Uri.parse(String.format("content://%s/attendees", calendarAuthority));
        extendedPropertiesUri = Uri.parse(String.format("content://%s/extendedproperties", calendarAuthority));
        // From API level 14 the calendar display name, visibility, access level and colour columns
        // have new names, and events use accessLevel and availability. The other event columns are
        // identical in both branches.
        if (Build.VERSION.SDK_INT < 14) {
			displayNameColumn = "displayName";
			selectedColumn = "selected";
			accessLevelColumn = "access_level";
			colorColumn = "color";

            calendarIdColumn = "calendar_id";

		    titleColumn = "title";
            descriptionColumn = "description";
            eventLocationColumn = "eventLocation";
            organizerColumn = "organizer";
            deletedColumn = "deleted";
            eventStatusColumn = "eventStatus";
            selfAttendeeStatusColumn = "selfAttendeeStatus";
            dtendColumn = "dtend";
            eventIdColumn = "event_id";
            visibilityColumn = "visibility";
            availabilityColumn = "transparency";
            hasAttendeeDataColumn = "hasAttendeeData";
        } else {
			displayNameColumn = "calendar_displayName";
			selectedColumn = "visible";
			accessLevelColumn = "calendar_access_level";
			colorColumn = "calendar_color";

            calendarIdColumn = "calendar_id";

		    titleColumn = "title";
            descriptionColumn = "description";
            eventLocationColumn = "eventLocation";
            organizerColumn = "organizer";
            deletedColumn = "deleted";
            eventStatusColumn = "eventStatus";
            selfAttendeeStatusColumn = "selfAttendeeStatus";
            dtendColumn = "dtend";
            eventIdColumn = "event_id";
            visibilityColumn = "accessLevel";
            availabilityColumn = "availability";
            hasAttendeeDataColumn = "hasAttendeeData";
        }
    }

    private final Context context;
    /**
     * Every calendar kept by the constructor. writableCalendars holds separate CalendarInfo copies
     * of the access-level-500-and-up subset, so changing an entry in one list does not change the
     * other.
     */
    private List<CalendarInfo> calendars = new ArrayList<CalendarInfo>();
    private List<CalendarInfo> writableCalendars = new ArrayList<CalendarInfo>();
    /**
     * Keyed by calendar id and filled only for calendars the constructor keeps. Lookups go through
     * the String getters below.
     */
    private Map<CharSequence, String> displayNames = new HashMap<CharSequence, String>();
    private Map<CharSequence, String> ownerAccounts = new HashMap<CharSequence, String>();
    private Map<CharSequence, Integer> calendarColors = new HashMap<CharSequence, Integer>();

    public CalendarHelper(Context context) {
    	// The UNTIL formatters are static, so this sets UTC for every caller. getUntilDate parses
    	// in the default zone until a CalendarHelper has been constructed.
    	try {
	    	// UNTIL date format suggests it's in UTC
	        TimeZone tz = TimeZone.getTimeZone("UTC");
            untilDateTimeFormat.setTimeZone(tz);
            untilDateFormat.setTimeZone(tz);
    	} catch (Exception e) {
            ErrorLogger.logError(e);
    	}

    	this.context = context;
    	
		// Without calendar permission nothing is queried. The lists stay empty and every map
		// lookup returns null.
		if (ProUpgradeHelper.hasCalendarPermissions(context)) {
			ContentResolver resolver = context.getContentResolver();

			// The account column was also renamed at API level 14.
			String ownerAccountColumn = Build.VERSION.SDK_INT < 14 ? "_sync_account" : "account_name";
			Cursor cursor;
			// If the provider rejects this projection, the retry puts "name" in the account slot
			// so column 4 still has a value. An exception from the retry is not caught here.
			try {
				cursor = resolver.query(calendarsUri,
						new String[]{ "_id", displayNameColumn, selectedColumn, accessLevelColumn, ownerAccountColumn, colorColumn },
						null,
						null,
						null);
			} catch (Exception e) {
				Log.w("CopyCalendarEvents", e.toString());
				cursor = resolver.query(calendarsUri,
						new String[]{ "_id", displayNameColumn, selectedColumn, accessLevelColumn, "name", colorColumn },
						null,
						null,
						null);
			}
			
			if (cursor != null) {
				try {
				    while (cursor.moveToNext()) {
					    String id = cursor.getString(0);
					    String displayName = cursor.getString(1);
					    // Any value other than the text "0" counts as selected. Here it only
					    // appears in log output.
					    Boolean isSelected = !cursor.getString(2).equals("0");
					    int accessLevel = cursor.getInt(3);
					    // This runs one extra provider query per calendar row, including rows that
					    // are skipped afterwards.
					    int eventCount = countEvents(resolver, Long.parseLong(id));
					    String ownerAccount = cursor.getString(4);
					    // A missing display name falls back to the owner account. When both are
					    // empty, the calendar is logged and skipped.
					    displayName = (displayName == null || displayName.length() == 0) ? ownerAccount : displayName;
					    int color = cursor.getInt(5);
					    if (displayName == null || displayName.length() == 0) {
					    	Log.w("CopyCalendarEvents", "Skipping calendar; id: " + id + ", displayName: " + displayName + ", isSelected: " + isSelected + ", accessLevel: " + accessLevel + ", eventCount: " + eventCount);
					    } else {
						    Log.i("CopyCalendarEvents", "id: " + id + ", displayName: " + displayName + ", isSelected: " + isSelected + ", accessLevel: " + accessLevel + ", color: " + color);
						    // Calendars below 200 go into no list or map. From 200 to 499 they are
						    // listed and logged as read-only; from 500 up they are also added to
						    // writableCalendars.
						    if (accessLevel >= 200) {
								displayNames.put(id, displayName);
								ownerAccounts.put(id, ownerAccount);
								calendarColors.put(id, color);
    
						    	CalendarInfo calendar = new CalendarInfo();
						    	calendar.id = id;
						    	calendar.displayName = displayName;
						    	calendar.ownerAccount = ownerAccount;
                                calendar.eventCount = eventCount;
						    	calendar.color = color;
						    	calendars.add(calendar);
						    	if (accessLevel >= 500) {
    						    	calendar = new CalendarInfo();
    						    	calendar.id = id;
    						    	calendar.displayName = displayName;
    						    	calendar.ownerAccount = ownerAccount;
                                    calendar.eventCount = eventCount;
    						    	calendar.color = color;
    						    	writableCalendars.add(calendar);
						    	} else {
			                    	Log.w("CopyCalendarEvents", "Skipping read-only calendar; id: " + id + ", displayName: " + displayName + ", isSelected: " + isSelected + ", accessLevel: " + accessLevel + ", eventCount: " + eventCount);
						    	}
						    }
					    }
				    }
				} finally {
				    // Closing in finally releases the cursor even when a row throws, for example
				    // when Long.parseLong gets a non-numeric id.
				    closeQuietly(cursor);
				}
			}
		}
    }
    
    // true when the calendar exists and its access level is 500 or more
    public static boolean isWritable(ContentResolver resolver, long id) {
    	// A missing row or a null cursor leaves the level at 0. Unlike the constructor's lists,
    	// this reads the provider on each call.
    	int accessLevel = 0;
    	Cursor cursor = resolver.query(calendarsUri, new String[] { accessLevelColumn }, "_id=" + id, null, null);
		try {
			if (cursor != null && cursor.moveToNext()) {
				accessLevel = cursor.getInt(0);
			}
		} finally {
			closeQuietly(cursor);
		}
		
		return accessLevel >= 500;
    }

    /**
     * True when the calendar's ownerAccount ends with the group calendar suffix or equals the name
     * of a Google account on the device. An empty or unreadable owner gives false.
     */
    public static boolean isGoogleCalendar(Context context, String id) {
        String ownerAccount = queryOwnerAccount(context.getContentResolver(), id);
        boolean result = false;
        if (!TextUtils.isEmpty(ownerAccount)) {
            if (ownerAccount.endsWith("@group.calendar.google.com")) {
                result = true;

            } else {
                AccountManager manager = AccountManager.get(context);
                Account[] accounts = manager.getAccountsByType("com.google");
                if (accounts != null) {
                    for (Account account : accounts) {
                        if (ownerAccount.equals(account.name)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same owner lookup as isGoogleCalendar, but it only matches names of accounts of type
     * com.android.exchange, with no suffix check.
     */
    public static boolean isExchangeCalendar(Context context, String id) {
        String ownerAccount = queryOwnerAccount(context.getContentResolver(), id);
        boolean result = false;
        if (!TextUtils.isEmpty(ownerAccount)) {
            AccountManager manager = AccountManager.get(context);
            Account[] accounts = manager.getAccountsByType("com.android.exchange");
            if (accounts != null) {
                for (Account account : accounts) {
                    if (ownerAccount.equals(account.name)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Any exception, including one from the query itself, is logged and yields null, as does a
     * missing row.
     */
    private static String queryOwnerAccount(ContentResolver resolver, String id) {
        String ownerAccount = null;
        try {
            Cursor cursor = resolver.query(calendarsUri,
                    new String[] { "ownerAccount" },
                    "_id = ?",
                    new String[] { id },
                    null);
            try {
                if (cursor.moveToFirst()) {
                    ownerAccount = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        return ownerAccount;
    }

    /**
     * Searches accounts of every type and returns the type of the first one whose name matches. An
     * empty name or no match gives null.
     */
    public static String getAccountType(Context context, String name) {
        if (!TextUtils.isEmpty(name)) {
            AccountManager manager = AccountManager.get(context);
            Account[] accounts = manager.getAccounts();
            if (accounts != null) {
                for (Account account : accounts) {
                    if (name.equals(account.name)) {
                        return account.type;
                    }
                }
            }
        }
        return null;
    }
    
	/**
	 * Derives the last date a recurring event can run from its rrule. UNTIL is parsed as a UTC
	 * date-time, falling back to date only. Without UNTIL, COUNT is added to dtstart in units of
	 * the rule's leading FREQ. Returns null with no rrule, no UNTIL or COUNT, no dtstart, or any
	 * parse error.
	 */
	public static Date getUntilDate(ContentValues srcValues) {
		try {
			final String rrule = srcValues.getAsString("rrule");
			if (rrule != null) {
				// extract until date from rrule
				int p = rrule.indexOf("UNTIL=");
				if (p != -1) {
					// The value runs to the next ';' or the end of the rule, so UNTIL may sit
					// anywhere in it.
					String until = rrule.substring(p + "UNTIL=".length());
					int n = until.indexOf(';');
					if (n != -1) {
						until = until.substring(0, n);
					}
					try {
						return untilDateTimeFormat.parse(until);
					} catch (Exception e) {
						// A date-only UNTIL has no 'T' part and fails the first pattern. If this
						// parse fails too, the outer catch logs it and null is returned.
						return untilDateFormat.parse(until);
					}
				} else {
					p = rrule.indexOf("COUNT=");
					if (p != -1) {
						String count = rrule.substring(p + "COUNT=".length());
						int n = count.indexOf(';');
						if (n != -1) {
							count = count.substring(0, n);
						}
						int i = Integer.parseInt(count);
						Log.i("CopyCalendarEvents", "getUntilDate; i: " + i);

						Long dtstart = srcValues.getAsLong("dtstart");
						if (dtstart != null) {
							Calendar cal = Calendar.getInstance();
							cal.setTimeInMillis(dtstart);
							// Only rules starting with FREQ= match. For example,
							// FREQ=WEEKLY;COUNT=4 moves dtstart forward 4 weeks, while any other
							// frequency or order leaves dtstart itself as the result.
							if (rrule.startsWith("FREQ=YEARLY")) {
								cal.add(Calendar.YEAR, i);
								
							} else if (rrule.startsWith("FREQ=MONTHLY")) {
								cal.add(Calendar.MONTH, i);
								
							} else if (rrule.startsWith("FREQ=WEEKLY")) {
								cal.add(Calendar.WEEK_OF_YEAR, i);
								
							} else if (rrule.startsWith("FREQ=DAILY")) {
								cal.add(Calendar.DATE, i);
							}
							
							return cal.getTime();
							
						} else {
							Log.w("CopyCalendarEvents", "getUntilDate; no start date available.");
						}
					}
				}
			}
		} catch (Exception e) {
			Log.w("CopyCalendarEvents", e);
		}
		
		return null;
	}

	/**
	 * Counts the calendar's events with deleted equal to 0. The count(*) projection makes the
	 * provider return one row; an empty result gives 0.
	 */
	public static int countEvents(ContentResolver resolver, long calendarId) {
	    Cursor cursor = resolver.query(eventsUri, new String[] { "count(*) AS count" }, calendarIdColumn + "=" + calendarId + " AND " + deletedColumn + "=0 ", null, null);
		try {
		    int count = 0;
		    if (cursor.moveToFirst()) {
		        count = cursor.getInt(0);
		    }
            return count;
		} finally {
		    closeQuietly(cursor);
		}
	}

    /**
     * Shared by all callers and switched to UTC by the constructor. The first pattern takes UNTIL
     * values ending in Z, the second date-only values.
     */
    private static DateFormat untilDateTimeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
    private static DateFormat untilDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);

    /**
     * Errors from close, including a null cursor, are logged rather than thrown, so this can be
     * used in finally blocks.
     */
    public static void closeQuietly(Cursor cursor) {
        try {
            cursor.close();
        } catch (Exception e) {
			Log.w("CopyCalendarEvents", e.toString());
        }
    }

    /**
     * Returns the helper's own list rather than a copy, so caller changes are seen by later
     * callers.
     */
    public List<CalendarInfo> getCalendars() {
    	return calendars;
    }

    public List<CalendarInfo> getWritableCalendars() {
    	return writableCalendars;
    }
    
    /**
     * The key is a calendar id. A calendar the constructor skipped returns null.
     */
    public String getDisplayName(String key) {
    	return displayNames.get(key);
    }
    
    public String getOwnerAccount(String key) {
    	return ownerAccounts.get(key);
    }
    
    public Integer getColor(String key) {
    	return calendarColors.get(key);
    }

	/**
	 * Dumps the events of a calendar as text, optionally with their reminders and attendees.
	 */
	public static String dumpEvents(ContentResolver resolver, long calendarId, boolean dumpDetails) {
		StringBuilder buf = new StringBuilder();
		
		// events
		Cursor eventsCur = resolver.query(eventsUri, null, "calendar_id=" + calendarId, null, null);
		if (eventsCur != null) {
			while (eventsCur.moveToNext()) {
				ContentValues eventValues = cursorToValues(eventsCur);
				buf.append(eventValues).append('\n');
				
				// With details, each event's reminders and attendees follow it between start and
				// end marker lines, and both are fetched by the event's _id.
				if (dumpDetails) {
					final Long eventId = eventValues.getAsLong("_id");
					
					// reminders
					Cursor remindersCur = resolver.query(remindersUri, null, "event_id=" + eventId, null, null);
					if (remindersCur != null) {
						buf.append("-- Start reminders\n");
						while (remindersCur.moveToNext()) {
							ContentValues reminderValues = cursorToValues(remindersCur);
							buf.append(reminderValues).append('\n');
						}
						buf.append("// End reminders\n");
						remindersCur.close();
					}
					
					// attendees
					Cursor attendeesCur = resolver.query(attendeesUri, null, "event_id=" + eventId, null, null);
					if (attendeesCur != null) {
						buf.append("-- Start attendees\n");
						while (attendeesCur.moveToNext()) {
							ContentValues attendeeValues = cursorToValues(attendeesCur);
							buf.append(attendeeValues).append('\n');
						}
						buf.append("// End attendees\n");
						attendeesCur.close();
					}
				}
				
				// A separator line closes every event block, with or without details.
				buf.append("••••").append('\n');
			}
			eventsCur.close();
		}
		
		return buf.toString();
	}

	/**
	 * Copies one cursor row into ContentValues and skips null columns. Numeric text is stored as a
	 * long and other text as a string: "-3" becomes the long -3, "0" becomes the integer 0. Text
	 * whose long reading is nonzero but is not a plain signed integer stays text.
	 */
	public static ContentValues cursorToValues(Cursor cur) {
		ContentValues values = new ContentValues();
        for (int i = 0; i < cur.getColumnCount(); i++) {
            String name = cur.getColumnName(i);
            if (cur.isNull(i)) {
            	continue;
            }
            long number = cur.getLong(i);
            String value = cur.getString(i);
            if (number != 0 && (value == null || !value.matches("[-+]?\\d+"))) {
                number = 0;
            }
            // A zero long reading is ambiguous, so the text decides: only the exact text "0" is
            // stored as a number.
            if (number == 0 && "0".equals(value)) {
                values.put(name, 0);
            } else if (number == 0) {
                values.put(name, value);
            } else {
                values.put(name, number);
            }
        }
        return values;
	}

	/**
	 * Plain holder for one calendar. It sorts by owner account, then by name as shown without an
	 * events label, ignoring case.
	 */
	@SuppressWarnings("rawtypes")
	public static class CalendarInfo implements Comparable {
    	public String id;
    	public String displayName;
    	public String ownerAccount;
    	public int eventCount;
    	public int color;

    	@Override
    	public int compareTo(Object o) {
    	    return compareToCalendar((CalendarInfo) o);
    	}

    	public int compareToCalendar(CalendarInfo calendarInfo) {
    	    // When displayName equals ownerAccount, the name part is empty. So for owner acct the
    	    // key acct sorts before acctWork, putting the account's own calendar first. A null
    	    // owner is concatenated as the text null.
    	    String a = ownerAccount + formatCalendarName(displayName, ownerAccount, false, "");
    	    String b = calendarInfo.ownerAccount + formatCalendarName(calendarInfo.displayName, calendarInfo.ownerAccount, false, "");
            return a.compareToIgnoreCase(b);
    	}
	}
	
	/**
	 * Uses the localized events label for a calendar named after its account.
	 */
	public static String formatTitle(Context context, String displayName, String ownerAccount, boolean forceOwnerAccount) {
	    return formatCalendarName(displayName, ownerAccount, forceOwnerAccount, context.getString(R.string.events_label));
	}

	/**
	 * A null displayName gives "". Forcing the owner when it is null gives null. A name equal to
	 * the owner is replaced by eventsLabel, and forcing appends the owner in parentheses: Work
	 * with owner acct, forced, gives Work (acct).
	 */
	public static String formatCalendarName(String displayName, String ownerAccount, boolean forceOwnerAccount, String eventsLabel) {
        return (displayName == null) ? "" : ((ownerAccount == null && forceOwnerAccount) ? null : (android.text.TextUtils.equals(displayName, ownerAccount) ? (eventsLabel + (forceOwnerAccount ? " (" + ownerAccount + ")" : "")) : (displayName + (forceOwnerAccount ? " (" + ownerAccount + ")" : ""))));
	}
}
