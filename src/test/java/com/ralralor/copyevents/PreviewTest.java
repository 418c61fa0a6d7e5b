/*
 * Drives the preview screen of the copy flow in Robolectric. Each test taps the main screen's
 * preview button, which shows a copy confirmation dialog, then opens PreviewActivity from the
 * dialog's neutral button and works its list, menu, search and row menu. The tests check the
 * dialog text, the ticks, the static exclusion set on MainActivity and the rows the provider holds
 * for the target calendar. Fetching and copying finish off the main thread, so waitFor alternates
 * sleeps with main looper idling. Setup stores calendar "1" as source and "2" as target, and
 * teardown resets the statics that preview writes.
 */
package com.ralralor.copyevents;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import util.KeyboardUtils;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The preview screen opened from the copy confirmation: selection, menu actions, search, row menu. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    /**
     * The main screen launched anew for each test; fetch, openPreview and titlesIn all work
     * through it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Calendar data has to exist before launch so the main screen and the later fetch can read
        // it.
        Host.installCalendars(null);
        main = AppStart.launch();
        // Clearing what launch started makes openPreview's getNextStartedActivity return the
        // preview intent. The edit that follows sets source "1" and target "2" with commit, which
        // writes synchronously so the fetch sees it; "2" is the calendar that titlesIn later
        // reads.
        shadowOf(main).clearNextStartedActivities();
        ((SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_placeholder))
                .findPreference("source_calendar").getSharedPreferences().edit()
                .putString("source_calendar", "1").putString("target_calendar", "2").commit();
    }

    /** The main screen's statics outlive the test: leave them as a fresh start has them. */
    @After
    public void tearDown() {
        // Both values are static and outlive the activity, so a flag or excluded ids left here
        // would change the next test's counts, such as "3 of 3".
        MainActivity.openPreviewOnResume = false;
        MainActivity.excludedEventIds.clear();
    }

    /** Preview lists the three fetched events; one unticked; back shows 2 of 3; confirm copies two. */
    @Test
    public void untickedEventIsNotCopied() throws Exception {
        // "3 of 3" shows that no event is excluded yet.
        AlertDialog confirmation = fetch();
        assertEquals("Copy 3 of 3 events to Work?", message(confirmation));
        PreviewActivity preview = openPreview(confirmation);
        ListView list = list(preview);
        assertEquals(Arrays.asList("Dentist", "Mum's birthday", "Yoga class"), titles(list));
        // Row 2 is the Personal calendar's event; it starts ticked because the exclusion set is
        // empty.
        View yoga = list.getChildAt(2);
        assertTrue(((CheckBox) yoga.findViewById(android.R.id.checkbox)).isChecked());
        assertEquals("Personal", ((TextView) yoga.findViewById(R.id.calendar_name)).getText().toString());
        // Tapping the row, not the checkbox itself, toggles the tick.
        yoga.performClick();
        assertTrue(!((CheckBox) yoga.findViewById(android.R.id.checkbox)).isChecked());

        // Main is neither paused nor resumed on its own here, so the test resumes it by hand and
        // idles; the dialog then shows again, now counting 2 of 3.
        preview.onBackPressed();
        assertTrue(preview.isFinishing());
        getInstrumentation().callActivityOnResume(main);
        ShadowLooper.idleMainLooper();
        confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Copy 2 of 3 events to Work?", message(confirmation));
        // Copying runs off the main thread, so the test waits until a different AlertDialog is
        // showing, which means the copy has finished.
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Dialog confirmed = confirmation;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest != confirmed && latest instanceof AlertDialog && latest.isShowing();
            }
        });
        // The query sorts by title: the two events already in calendar "2" plus the two that were
        // copied, with the unticked event missing.
        assertEquals(Arrays.asList("Dentist", "Mum's birthday", "Project review", "Team meeting"), titlesIn("2"));
    }

    /** Select none unticks all, invert ticks them again or keeps only the unticked one; select all clears. */
    @Test
    public void selectNoneInvertAll() throws Exception {
        PreviewActivity preview = openPreview(fetch());
        // Select none unticks all three rows.
        menu(preview, R.id.select_none);
        assertEquals(Arrays.asList(false, false, false), checks(preview));
        menu(preview, R.id.invert_selection);
        assertEquals(Arrays.asList(true, true, true), checks(preview));
        // After inverting, all rows are ticked; tapping row 0 gives (false, true, true), and
        // inverting again gives (true, false, false).
        list(preview).getChildAt(0).performClick();
        menu(preview, R.id.invert_selection);
        assertEquals(Arrays.asList(true, false, false), checks(preview));
        // The exclusion set holds one id per unticked event, here two.
        assertEquals(2, MainActivity.excludedEventIds.size());
        menu(preview, R.id.select_all);
        assertEquals(Arrays.asList(true, true, true), checks(preview));
    }

    /** Search: submit toasts the count, narrows the list, highlights the match; select none then acts on the matches only. */
    @Test
    public void searchNarrowsAndHighlights() throws Exception {
        PreviewActivity preview = openPreview(fetch());
        MenuItem search = shadowOf(preview).getOptionsMenu().findItem(R.id.search);
        // Expanding attaches the SearchView; setQuery with submit set to true fires the submit
        // handler.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("YOGA", true);
        // Idling lets the posted filter and toast run before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals("1 result found", ShadowToast.getTextOfLatestToast());
        ListView list = list(preview);
        // "YOGA" matches "Yoga class", so matching ignores case.
        assertEquals(Arrays.asList("Yoga class"), titles(list));
        Spanned title = (Spanned) ((TextView) list.getChildAt(0).findViewById(android.R.id.title)).getText();
        BackgroundColorSpan[] spans = title.getSpans(0, title.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, title.getSpanStart(spans[0]));
        // The highlight spans 0 to 4, the query's length, starting at the match.
        assertEquals(4, title.getSpanEnd(spans[0]));

        // With the list filtered, select none reaches only the one visible row, so the set grows
        // to 1 and not 3.
        menu(preview, R.id.select_none);
        assertEquals(1, MainActivity.excludedEventIds.size());
        search.collapseActionView();
        ShadowLooper.idleMainLooper();
        // Collapsing restores all three rows, and only the searched event (row 2) stays unticked.
        assertEquals(Arrays.asList(true, true, false), checks(preview));

        list(preview).getChildAt(2).findViewById(R.id.options).performClick();
        ShadowLooper.idleMainLooper();
        View content = shadowOf(preview.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content is either the ListView or a view that contains one, so both cases
        // are handled.
        ListView popup = content instanceof ListView ? (ListView) content : KeyboardUtils.findChildOfType((ViewGroup) content, ListView.class);
        assertEquals(1, popup.getAdapter().getCount());
        // The row menu's single entry opens the event; the only excluded id is that row's event,
        // which ties the expected URI to row 2.
        popup.performItemClick(popup.getChildAt(0), 0, 0);
        Intent view = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.android.calendar/events/" + MainActivity.excludedEventIds.iterator().next(), view.getDataString());
    }

    /** The refresh queue (MainActivity's pendingActions) also runs a task pushed while another one runs. */
    @Test
    public void refreshQueuedDuringARefreshRuns() throws Exception {
        // first signals that task one has started, release holds it running, and second signals
        // that task two ran.
        final CountDownLatch first = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch second = new CountDownLatch(1);
        BackgroundTaskQueue queue = new BackgroundTaskQueue();
        queue.pushAndNotify(new Runnable() {
            @Override
            public void run() {
                first.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignore) {
                }
            }
        });
        // Waiting here makes the second push happen while the first task is still running.
        assertTrue("first task runs", first.await(5, TimeUnit.SECONDS));
        queue.pushAndNotify(new Runnable() {
            @Override
            public void run() {
                second.countDown();
            }
        });
        // Releasing the first task lets the queue move on; the second must then run within 5 s.
        release.countDown();
        assertTrue("second task runs", second.await(5, TimeUnit.SECONDS));
    }

    /** A schedule's end on the same day as a start with no all-day flag is shown as its date. */
    @Test
    public void timeOnlyEndWithoutAllDayFlag() {
        DateTextFormatter formatter = new DateTextFormatter(main);
        Calendar end = Calendar.getInstance();
        // For one Calendar, passing true with a null last argument must give the same text as
        // formatDateText.
        assertEquals(formatter.formatDateText(end, null), formatter.formatDateOrTimeText(end, true, null));
    }

    private static void menu(PreviewActivity preview, int id) {
        shadowOf(preview).clickMenuItem(id);
        // Idling runs the work the menu action posts, such as list refreshes, before the caller
        // checks anything.
        ShadowLooper.idleMainLooper();
    }

    private static ListView list(PreviewActivity preview) {
        ListView list = (ListView) preview.findViewById(android.R.id.list);
        // Robolectric does no layout, so populateItems builds the rows as children; each call
        // rebuilds them from the current adapter, which getChildAt depends on.
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Returns the tick of each row, in row order.
     */
    private static List<Boolean> checks(PreviewActivity preview) {
        ListView list = list(preview);
        List<Boolean> checks = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            checks.add(((CheckBox) list.getChildAt(i).findViewById(android.R.id.checkbox)).isChecked());
        }
        return checks;
    }

    private AlertDialog fetch() {
        List<View> fab = new ArrayList<>();
        // The preview button is found by its content description. The cast through a raw List is
        // needed because findViewsWithText takes an ArrayList<View>.
        main.findViewById(R.id.root).findViewsWithText((ArrayList<View>) (List) fab, main.getString(R.string.preview),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // If no view matched, get(0) throws and the test fails here.
        fab.get(0).performClick();
        // The fetch finishes off the main thread; the dialog counts as ready only once an
        // AlertDialog is showing.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private PreviewActivity openPreview(AlertDialog confirmation) {
        // The neutral button starts PreviewActivity, and idling lets that start be recorded.
        confirmation.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not pause the activity left behind, so the test pauses main to match
        // the resume it does later.
        getInstrumentation().callActivityOnPause(main);
        // Building from the started intent keeps its extras; setup runs create, start and resume.
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return preview.get();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
        }
        return titles;
    }

    private List<String> titlesIn(String calendarId) {
        List<String> titles = new ArrayList<>();
        Cursor cursor = main.getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[]{"title"},
                "calendar_id=?", new String[]{calendarId}, "title");
        while (cursor.moveToNext()) {
            titles.add(cursor.getString(0));
        }
        cursor.close();
        return titles;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Idles the main looper until the condition holds, at most 10 s (work runs on threads). */
    private static void waitFor(Callable<Boolean> condition) {
        try {
            // At most 200 rounds of a 50 ms sleep plus 50 ms of idling, about 10 s in total. The
            // sleep lets worker threads progress, and the idle runs the callbacks they post.
            for (int i = 0; i < 200 && !condition.call(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            }
            // One last check, so a condition still false fails with "timed out".
            assertTrue("timed out", condition.call());
        } catch (Exception e) {
            // Checked exceptions from call or sleep are wrapped. The timeout failure is an Error,
            // not an Exception, so it passes through unwrapped.
            throw new AssertionError(e);
        }
    }
}
