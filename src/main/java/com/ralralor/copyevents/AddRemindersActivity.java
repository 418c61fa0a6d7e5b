/*
 * Lets the user view, add, edit and delete the reminders stored for one profile, each made of a
 * minute value and a method value. The choices come from paired resource arrays, with values and
 * labels at matching indexes; rows and spinners convert between them with indexOf and get.
 * onCreate loads the list from the profile's preferences into a c adapter. The dialog and the
 * delete action change that same list, and onBackPressed saves it as JSON under "reminders".
 */
package com.ralralor.copyevents;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.CalendarContract.Reminders;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.manuelpeinado.multichoiceadapter.c;

import java.util.List;

import com.ralralor.copyevents.profiles.ProfileManager;
import util.ArrayUtil;
import util.EnableDisableLinearLayout;
import util.ViewUtils;

public class AddRemindersActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = AddRemindersActivity.class.getSimpleName();

    private SharedPreferences preferences;
    private List<Reminder> reminders;
    private c<Reminder> reminderAdapter;
    /**
     * Paired with minuteLabels: the label at index i names the value at index i. methodValues and
     * methodLabels are paired the same way.
     */
    private List<Integer> minuteValues;
    private String[] minuteLabels;
    private List<Integer> methodValues;
    private String[] methodLabels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.generic_list);

        String profile = getIntent().getStringExtra("profile");
        preferences = getSharedPreferences(ProfileManager.getProfilePrefsName((CharSequence) profile), MODE_PRIVATE);
        reminders = Reminder.getReminders(preferences);
        // After a rotation the unsaved working copy comes back from the saved state.
        if (savedInstanceState != null) {
            reminders = new Gson().fromJson(savedInstanceState.getString("reminders"), new TypeToken<List<Reminder>>(){}.getType());
        }
        // ArrayUtil.asList turns the int arrays into lists so that indexOf can find the position
        // of a stored value.
        minuteValues = ArrayUtil.asList(getResources().getIntArray(R.array.reminder_minutes_values));
        minuteLabels = getResources().getStringArray(R.array.reminder_minutes_labels);
        methodValues = ArrayUtil.asList(getResources().getIntArray(R.array.reminder_methods_values));
        methodLabels = getResources().getStringArray(R.array.reminder_methods_labels);

        reminderAdapter = new c<Reminder>(savedInstanceState, this, R.layout.reminders_list_item, android.R.id.title) {

            {
                // The shared reminders list is passed to the adapter as soon as it is constructed.
                a(reminders);
            }

            @Override
            protected View a(int position, View convertView, ViewGroup parent) {
                View view = super.a(position, convertView, parent);
                Reminder reminder = getItem(position);

                TextView titleTextView = (TextView) view.findViewById(android.R.id.title);
                try {
                    // If a stored minute value is missing from the resource array, indexOf returns
                    // -1 and indexing the labels with -1 throws. The catch logs the error and
                    // shows "?" instead of breaking the row.
                    titleTextView.setText(minuteLabels[minuteValues.indexOf(reminder.minutes)]);
                } catch (Exception ex) {
                    Log.w(TAG, ex);
                    titleTextView.setText("?");
                }

                TextView textTextView = (TextView) view.findViewById(android.R.id.text1);
                try {
                    // The method label uses the same lookup, with the same "?" fallback for a
                    // value that is not in the array.
                    textTextView.setText(methodLabels[methodValues.indexOf(reminder.method)]);
                } catch (Exception ex) {
                    Log.w(TAG, ex);
                    textTextView.setText("?");
                }

                return view;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.generic_delete_context_menu, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete:
                        // Each long from b() is narrowed to int and used as a position for
                        // getItem. That reminder is then removed from the shared list by object.
                        for (long id : b()) {
                            Reminder removed = getItem((int) id);
                            reminders.remove(removed);
                        }
                        // After the removals, c() is called and the shortened list is handed to
                        // the adapter again.
                        c();
                        a(reminders);
                        return true;
                }
                return false;
            }
        };
        reminderAdapter.a(this);
        reminderAdapter.a((ListView) findViewById(android.R.id.list));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_reminders_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_reminder:
                showReminderDialog(null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Saving happens only here; the whole list replaces the earlier JSON under "reminders",
        // and commit writes synchronously.
        preferences.edit().putString("reminders", new Gson().toJson(reminders)).commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        reminderAdapter.a(outState);
        outState.putString("reminders", new Gson().toJson(reminders));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position doubles as the list index.
        showReminderDialog(reminders.get(position));
    }

    /**
     * Builds a dialog with a minute spinner and a method spinner. A null reminder means add;
     * otherwise the given object is edited in place.
     */
    private void showReminderDialog(final Reminder reminder) {
        LinearLayout container = new EnableDisableLinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setMinimumWidth(ViewUtils.dpToPx(this, 240.0F));
        ViewUtils.setPaddingDp(container, 16.0F);

        final Spinner minuteSpinner = new AppCompatSpinner(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        minuteSpinner.setLayoutParams(params);
        // Spinner positions equal label indexes, so a selected position also indexes the paired
        // values list.
        minuteSpinner.setAdapter(new ArraySpinnerAdapter(this, minuteLabels));
        ViewUtils.setMarginTop(minuteSpinner, 8.0F);
        container.addView(minuteSpinner);

        final Spinner methodSpinner = new AppCompatSpinner(this);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        methodSpinner.setLayoutParams(params);
        methodSpinner.setAdapter(new ArraySpinnerAdapter(this, methodLabels));
        ViewUtils.setMarginTop(methodSpinner, 8.0F);
        container.addView(methodSpinner);

        // A new reminder starts at 10 minutes with the CalendarContract alert method; an edit
        // preselects the stored values. Any exception is logged and the dialog is still shown.
        try {
            if (reminder == null) {
                minuteSpinner.setSelection(minuteValues.indexOf(10));
                methodSpinner.setSelection(methodValues.indexOf(Reminders.METHOD_ALERT));
            } else {
                minuteSpinner.setSelection(minuteValues.indexOf(reminder.minutes));
                methodSpinner.setSelection(methodValues.indexOf(reminder.method));
            }
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(reminder == null ? R.string.add_reminder : R.string.edit_reminder)
                .setView(container)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Changes are applied only when isProUnlocked returns true; otherwise OK
                        // just closes the dialog.
                        if (ProUpgradeHelper.isProUnlocked(AddRemindersActivity.this)) {
                            if (reminder == null) {
                                Reminder newReminder = new Reminder();
                                // Example: with the minute spinner at position 2, the stored
                                // minutes become minuteValues.get(2), the value paired with
                                // minuteLabels[2].
                                newReminder.minutes = minuteValues.get(minuteSpinner.getSelectedItemPosition());
                                newReminder.method = methodValues.get(methodSpinner.getSelectedItemPosition());
                                reminders.add(newReminder);
                                // A new reminder is appended and the list is handed over again. An
                                // edited one is changed in place and only needs a data-changed
                                // notice.
                                reminderAdapter.a(reminders);
                            } else {
                                reminder.minutes = minuteValues.get(minuteSpinner.getSelectedItemPosition());
                                reminder.method = methodValues.get(methodSpinner.getSelectedItemPosition());
                                reminderAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        ProUpgradeHelper.disableDialogContent(dialog);
        // A tap outside the dialog does not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
    }
}
