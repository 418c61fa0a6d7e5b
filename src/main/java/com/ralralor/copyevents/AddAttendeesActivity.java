/*
 * Lets the user view, add, edit and delete the name-and-email attendees stored for one profile.
 * onCreate loads the list from the profile's SharedPreferences and wraps it in a c adapter bound
 * to the list view. The dialog callbacks, the delete action and the save all work on that same
 * attendees list object. Tapping a row opens showAttendeeDialog with that attendee, and the add
 * menu item opens it with null. Edits stay in memory until onBackPressed writes the whole list
 * back as JSON under "attendees".
 */
package com.ralralor.copyevents;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.manuelpeinado.multichoiceadapter.c;

import java.util.List;

import com.ralralor.copyevents.profiles.ProfileManager;
import util.EnableDisableLinearLayout;
import util.ViewUtils;

public class AddAttendeesActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Profile preference file, read in onCreate and written in onBackPressed, so the load and the
     * save use the same file.
     */
    private SharedPreferences preferences;
    /**
     * One list shared by the adapter, the dialog, the delete action and the save, so a change made
     * anywhere ends up in the saved JSON.
     */
    private List<Attendee> attendees;
    private c<Attendee> attendeeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.generic_list);

        // ProfileManager derives the preference file name from the "profile" extra, so each
        // profile keeps its own attendees.
        String profile = getIntent().getStringExtra("profile");
        preferences = getSharedPreferences(ProfileManager.getProfilePrefsName((CharSequence) profile), MODE_PRIVATE);
        attendees = Attendee.getAttendees(preferences);
        // After a rotation the unsaved working copy comes back from the saved state.
        if (savedInstanceState != null) {
            attendees = new Gson().fromJson(savedInstanceState.getString("attendees"), new TypeToken<List<Attendee>>(){}.getType());
        }

        // In this anonymous subclass the instance initializer hands the list over at construction,
        // and the overrides fill each row and build the delete context menu.
        attendeeAdapter = new c<Attendee>(savedInstanceState, this, R.layout.attendees_list_item, android.R.id.title) {

            {
                a(attendees);
            }

            @Override
            protected View a(int position, View convertView, ViewGroup parent) {
                // The base row is then filled in: the title view gets the attendee's name and
                // text1 gets the email, both from the item at this position.
                View view = super.a(position, convertView, parent);
                Attendee attendee = getItem(position);
                ((TextView) view.findViewById(android.R.id.title)).setText(attendee.name);
                ((TextView) view.findViewById(android.R.id.text1)).setText(attendee.email);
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
                        // getItem. Attendee has no equals override, so remove takes out that same
                        // object from the shared list.
                        for (long id : b()) {
                            Attendee removed = getItem((int) id);
                            attendees.remove(removed);
                        }
                        // After the removals, c() is called and the shortened list is passed to
                        // the adapter again so the rows match it.
                        c();
                        a(attendees);
                        return true;
                }
                return false;
            }
        };
        attendeeAdapter.a(this);
        attendeeAdapter.a((ListView) findViewById(android.R.id.list));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_attendees_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_attendee:
                showAttendeeDialog(null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The list is written only on this path, replacing the earlier JSON under "attendees" as a
        // whole. commit writes synchronously.
        preferences.edit().putString("attendees", new Gson().toJson(attendees)).commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter stores its own state in the outgoing bundle.
        attendeeAdapter.a(outState);
        outState.putString("attendees", new Gson().toJson(attendees));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is used directly as a list index, so the list order and the adapter
        // order must stay the same.
        showAttendeeDialog(attendees.get(position));
    }

    /**
     * Builds the add/edit dialog in code. A null attendee means add; otherwise the given object is
     * edited in place.
     */
    private void showAttendeeDialog(final Attendee attendee) {
        LinearLayout container = new EnableDisableLinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setMinimumWidth(ViewUtils.dpToPx(this, 240.0F));
        ViewUtils.setPaddingDp(container, 16.0F);

        TextView nameLabel = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        nameLabel.setLayoutParams(params);
        nameLabel.setText(R.string.name_label);
        nameLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        ViewUtils.setLeftMargin(nameLabel, 8.0F);
        ViewUtils.setMarginRight(nameLabel, 8.0F);
        ViewUtils.setMarginBottom(nameLabel, 8.0F);
        container.addView(nameLabel);

        final EditText nameField = new AppCompatEditText(this);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        nameField.setLayoutParams(params);
        // The keyboard is told to capitalise each word and that the field holds a person's name.
        nameField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS |
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        ViewUtils.setMarginTop(nameField, 8.0F);
        nameField.setSelectAllOnFocus(true);
        container.addView(nameField);

        TextView emailLabel = new TextView(this);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        emailLabel.setLayoutParams(params);
        emailLabel.setText(R.string.email_label);
        emailLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        ViewUtils.setMarginRight(emailLabel, 8.0F);
        ViewUtils.setMarginBottom(emailLabel, 8.0F);
        container.addView(emailLabel);

        final EditText emailField = new AppCompatEditText(this);
        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        emailField.setLayoutParams(params);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        ViewUtils.setMarginTop(emailField, 8.0F);
        emailField.setSelectAllOnFocus(true);
        container.addView(emailField);

        // When editing, both fields are pre-filled. When adding, they start empty, which keeps OK
        // disabled until both are filled.
        if (attendee != null) {
            nameField.setText(attendee.name);
            emailField.setText(attendee.email);
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(attendee == null ? R.string.add_attendee : R.string.edit_attendee)
                .setView(container)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Changes are applied only when ProUpgradeHelper.isProUnlocked returns
                        // true; otherwise OK just closes the dialog and nothing is stored.
                        if (ProUpgradeHelper.isProUnlocked(AddAttendeesActivity.this)) {
                            // A new attendee is appended and the list is handed to the adapter
                            // again. An existing one is changed in place, so only a data-changed
                            // notice is needed.
                            if (attendee == null) {
                                Attendee newAttendee = new Attendee();
                                newAttendee.name = nameField.getText().toString();
                                newAttendee.email = emailField.getText().toString();
                                attendees.add(newAttendee);
                                attendeeAdapter.a(attendees);
                            } else {
                                attendee.name = nameField.getText().toString();
                                attendee.email = emailField.getText().toString();
                                attendeeAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        ProUpgradeHelper.disableDialogContent(dialog);
        // A tap outside the dialog does not dismiss it.
        dialog.setCanceledOnTouchOutside(false);

        // AlertDialog creates its buttons only once it is shown, which is why this lookup comes
        // after show().
        final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                button.setEnabled(!TextUtils.isEmpty(nameField.getText().toString()) &&
                        !TextUtils.isEmpty(emailField.getText().toString()) &&
                        emailField.getText().toString().matches(
                                "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$"
                        ));
            }
        };
        // Called once by hand to set the starting enabled state; the argument is never read, so
        // null is fine. The listeners added next re-run the check on every edit of either field.
        watcher.afterTextChanged(null);
        nameField.addTextChangedListener(watcher);
        emailField.addTextChangedListener(watcher);
    }
}
