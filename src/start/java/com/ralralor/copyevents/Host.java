package com.ralralor.copyevents;

import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.support.v4.app.Fragment;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * What the device gives the app under Robolectric: the calendar provider stand-in filled from a data file,
 * and a reader of the screen. Used by the start, the plug-in host example and the tests.
 */
public class Host {
    /** The sample data that stubs/ ships. */
    public static final String SAMPLE = "calendar-sample.json";

    /** Runs one Robolectric-hosted class (the start or the example) outside the test command. */
    public static void run(Class<?> hosted) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(hosted);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Registers the calendar provider stand-in and fills it from the given file, or from the sample when null. */
    public static void installCalendars(String dataFile) throws Exception {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        try (InputStream in = dataFile == null ? Host.class.getClassLoader().getResourceAsStream(SAMPLE)
                : new FileInputStream(dataFile)) {
            CalendarProvider.load(RuntimeEnvironment.getApplication(), in);
        }
    }

    /** The texts of the visible text views under a view, in order. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view instanceof android.widget.Button ? "  [" + ((TextView) view).getText() + "]\n"
                    : "  " + ((TextView) view).getText() + "\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The views of a type under a view, in order. */
    public static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The open dialog (title, text and buttons), if any. */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    /** The main screen as a person reads it: toolbar, drawer, the profile's settings, any dialog or toast. */
    public static String mainScreen(AppCompatActivity activity) {
        StringBuilder out = new StringBuilder("== Toolbar\n  ").append(activity.getSupportActionBar().getTitle()).append('\n');
        out.append("== Drawer\n");
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                out.append("  ").append(item.isChecked() ? "* " : "").append(item.getTitle()).append('\n');
                if (item.hasSubMenu()) {
                    for (int j = 0; j < item.getSubMenu().size(); j++) {
                        out.append("    ").append(item.getSubMenu().getItem(j).getTitle()).append('\n');
                    }
                }
            }
        }
        out.append("== Settings\n");
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_placeholder);
        Adapter list = ((ListView) settings.getView()).getAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            Preference preference = (Preference) list.getItem(i);
            out.append(preference instanceof PreferenceGroup ? "  -- " : "  ").append(preference.getTitle());
            if (preference.getSummary() != null && preference.getSummary().length() > 0) {
                out.append(": ").append(preference.getSummary());
            }
            out.append(preference.isEnabled() ? "" : " (disabled)").append('\n');
        }
        String dialog = dialog();
        if (!dialog.isEmpty()) {
            out.append("== Dialog\n").append(dialog);
        }
        View snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        if (snackbar != null) {
            out.append("== Snackbar\n").append(texts((View) snackbar.getParent()));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("== Toast\n  ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }
}
