/*
 * Stands in for the system calendar provider (authority com.android.calendar): a ContentProvider over
 * an in-memory SQLite database with the tables and columns the app reads and writes. The start and the
 * tests register it (Robolectric.setupContentProvider) and fill it with load(Context, InputStream).
 *
 * URIs: content://com.android.calendar/<table>[/<id>], table one of calendars, events, reminders,
 * attendees, extendedproperties, colors; query parameters (caller_is_syncadapter, account_name,
 * account_type) are accepted and ignored. Queries of events read a view that adds the calendar's
 * columns (account_name, account_type, calendar_displayName, calendar_color, calendar_access_level,
 * visible, ownerAccount, calendar_timezone); writes go to the Events table, which has none of them.
 * Deleting an event deletes its reminders, attendees and extended properties; deleting a calendar its
 * events. An event needs dtstart and one of dtend / duration; an eventColor_index must name an event
 * colour (color_type 1) of the calendar's account, whose colour is then stored as eventColor.
 *
 * Data file (JSON, UTF-8), every key a column of its table:
 * {
 *   "calendars": [ { "_id": 1, "account_name": "a@example.com", "account_type": "com.google",
 *                    "calendar_displayName": "Personal", "calendar_access_level": 700,
 *                    "calendar_color": "#4285F4", "ownerAccount": "a@example.com" } ],
 *   "colors":    [ { "account_name": "a@example.com", "account_type": "com.google", "color_type": 1,
 *                    "color_index": "1", "color": "#D50000" } ],
 *   "events":    [ { "calendar_id": 1, "title": "Dentist", "dtstart": "+1d 09:00", "dtend": "+1d 10:00",
 *                    "reminders": [ { "minutes": 30, "method": 1 } ],
 *                    "attendees": [ { "attendeeName": "Bob", "attendeeEmail": "bob@example.com" } ],
 *                    "extendedproperties": [ { "name": "n", "value": "v" } ] } ]
 * }
 * Values: numbers and strings as given, true/false as 1/0, "#RRGGBB" or "#AARRGGBB" as a colour, and
 * times as "+Nd HH:mm" or "-Nd HH:mm": the date N days from today, at HH:mm (00:00 when left out) in the
 * event's eventTimezone. eventTimezone defaults to the device's zone, or UTC for allDay events.
 * Each calendar's account is added to the AccountManager.
 */
package com.android.providers.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.calendar";

    private static final Map<String, String> TABLES = new HashMap<>();

    static {
        TABLES.put("calendars", "Calendars");
        TABLES.put("events", "Events");
        TABLES.put("reminders", "Reminders");
        TABLES.put("attendees", "Attendees");
        TABLES.put("extendedproperties", "ExtendedProperties");
        TABLES.put("colors", "Colors");
    }

    private static final String[] SCHEMA = {
            "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                    + " name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_color_index TEXT,"
                    + " calendar_access_level INTEGER NOT NULL DEFAULT 700, visible INTEGER NOT NULL DEFAULT 1,"
                    + " sync_events INTEGER NOT NULL DEFAULT 1, calendar_timezone TEXT, ownerAccount TEXT,"
                    + " deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, title TEXT,"
                    + " description TEXT, eventLocation TEXT, eventColor INTEGER, eventColor_index TEXT,"
                    + " eventStatus INTEGER, selfAttendeeStatus INTEGER NOT NULL DEFAULT 0, dtstart INTEGER,"
                    + " dtend INTEGER, eventTimezone TEXT, eventEndTimezone TEXT, duration TEXT,"
                    + " allDay INTEGER NOT NULL DEFAULT 0, accessLevel INTEGER NOT NULL DEFAULT 0,"
                    + " availability INTEGER NOT NULL DEFAULT 0, availabilityStatus INTEGER,"
                    + " hasAlarm INTEGER NOT NULL DEFAULT 0, hasExtendedProperties INTEGER NOT NULL DEFAULT 0,"
                    + " rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, original_id INTEGER, original_sync_id TEXT,"
                    + " originalInstanceTime INTEGER, originalAllDay INTEGER, lastDate INTEGER,"
                    + " hasAttendeeData INTEGER NOT NULL DEFAULT 0, guestsCanModify INTEGER NOT NULL DEFAULT 0,"
                    + " guestsCanInviteOthers INTEGER NOT NULL DEFAULT 1, guestsCanSeeGuests INTEGER NOT NULL DEFAULT 1,"
                    + " organizer TEXT, isOrganizer INTEGER, uid2445 TEXT, _sync_id TEXT, dirty INTEGER,"
                    + " deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                    + " minutes INTEGER DEFAULT -1, method INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                    + " attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER NOT NULL DEFAULT 0,"
                    + " attendeeRelationship INTEGER NOT NULL DEFAULT 1, attendeeType INTEGER NOT NULL DEFAULT 1,"
                    + " attendeeIdentity TEXT, attendeeIdNamespace TEXT)",
            "CREATE TABLE ExtendedProperties (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                    + " name TEXT, value TEXT)",
            "CREATE TABLE Colors (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                    + " data TEXT, color_type INTEGER NOT NULL, color_index TEXT NOT NULL, color INTEGER NOT NULL)",
            "CREATE VIEW view_events AS SELECT Events.*, Calendars.account_name AS account_name,"
                    + " Calendars.account_type AS account_type, calendar_displayName, calendar_color,"
                    + " calendar_access_level, visible, ownerAccount, calendar_timezone"
                    + " FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id",
            "CREATE TRIGGER calendar_cleanup DELETE ON Calendars BEGIN"
                    + " DELETE FROM Events WHERE calendar_id = old._id; END",
            "CREATE TRIGGER events_cleanup DELETE ON Events BEGIN"
                    + " DELETE FROM Reminders WHERE event_id = old._id;"
                    + " DELETE FROM Attendees WHERE event_id = old._id;"
                    + " DELETE FROM ExtendedProperties WHERE event_id = old._id; END",
            "CREATE TRIGGER events_organizer AFTER INSERT ON Events WHEN new.isOrganizer IS NULL BEGIN"
                    + " UPDATE Events SET isOrganizer = IFNULL(organizer = (SELECT ownerAccount FROM Calendars"
                    + " WHERE _id = new.calendar_id), 0) WHERE _id = new._id; END",
            "CREATE TRIGGER reminders_insert AFTER INSERT ON Reminders BEGIN"
                    + " UPDATE Events SET hasAlarm = 1 WHERE _id = new.event_id; END",
            "CREATE TRIGGER attendees_insert AFTER INSERT ON Attendees BEGIN"
                    + " UPDATE Events SET hasAttendeeData = 1 WHERE _id = new.event_id; END",
            "CREATE TRIGGER extendedproperties_insert AFTER INSERT ON ExtendedProperties BEGIN"
                    + " UPDATE Events SET hasExtendedProperties = 1 WHERE _id = new.event_id; END",
    };

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null database name makes SQLiteOpenHelper keep the tables in memory, so the data lasts
        // only as long as this provider object, whereas the platform calendar provider keeps them
        // in a database file.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        return helper.getReadableDatabase().query(table.equals("Events") ? "view_events" : table,
                projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    /**
     * Any caller may insert into any table here, calendars included, because caller_is_syncadapter
     * and the account parameters are never read; the platform provider lets only sync adapters
     * insert calendars.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        values = new ContentValues(values);
        if (table.equals("Events")) {
            if (values.getAsLong("dtstart") == null) {
                throw new IllegalArgumentException("DTSTART cannot be empty.");
            }
            if (values.getAsLong("dtend") == null && TextUtils.isEmpty(values.getAsString("duration"))) {
                throw new IllegalArgumentException("DTEND and DURATION cannot both be null for an event.");
            }
            Long calendarId = values.getAsLong("calendar_id");
            if (calendarId != null) {
                putEventColor(db, values, calendarId);
            }
        }
        // No change notification follows this or any other write, so content observers on
        // com.android.calendar URIs are not told of changes, unlike with the platform provider.
        long id = db.insertOrThrow(table, null, values);
        return Uri.parse("content://" + AUTHORITY + "/" + uri.getPathSegments().get(0) + "/" + id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = where(uri, selection);
        values = new ContentValues(values);
        if (table.equals("Events") && values.containsKey("eventColor_index")) {
            Long calendarId = values.getAsLong("calendar_id");
            if (calendarId == null) {
                Cursor cursor = db.query("Events", new String[]{"calendar_id"}, where, selectionArgs, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        calendarId = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            if (calendarId != null) {
                putEventColor(db, values, calendarId);
            }
        }
        return db.update(table, values, where, selectionArgs);
    }

    /**
     * Rows are removed at once, and the triggers remove their dependents; for callers that are not
     * sync adapters, the platform provider only marks an event deleted and leaves the row in
     * place.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI, while the platform provider answers with a MIME type
        // for its tables.
        return null;
    }

    /** Checks an event's eventColor_index against the account's event colours and stores that colour. */
    private static void putEventColor(SQLiteDatabase db, ContentValues values, long calendarId) {
        String colorIndex = values.getAsString("eventColor_index");
        if (TextUtils.isEmpty(colorIndex)) {
            return;
        }
        Cursor cursor = db.rawQuery("SELECT color FROM Colors JOIN Calendars"
                + " ON Colors.account_name = Calendars.account_name AND Colors.account_type = Calendars.account_type"
                + " WHERE Calendars._id = ? AND color_type = 1 AND color_index = ?",
                new String[]{Long.toString(calendarId), colorIndex});
        try {
            if (!cursor.moveToFirst()) {
                throw new IllegalArgumentException("Color type: 1 and index " + colorIndex + " does not exist for account.");
            }
            values.put("eventColor", cursor.getInt(0));
        } finally {
            cursor.close();
        }
    }

    private static String table(Uri uri) {
        // Only the six names in TABLES resolve; other paths the platform provider serves, such as
        // instances, throw IllegalArgumentException here.
        String table = uri.getPathSegments().isEmpty() ? null : TABLES.get(uri.getPathSegments().get(0));
        if (table == null) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return table;
    }

    /** The selection, narrowed to the row of an id URI (.../events/5). */
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String byId = "_id=" + Long.parseLong(uri.getPathSegments().get(1));
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    private static final Pattern RELATIVE_TIME = Pattern.compile("([+-]\\d+)d(?: (\\d{1,2}):(\\d{2}))?");

    /** Fills the registered provider from a data file in the format described at the top of this file. */
    public static void load(Context context, InputStream in) {
        JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        ContentResolver resolver = context.getContentResolver();
        AccountManager accountManager = AccountManager.get(context);

        for (JsonElement element : array(data, "calendars")) {
            ContentValues values = values(element.getAsJsonObject(), null);
            resolver.insert(uri("calendars"), values);
            accountManager.addAccountExplicitly(
                    new Account(values.getAsString("account_name"), values.getAsString("account_type")), null, null);
        }
        for (JsonElement element : array(data, "colors")) {
            resolver.insert(uri("colors"), values(element.getAsJsonObject(), null));
        }
        for (JsonElement element : array(data, "events")) {
            JsonObject event = element.getAsJsonObject();
            boolean allDay = event.has("allDay") && event.get("allDay").getAsString().matches("true|1");
            if (!event.has("eventTimezone")) {
                event.addProperty("eventTimezone", allDay ? "UTC" : TimeZone.getDefault().getID());
            }
            TimeZone zone = TimeZone.getTimeZone(event.get("eventTimezone").getAsString());
            Uri eventUri = resolver.insert(uri("events"), values(event, zone));
            String eventId = eventUri.getLastPathSegment();
            for (String child : new String[]{"reminders", "attendees", "extendedproperties"}) {
                for (JsonElement childElement : array(event, child)) {
                    ContentValues values = values(childElement.getAsJsonObject(), zone);
                    values.put("event_id", eventId);
                    resolver.insert(uri(child), values);
                }
            }
        }
    }

    private static Uri uri(String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    private static JsonArray array(JsonObject object, String key) {
        return object.has(key) ? object.getAsJsonArray(key) : new JsonArray();
    }

    /** The object's plain values as columns (arrays are left out); times are read in the given zone. */
    private static ContentValues values(JsonObject object, TimeZone zone) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (value.isJsonNull()) {
                values.putNull(key);
            } else if (value.isJsonPrimitive()) {
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                String text = primitive.getAsString();
                Matcher time = RELATIVE_TIME.matcher(text);
                if (primitive.isBoolean()) {
                    values.put(key, primitive.getAsBoolean() ? 1 : 0);
                } else if (primitive.isNumber()) {
                    values.put(key, primitive.getAsLong());
                } else if (text.startsWith("#")) {
                    values.put(key, Color.parseColor(text));
                } else if (time.matches()) {
                    values.put(key, time(time, zone));
                } else {
                    values.put(key, text);
                }
            }
        }
        return values;
    }

    private static long time(Matcher time, TimeZone zone) {
        Calendar today = Calendar.getInstance();
        today.add(Calendar.DATE, Integer.parseInt(time.group(1)));
        Calendar result = Calendar.getInstance(zone != null ? zone : TimeZone.getDefault());
        result.clear();
        result.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH),
                time.group(2) != null ? Integer.parseInt(time.group(2)) : 0,
                time.group(3) != null ? Integer.parseInt(time.group(3)) : 0);
        return result.getTimeInMillis();
    }
}
