/*
 * Shows one profile's search-and-replace rules as a list and lets the user add, edit and delete
 * them. The "profile" intent extra selects the SharedPreferences file that supplies the rules and
 * later stores them. The in-memory replacements list is the one piece of state shared by the list
 * adapter, the delete action and the edit dialog. Tapping a row or the add menu item opens
 * showReplacementDialog, which either changes the tapped Replacement or appends a new one, then
 * refreshes the adapter. Changes stay in memory until back is pressed, when the whole list is
 * serialized to JSON and written to preferences.
 */
package com.ralralor.copyevents;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.manuelpeinado.multichoiceadapter.c;

import java.util.ArrayList;
import java.util.List;

import com.ralralor.copyevents.profiles.ProfileManager;
import util.EnableDisableLinearLayout;
import util.ViewUtils;

/**
 * Registered with the adapter as its item-click listener in onCreate, so row taps arrive at
 * onItemClick.
 */
public class SearchAndReplaceActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = SearchAndReplaceActivity.class.getSimpleName();

    /**
     * Per-profile preferences, assigned in onCreate only after a profile name is present and used
     * again in onBackPressed to write the list.
     */
    private SharedPreferences preferences;
    /**
     * Working copy of the rules; the adapter, the delete action and the dialog all change this
     * same list, and its order matches the row positions used by onItemClick.
     */
    private List<Replacement> replacements;
    private c<Replacement> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String profile = getIntent().getStringExtra("profile");
        // Without a profile there is no preferences file to edit, so the activity closes before
        // inflating a layout; the early return leaves the fields below unassigned.
        if (TextUtils.isEmpty(profile)) {
            Log.i(TAG, "onCreate; no profile provided");
            finish();
            return;
        }

        setContentView(R.layout.generic_list);

        // The preferences file name is derived from the profile, so each profile keeps its own
        // rule list.
        preferences = getSharedPreferences(ProfileManager.getProfilePrefsName(profile), Context.MODE_PRIVATE);

        // Must be loaded before the adapter is built, because the adapter's instance initializer
        // reads this field during construction.
        replacements = Replacement.getReplacements(preferences);
        // After a rotation the unsaved working copy comes back from the saved state.
        if (savedInstanceState != null) {
            replacements = new Gson().fromJson(savedInstanceState.getString("replacements"), new TypeToken<List<Replacement>>(){}.getType());
        }

        adapter = new c<Replacement>(savedInstanceState, this, R.layout.replacements_list_item, android.R.id.title) {
            {
                a(replacements);
            }

            @Override
            protected View a(int position, View convertView, ViewGroup parent) {
                View view = super.a(position, convertView, parent);

                Replacement item = getItem(position);

                TextView titleView = (TextView) view.findViewById(android.R.id.title);
                // The row title quotes both strings around an arrow, e.g. search Mtg and replace
                // Meeting display as "Mtg" → "Meeting".
                titleView.setText("\"" + item.search + "\" \u2192 \"" + item.replace + "\"");

                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                // The subtitle lists the checked target fields in a fixed order, joined with ", ";
                // a rule with no field checked gets an empty subtitle.
                List<String> fieldNames = new ArrayList<>();
                if (item.name) {
                    fieldNames.add(getString(R.string.filter_field_name));
                }
                if (item.description) {
                    fieldNames.add(getString(R.string.filter_field_description));
                }
                if (item.location) {
                    fieldNames.add(getString(R.string.filter_field_location));
                }
                if (item.attendeeName) {
                    fieldNames.add(getString(R.string.label_attendee_name));
                }
                if (item.attendeeEmail) {
                    fieldNames.add(getString(R.string.label_attendee_email));
                }
                textView.setText(TextUtils.join(", ", fieldNames));

                return view;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                // Multi-select mode offers only the actions in the shared delete menu, and
                // onActionItemClicked handles just the delete id.
                inflater.inflate(R.menu.generic_delete_context_menu, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean handled = false;
                if (item.getItemId() == R.id.delete) {
                    // Each id from b() is turned into an int and used as a position for getItem;
                    // the matching object is then removed from replacements with remove(Object),
                    // not by index.
                    for (Long id : b()) {
                        Replacement replacement = getItem(id.intValue());
                        replacements.remove(replacement);
                    }
                    c();
                    a(replacements);
                    handled = true;
                }
                return handled;
            }
        };
        // The activity itself receives row clicks, which route to onItemClick.
        adapter.a(this);
        adapter.a((ListView) findViewById(android.R.id.list));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_replacements_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.add_replacement) {
            // A null argument makes the dialog create a new rule instead of editing one.
            showReplacementDialog(null);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // In this activity this is the only write of the list: the full list is serialized with
        // Gson under the key replacements, and commit writes synchronously before returning.
        preferences.edit().putString("replacements", new Gson().toJson(replacements)).commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwards the outgoing bundle to the adapter, which was constructed with the incoming
        // savedInstanceState in onCreate.
        adapter.a(outState);
        outState.putString("replacements", new Gson().toJson(replacements));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes replacements directly, and the existing object is passed so
        // that OK in the dialog edits it in place.
        showReplacementDialog(replacements.get(position));
    }

    /**
     * Builds the rule editor in code and shows it in a dialog; null means add, otherwise the given
     * object is edited in place when OK is pressed. Nothing is persisted here, only the in-memory
     * list and the adapter change.
     */
    private void showReplacementDialog(final Replacement replacement) {
        // Every input goes into this one vertical container, which is later wrapped in a
        // ScrollView so the form can scroll inside the dialog.
        final LinearLayout linearLayout = new EnableDisableLinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setMinimumWidth(ViewUtils.dpToPx(this, 240.0F));
        ViewUtils.setPaddingDp(linearLayout, 16.0F);

        TextView searchForLabel = new AppCompatTextView(this);
        searchForLabel.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        searchForLabel.setText(R.string.search_for_label);
        searchForLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        ViewUtils.setTopMargin(searchForLabel, 8.0F);
        ViewUtils.setLeftMargin(searchForLabel, 8.0F);
        ViewUtils.setRightMargin(searchForLabel, 8.0F);
        linearLayout.addView(searchForLabel);

        TextView searchInfo = new AppCompatTextView(this);
        searchInfo.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        searchInfo.setText(R.string.search_info);
        searchInfo.setTextAppearance(this, android.R.style.TextAppearance_Small);
        ViewUtils.setLeftMargin(searchInfo, 8.0F);
        ViewUtils.setRightMargin(searchInfo, 8.0F);
        ViewUtils.setTopMargin(searchInfo, 4.0F);
        linearLayout.addView(searchInfo);

        final EditText searchField = new AppCompatEditText(this);
        searchField.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        searchField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        ViewUtils.setHorizontalMargins(searchField, 8.0F);
        // Select-all on focus lets an existing value be replaced simply by typing over it; the
        // replace field below does the same.
        searchField.setSelectAllOnFocus(true);
        linearLayout.addView(searchField);

        TextView replaceByLabel = new TextView(this);
        replaceByLabel.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        replaceByLabel.setText(R.string.replace_by_label);
        replaceByLabel.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        ViewUtils.setLeftMargin(replaceByLabel, 8.0F);
        ViewUtils.setRightMargin(replaceByLabel, 8.0F);
        linearLayout.addView(replaceByLabel);

        final EditText replaceField = new AppCompatEditText(this);
        replaceField.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        replaceField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        ViewUtils.setHorizontalMargins(replaceField, 8.0F);
        replaceField.setSelectAllOnFocus(true);
        linearLayout.addView(replaceField);

        final CheckBox ignoreCaseCheckBox = new AppCompatCheckBox(this);
        ignoreCaseCheckBox.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ignoreCaseCheckBox.setText(R.string.ignore_case_label);
        ignoreCaseCheckBox.setTextAppearance(this, android.R.style.TextAppearance);
        ViewUtils.setLeftMargin(ignoreCaseCheckBox, 8.0F);
        ViewUtils.setBottomMargin(ignoreCaseCheckBox, 8.0F);
        linearLayout.addView(ignoreCaseCheckBox);

        TextView searchReplaceIn = new AppCompatTextView(this);
        searchReplaceIn.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        searchReplaceIn.setText(R.string.search_replace_in_label);
        searchReplaceIn.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        ViewUtils.setLeftMargin(searchReplaceIn, 8.0F);
        ViewUtils.setRightMargin(searchReplaceIn, 8.0F);
        ViewUtils.setBottomMargin(searchReplaceIn, 4.0F);
        ViewUtils.setBottomMargin(ignoreCaseCheckBox, 8.0F);
        linearLayout.addView(searchReplaceIn);

        final CheckBox nameCheckBox = new AppCompatCheckBox(this);
        nameCheckBox.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        nameCheckBox.setText(R.string.label_event_name_star);
        nameCheckBox.setTextAppearance(this, android.R.style.TextAppearance);
        ViewUtils.setLeftMargin(nameCheckBox, 8.0F);
        linearLayout.addView(nameCheckBox);

        final CheckBox descriptionCheckBox = new AppCompatCheckBox(this);
        descriptionCheckBox.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        descriptionCheckBox.setText(R.string.filter_field_description);
        descriptionCheckBox.setTextAppearance(this, android.R.style.TextAppearance);
        ViewUtils.setLeftMargin(descriptionCheckBox, 8.0F);
        linearLayout.addView(descriptionCheckBox);

        final CheckBox locationCheckBox = new AppCompatCheckBox(this);
        locationCheckBox.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        locationCheckBox.setText(R.string.filter_field_location);
        locationCheckBox.setTextAppearance(this, android.R.style.TextAppearance);
        ViewUtils.setLeftMargin(locationCheckBox, 8.0F);
        linearLayout.addView(locationCheckBox);

        final CheckBox attendeeNameCheckBox = new AppCompatCheckBox(this);
        attendeeNameCheckBox.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        attendeeNameCheckBox.setText(R.string.label_attendee_name);
        attendeeNameCheckBox.setTextAppearance(this, android.R.style.TextAppearance);
        ViewUtils.setLeftMargin(attendeeNameCheckBox, 8.0F);
        linearLayout.addView(attendeeNameCheckBox);

        final CheckBox attendeeEmailCheckBox = new AppCompatCheckBox(this);
        attendeeEmailCheckBox.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        attendeeEmailCheckBox.setText(R.string.label_attendee_email);
        attendeeEmailCheckBox.setTextAppearance(this, android.R.style.TextAppearance);
        ViewUtils.setLeftMargin(attendeeEmailCheckBox, 8.0F);
        linearLayout.addView(attendeeEmailCheckBox);

        TextView eventNameInfo = new AppCompatTextView(this);
        eventNameInfo.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        eventNameInfo.setText(R.string.search_and_replace_event_name_info);
        eventNameInfo.setTextAppearance(this, android.R.style.TextAppearance_Small);
        ViewUtils.setLeftMargin(eventNameInfo, 8.0F);
        ViewUtils.setRightMargin(eventNameInfo, 8.0F);
        ViewUtils.setVerticalMargins(eventNameInfo, 4.0F);
        linearLayout.addView(eventNameInfo);

        // Editing copies every stored value into the form; adding starts with all five target
        // fields and ignore case checked, so a new rule covers every field unless the user
        // unchecks some.
        if (replacement != null) {
            searchField.setText(replacement.search);
            replaceField.setText(replacement.replace);
            nameCheckBox.setChecked(replacement.name);
            descriptionCheckBox.setChecked(replacement.description);
            locationCheckBox.setChecked(replacement.location);
            attendeeNameCheckBox.setChecked(replacement.attendeeName);
            attendeeEmailCheckBox.setChecked(replacement.attendeeEmail);
            ignoreCaseCheckBox.setChecked(replacement.ignoreCase);
        } else {
            nameCheckBox.setChecked(true);
            descriptionCheckBox.setChecked(true);
            locationCheckBox.setChecked(true);
            attendeeNameCheckBox.setChecked(true);
            attendeeEmailCheckBox.setChecked(true);
            ignoreCaseCheckBox.setChecked(true);
        }

        // The ScrollView makes the form scrollable within the dialog; its fading edge is turned
        // off.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(linearLayout);
        scrollView.setVerticalFadingEdgeEnabled(false);

        // The title uses the same null test as the prefilling step to tell adding from editing.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(replacement == null ? R.string.add_replacement : R.string.edit_replacement)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without the pro unlock the listener returns before touching the list, so
                        // the dialog closes with no change.
                        if (!ProUpgradeHelper.isProUnlocked(SearchAndReplaceActivity.this))
                            return;

                        if (replacement == null) {
                            // The new Replacement is filled from the form, appended to the end of
                            // replacements, and the list is passed to the adapter again.
                            Replacement subscription = new Replacement();
                            subscription.search = searchField.getText().toString();
                            subscription.replace = replaceField.getText().toString();
                            subscription.name = nameCheckBox.isChecked();
                            subscription.description = descriptionCheckBox.isChecked();
                            subscription.location = locationCheckBox.isChecked();
                            subscription.attendeeName = attendeeNameCheckBox.isChecked();
                            subscription.attendeeEmail = attendeeEmailCheckBox.isChecked();
                            subscription.ignoreCase = ignoreCaseCheckBox.isChecked();
                            replacements.add(subscription);
                            adapter.a(replacements);
                        } else {
                            // The edited object is already in replacements, so only its fields
                            // change and notifyDataSetChanged redraws the rows.
                            replacement.search = searchField.getText().toString();
                            replacement.replace = replaceField.getText().toString();
                            replacement.name = nameCheckBox.isChecked();
                            replacement.description = descriptionCheckBox.isChecked();
                            replacement.location = locationCheckBox.isChecked();
                            replacement.attendeeName = attendeeNameCheckBox.isChecked();
                            replacement.attendeeEmail = attendeeEmailCheckBox.isChecked();
                            replacement.ignoreCase = ignoreCaseCheckBox.isChecked();
                            adapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        ProUpgradeHelper.disableDialogContent(dialog);
        // Taps outside the dialog do not dismiss it; only OK, cancel or back close it.
        dialog.setCanceledOnTouchOutside(false);

        // Read after show(), because AlertDialog only creates its buttons once it is shown; before
        // that getButton returns null.
        final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // OK is enabled only with a search text and at least one field selected
        final TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only search text counts as non-empty, the replace text may be empty,
                // and ignore case plays no part; e.g. search "a" with all five fields unchecked
                // leaves OK disabled.
                okButton.setEnabled(!TextUtils.isEmpty(searchField.getText().toString())
                        && (nameCheckBox.isChecked()
                        || descriptionCheckBox.isChecked()
                        || locationCheckBox.isChecked()
                        || attendeeNameCheckBox.isChecked()
                        || attendeeEmailCheckBox.isChecked()));
            }
        };
        // Run once with null before any edit so the initial enabled state matches the prefilled or
        // default form; the Editable argument is never read.
        watcher.afterTextChanged(null);
        searchField.addTextChangedListener(watcher);
        // Edits to the replace field also re-run the check, though its content does not affect the
        // result.
        replaceField.addTextChangedListener(watcher);

        // Checkbox toggles reuse the same watcher so the at-least-one-field condition is
        // re-checked; ignore case has no listener because it does not take part in the rule.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                watcher.afterTextChanged(null);
            }
        };
        nameCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        descriptionCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        locationCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        attendeeNameCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
        attendeeEmailCheckBox.setOnCheckedChangeListener(onCheckedChangeListener);
    }
}
