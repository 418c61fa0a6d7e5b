/*
 * Tests the copy, mirror and move runs of CalendarSync against the sample calendars, once through
 * the main screen and otherwise by calling fetchEvents and sync directly. Direct runs use a
 * private preferences file as the profile's settings and a test-local Progress object as progress
 * and dialog. Each result is compared through the SyncCounts string. start loads the data, grants
 * permissions and names source and target, and must come before any run. sync counts what
 * fetchEvents returns, starts the run, then polls until Progress receives counts.
 */
package com.ralralor.copyevents;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.ralralor.copyevents.b.CalendarSync;
import com.ralralor.copyevents.b.ProgressDialog;
import com.ralralor.copyevents.b.SyncCounts;
import com.ralralor.copyevents.b.SyncProgress;
import com.ralralor.copyevents.profiles.ProfileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Copy, mirror and move (CalendarSync) from the main screen, and the rules of a run. */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * A separate preferences file rather than a ProfileManager profile, passed to CalendarSync
     * wherever a profile's settings are expected.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("sync_test", 0);

    /** The job: start button, "4 of 4" confirmation, progress, result; the target then holds the copies. */
    @Test
    public void copyFromMainScreen() throws Exception {
        Host.installCalendars(null);
        MainActivity main = AppStart.launch();
        // Empties the static set of excluded event ids so all four events count, giving the 4 of 4
        // in the confirmation.
        MainActivity.excludedEventIds.clear();
        // Copies calendars 1 and 3 to calendar 2, which the confirmation names Work.
        new ProfileManager(main).getSelectedProfilePrefs().edit()
                .putString("source_calendar", "1,3").putString("target_calendar", "2").commit();
        // Starts the job by calling onStart with a null argument. Fetching and syncing then run
        // off the UI thread, so each step is awaited with waitFor.
        main.onStart(null);
        waitFor("Copy 4 of 4 events to Work?");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Copy", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(main.getString(R.string.resultTitle));
        // The progress dialog is the second-last one shown, just before the result. It must be
        // closed, and its details must begin with 4 of 4 events.
        android.app.Dialog progress = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertFalse(progress.isShowing());
        assertTrue(((TextView) progress.findViewById(R.id.details)).getText().toString().startsWith("4 of 4 events"));
        assertTrue(Host.dialog(), Host.dialog().contains("4 events copied."));
        // Calendar 2 already holds Project review and Team meeting, so with the four copies it
        // lists six sorted titles.
        assertEquals("[Dentist, Mum's birthday, Project review, Public holiday, Team meeting, Yoga class]", titles(2));
    }

    /** fetchEvents: each source calendar's events; recurring and out-of-range ones dropped (the other filters: FiltersTest). */
    @Test
    public void fetchEventsFilters() throws Exception {
        // With calendars 1 and 2 as source, the map is keyed by source calendar id and holds five
        // events in all. Excluding recurring events leaves two per calendar, and turning
        // future_events off leaves none.
        CalendarHelper helper = start("1,2", "3");
        Map<String, ArrayList<ContentValues>> events = CalendarSync.fetchEvents(context, helper, "Default", prefs);
        assertEquals("[1, 2]", events.keySet().toString());
        assertEquals(5, CalendarSync.countEvents(events));
        prefs.edit().putBoolean("exclude_recurring_events", true).commit();
        events = CalendarSync.fetchEvents(context, helper, "Default", prefs);
        assertEquals("[Dentist, Mum's birthday]", titles(events.get("1")));
        assertEquals("[Project review, Team meeting]", titles(events.get("2")));
        prefs.edit().putBoolean("future_events", false).commit();
        assertEquals(0, CalendarSync.countEvents(CalendarSync.fetchEvents(context, helper, "Default", prefs)));
    }

    /** A copy already in the target is found (__targetEventId) and ignored; overwrite_target_events updates it. */
    @Test
    public void duplicatesIgnoredOrOverwritten() throws Exception {
        // Copies from 2 to 1, and the first run writes both events. fetchEvents then gives each
        // event the id of its copy in __targetEventId, and that copy's title must match.
        CalendarHelper helper = start("2", "1");
        assertEquals("Counts{read=2, written=2, ignored=0, errors=0, deleted=0}", sync(helper, null));
        for (ContentValues event : CalendarSync.fetchEvents(context, helper, "Default", prefs).get("2")) {
            assertEquals(event.getAsString("title"), column(event.getAsLong("__targetEventId"), "title"));
        }
        // A second run finds both copies and ignores them. After the source Team meeting gets a
        // new description, overwrite writes both again and the copy carries Room 5.
        assertEquals("Counts{read=2, written=0, ignored=2, errors=0, deleted=0}", sync(helper, null));
        long meeting = id("Team meeting", 2);
        setDescription(meeting, "Room 5");
        prefs.edit().putBoolean("overwrite_target_events", true).commit();
        assertEquals("Counts{read=2, written=2, ignored=0, errors=0, deleted=0}", sync(helper, null));
        assertEquals("[Dentist, Mum's birthday, Project review, Team meeting, Yoga class]", titles(1));
        assertEquals("Room 5", column(id("Team meeting", 1), "description"));
    }

    /** A refused write is tried again after the ErrorFixers mend it (colour index, all-day end); else it fails. */
    @Test
    public void failedWriteRetriedAfterFix() throws Exception {
        // Adds two events to calendar 1, one of them all-day. Both start one day ahead and end an
        // hour after that, and a second update then clears dtend, so the source rows have no end.
        CalendarHelper helper = start("1,3", "2");
        for (String title : new String[]{"No end", "All day, no end"}) {
            ContentValues event = new ContentValues();
            event.put("calendar_id", 1);
            event.put("title", title);
            event.put("allDay", title.startsWith("All") ? 1 : 0);
            event.put("dtstart", System.currentTimeMillis() + 86400000L);
            event.put("dtend", System.currentTimeMillis() + 90000000L);
            long id = ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, event));
            event.clear();
            event.putNull("dtend");
            resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), event, null, null);
        }
        // Six events are read, the sample's four plus the two added, and five are written with one
        // error. Yoga class is written with no colour index, the all-day event gets duration P1D,
        // and No end never reaches the target, so id returns -1.
        assertEquals("Counts{read=6, written=5, ignored=0, errors=1, deleted=0}", sync(helper, null));
        assertNull(column(id("Yoga class", 2), "eventColor_index"));
        assertEquals("P1D", column(id("All day, no end", 2), "duration"));
        assertEquals(-1, id("No end", 2));
    }

    /** Mirror: copies whose source is gone are deleted; mirror_new leaves existing copies as they are. */
    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void mirrorDeletesCopiesOfGoneEvents() throws Exception {
        // After the first mirror run, Project review is deleted in the source and Team meeting is
        // changed. The next run reads one event, writes it, and deletes the copy whose source is
        // gone.
        CalendarHelper helper = start("2", "1");
        prefs.edit().putString("mode", "mirror").commit();
        assertEquals("Counts{read=2, written=2, ignored=0, errors=0, deleted=0}", sync(helper, null));
        resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id("Project review", 2)), null, null);
        setDescription(id("Team meeting", 2), "Room 5");
        assertEquals("Counts{read=1, written=1, ignored=0, errors=0, deleted=1}", sync(helper, null));
        assertEquals("[Dentist, Mum's birthday, Team meeting, Yoga class]", titles(1));
        assertEquals("Room 5", column(id("Team meeting", 1), "description"));

        // With mirror_new on, the changed Team meeting is ignored, so its copy keeps Room 5
        // instead of Room 6.
        prefs.edit().putBoolean("mirror_new", true).commit();
        setDescription(id("Team meeting", 2), "Room 6");
        assertEquals("Counts{read=1, written=0, ignored=1, errors=0, deleted=0}", sync(helper, null));
        assertEquals("Room 5", column(id("Team meeting", 1), "description"));
    }

    /** Move: written source events are deleted from the source; an excluded event is skipped and stays. */
    @Test
    @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")
    public void moveDeletesWrittenSourceEvents() throws Exception {
        // Move mode with Project review's id excluded. Only Team meeting is read and written, the
        // source keeps just the excluded event, and the target gains Team meeting.
        CalendarHelper helper = start("2", "1");
        prefs.edit().putString("mode", "move").commit();
        String review = String.valueOf(id("Project review", 2));
        assertEquals("Counts{read=1, written=1, ignored=0, errors=0, deleted=0}", sync(helper, Collections.singleton(review)));
        assertEquals("[Project review]", titles(2));
        assertEquals("[Dentist, Mum's birthday, Team meeting, Yoga class]", titles(1));
    }

    /** Cancelling the progress dialog stops the run: nothing written, the dialog hidden, the counts still shown. */
    @Test
    public void cancelStopsTheRun() throws Exception {
        start("1,3", "2");
        // The run must hand over its cancel listener through setOnCancelListener before
        // getOwnerAccount is called, or the call below throws on a null listener.
        final Progress progress = new Progress();
        // The user cancels as the run starts (the helper's first call in the background).
        CalendarHelper helper = new CalendarHelper(context) {
            @Override
            public String getOwnerAccount(String key) {
                progress.cancel.onCancel(null);
                return super.getOwnerAccount(key);
            }
        };
        // All counts stay zero, and calendar 2 keeps only its own two events.
        assertEquals("Counts{read=0, written=0, ignored=0, errors=0, deleted=0}", sync(helper, null, progress));
        assertEquals("[Project review, Team meeting]", titles(2));
    }

    /** The provider stand-in with the sample, the permissions, and a profile from source to target. */
    private CalendarHelper start(String source, String target) throws Exception {
        // Source and target are calendar ids given as comma-separated strings in the test's
        // preferences file.
        Host.installCalendars(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CALENDAR",
                "android.permission.WRITE_CALENDAR", "android.permission.GET_ACCOUNTS");
        prefs.edit().putString("source_calendar", source).putString("target_calendar", target).commit();
        return new CalendarHelper(context);
    }

    /**
     * Runs with a fresh Progress. A null exclusion set becomes an empty one.
     */
    private String sync(CalendarHelper helper, Set<String> excluded) throws Exception {
        return sync(helper, excluded, new Progress());
    }

    /** Runs CalendarSync.sync as MainActivity does and waits for its counts; the dialog showed "total of total". */
    private String sync(CalendarHelper helper, Set<String> excluded, Progress progress) throws Exception {
        // total is counted before the run from the same fetchEvents call the run relies on, and
        // getProgress returns it.
        progress.total = CalendarSync.countEvents(CalendarSync.fetchEvents(context, helper, "Default", prefs));
        CalendarSync.sync(context, helper, "Default", prefs, excluded == null ? new HashSet<String>() : excluded, progress);
        // Waits up to 1000 rounds of a 20 ms sleep and a looper idle for setCounts. counts is
        // volatile so a value set on another thread is seen by this loop.
        for (int i = 0; i < 1000 && progress.counts == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The dialog must have been hidden. When a max was set, progress and max must both equal
        // total, as in 4 of 4.
        assertTrue(progress.hidden);
        if (progress.max > 0) {
            assertEquals(progress.total + " of " + progress.total, progress.progress + " of " + progress.max);
        }
        return progress.counts.toString();
    }

    /** Waits for the open dialog to show the text (the app fetches and syncs off the UI thread). */
    private static void waitFor(String text) throws InterruptedException {
        // Polls the open dialog's text up to 1000 times, 20 ms apart, idling the looper between
        // reads. The assertion message carries the last text seen.
        for (int i = 0; i < 1000 && !Host.dialog().contains(text); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(text + " in\n" + Host.dialog(), Host.dialog().contains(text));
    }

    private static String titles(List<ContentValues> events) {
        List<String> titles = new ArrayList<>();
        for (ContentValues event : events) {
            titles.add(event.getAsString("title"));
        }
        // Sorting makes the result independent of row order.
        Collections.sort(titles);
        return titles.toString();
    }

    private String titles(long calendarId) {
        List<ContentValues> events = new ArrayList<>();
        // Reads all columns of the calendar's events and turns each row into ContentValues through
        // CalendarHelper.cursorToValues.
        Cursor cursor = resolver.query(CalendarContract.Events.CONTENT_URI, null, "calendar_id=?", new String[]{"" + calendarId}, null);
        while (cursor.moveToNext()) {
            events.add(CalendarHelper.cursorToValues(cursor));
        }
        cursor.close();
        return titles(events);
    }

    /** The id of the calendar's event with the title, or -1. */
    private long id(String title, long calendarId) {
        Cursor cursor = resolver.query(CalendarContract.Events.CONTENT_URI, new String[]{"_id"}, "title=? AND calendar_id=?",
                new String[]{title, "" + calendarId}, null);
        long id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        return id;
    }

    private String column(long eventId, String column) {
        Cursor cursor = resolver.query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), new String[]{column}, null, null, null);
        // Returns (none) when the event does not exist. A null column value comes back as null,
        // which the colour index check relies on.
        String value = cursor.moveToFirst() ? cursor.getString(0) : "(none)";
        cursor.close();
        return value;
    }

    private void setDescription(long eventId, String description) {
        ContentValues values = new ContentValues();
        values.put("description", description);
        resolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), values, null, null);
    }

    /** The test's own progress display: what the dialog was told, and the counts of the end. */
    private static class Progress implements SyncProgress, ProgressDialog {
        int total;
        int max;
        int progress;
        boolean hidden;
        DialogInterface.OnCancelListener cancel;
        volatile SyncCounts counts;

        @Override
        public ProgressDialog getDialog() {
            return this;
        }

        @Override
        public int getProgress() {
            // Returns the total counted before the run, not the last value given to setProgress.
            return total;
        }

        @Override
        public void setCounts(SyncCounts counts) {
            this.counts = counts;
        }

        @Override
        public void setProgress(int progress) {
            this.progress = progress;
        }

        @Override
        public void setMax(int max) {
            this.max = max;
        }

        @Override
        public void hide() {
            hidden = true;
        }

        @Override
        public void setOnCancelListener(DialogInterface.OnCancelListener l) {
            // Kept so cancelStopsTheRun can invoke the run's own cancel handling.
            cancel = l;
        }

        @Override
        public void setTitle(CharSequence title) {
        }
    }
}
