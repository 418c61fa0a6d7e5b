/*
 * Shows a dialog for adding a new filter or editing an existing one: two spinners choose the field
 * and comparison by code, and a growing column of text boxes holds the expected values.
 * newInstance passes the filter, storage and list adapter in as plain fields, and onCreateDialog
 * fills the view from the filter when one is given. The OK handler is attached only after the
 * dialog shows, so it can check the input and keep the dialog open when values are missing. On
 * success it saves the filter, tells the list adapter to reload and dismisses the dialog.
 */
package com.ralralor.copyevents.filter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralralor.copyevents.ProUpgradeHelper;
import com.ralralor.copyevents.R;
import com.ralralor.copyevents.TreeMapAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import util.KeyboardUtils;

public class FilterEditDialogFragment extends DialogFragment {
    /**
     * Null when adding; a new Filter is created only when the first valid save happens.
     */
    private Filter filter;
    private FilterStorage filterStore;
    private FilterListAdapter saveCallback;
    /**
     * Inflated layout; addValueField reads it, so it has to be assigned before any value box is
     * added.
     */
    private View dialogView;

    public static DialogFragment newInstance(Filter filter, FilterStorage filterStore, FilterListAdapter saveCallback) {
        FilterEditDialogFragment fragment = new FilterEditDialogFragment();
        fragment.filter = filter;
        fragment.filterStore = filterStore;
        fragment.saveCallback = saveCallback;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        this.dialogView = inflater.inflate(R.layout.filters_edit_dialog, null);

        final Spinner filterField = (Spinner) this.dialogView.findViewById(R.id.filter_field);
        // Spinner item ids are used as Field codes throughout this dialog.
        TreeMap<Long, String> fields = Filter.Field.getDisplayNames(activity);
        TreeMapAdapter filterFieldAdapter = new TreeMapAdapter(activity, fields);
        filterField.setAdapter(filterFieldAdapter);

        final TextView filterFieldInfo = (TextView) this.dialogView.findViewById(R.id.filter_field_info);
        filterField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected id must be a known Field code, since getInfo is called on the
                // result of fromCode.
                long fieldId = filterField.getAdapter().getItemId(filterField.getSelectedItemPosition());
                Filter.Field field = Filter.Field.fromCode(fieldId);
                // The info line is shown only for fields that have one, currently Organizer, and
                // hidden otherwise.
                String fieldInfo = field.getInfo(getActivity());
                if (fieldInfo != null) {
                    filterFieldInfo.setText(fieldInfo);
                    filterFieldInfo.setVisibility(View.VISIBLE);
                } else {
                    filterFieldInfo.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final Spinner comparisonSpinner = (Spinner) this.dialogView.findViewById(R.id.filter_comparison);
        TreeMap<Long, String> comparisons = Filter.Comparison.getBasicLabels(activity);
        TreeMapAdapter comparisonAdapter = new TreeMapAdapter(activity, comparisons);
        comparisonSpinner.setAdapter(comparisonAdapter);

        comparisonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                long comparisonId = comparisonSpinner.getAdapter().getItemId(comparisonSpinner.getSelectedItemPosition());
                Filter.Comparison comparison = Filter.Comparison.fromCode(comparisonId);
                //noinspection EnumSwitchStatementWhichMissesCases
                switch (comparison.getValueType()) {
                    case MultipleText:
                        dialogView.findViewById(R.id.filter_values_group).setVisibility(View.VISIBLE);
                        break;

                    case None:
                        dialogView.findViewById(R.id.filter_values_group).setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (this.filter != null) {
            TreeMapAdapter fieldListAdapter = ((TreeMapAdapter) filterField.getAdapter());
            // Selects the stored field and comparison by code, so the spinners line up with the
            // saved filter.
            int fieldIndex = fieldListAdapter.positionOfId(this.filter.field.getCode());
            filterField.setSelection(fieldIndex);

            TreeMapAdapter comparisonListAdapter = ((TreeMapAdapter) comparisonSpinner.getAdapter());
            int comparisonIndex = comparisonListAdapter.positionOfId(this.filter.comparison.getCode());
            comparisonSpinner.setSelection(comparisonIndex);

            // One text box per saved value; filter.values must not be null.
            for (String value : this.filter.values) {
                addValueField(value);
            }

        } else {
            // add empty value text field
            addValueField("");
        }

        this.dialogView.findViewById(R.id.add_filter_value).setOnClickListener(this.addValueListener);

        // A null positive listener here lets the real handler be attached after show, replacing
        // the default behaviour of dismissing on every click.
        builder.setTitle(this.filter == null ? R.string.add_filter : R.string.edit_filter)
                .setView(this.dialogView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        // Touching outside the dialog does not dismiss it.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface ignored) {
                // The button exists only once the dialog is shown, hence this OnShowListener;
                // because the listener is replaced, the dialog stays open unless dismiss is
                // called.
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<String> values = new ArrayList<>();
                        ViewGroup valuesGroup = (ViewGroup) dialogView.findViewById(R.id.filter_values_container);
                        for (int j = 0; j < valuesGroup.getChildCount(); j++) {
                            EditText valueText = (EditText) valuesGroup.getChildAt(j);
                            String value = valueText.getText().toString();
                            // Blank boxes are dropped and kept values are trimmed, so boxes
                            // holding "  foo " and "" give ["foo"].
                            if (value.trim().length() > 0) {
                                values.add(value.trim());
                            }
                        }
                        long fieldId = filterField.getAdapter().getItemId(filterField.getSelectedItemPosition());
                        Filter.Field field = Filter.Field.fromCode(fieldId);

                        long comparisonId = comparisonSpinner.getAdapter().getItemId(comparisonSpinner.getSelectedItemPosition());
                        Filter.Comparison comparison = Filter.Comparison.fromCode(comparisonId);

                        // Only comparisons that take text need at least one value; returning early
                        // keeps the dialog open with its input intact.
                        if (values.isEmpty() && comparison.getValueType() != Filter.ValueType.None) {
                            Toast toast = Toast.makeText(getActivity(), R.string.filter_no_value, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return;
                        }

                        if (filter == null) {
                            // Created only at this point, so cancelling an add leaves no new
                            // filter behind.
                            filter = new Filter();
                        }
                        filter.field = field;
                        filter.comparison = comparison;
                        filter.values = values;
                        // Saves before the reload, so the list shows the change.
                        filterStore.saveFilter(filter);

                        saveCallback.reload();
                        dialog.dismiss();
                    }
                });
                // Runs after the OK handler is set, on every show.
                ProUpgradeHelper.disableDialogContent(dialog);
            }
        });

        return dialog;
    }

    /**
     * Each tap appends one more empty value box.
     */
    private View.OnClickListener addValueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addValueField("");
        }
    };

    private void addValueField(String value) {
        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.filter_values_container);
        // Boxes are built in code; the OK handler reads every child of the container as an
        // EditText, so nothing else may be added there.
        final EditText editText = new AppCompatEditText(getActivity());
        editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.setText(value);
        editText.setSelectAllOnFocus(true);

        layout.addView(editText);

        final FragmentActivity activity = getActivity();
        // When the pro version is not unlocked, each new box is disabled, and a request to show
        // the keyboard for it is posted to run later on the UI thread.
        if (!ProUpgradeHelper.isProUnlocked(activity)) {
            editText.setEnabled(false);
            editText.post(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.showKeyboard((TextView) editText);
                }
            });
        }
    }
}
