/*
 * Replaces the framework dialog of a list preference with an AppCompat alert dialog that shows the
 * entries as single-choice rows. showDialog records the index of the stored value, builds the
 * dialog, registers the preference for activity-destroy callbacks through reflection and shows the
 * dialog. Tapping a row applies its value and closes the dialog at once. onDialogClosed commits
 * the selected index on a positive result, and onActivityDestroy dismisses a dialog that is still
 * showing.
 */
package util.appcompat;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.util.AttributeSet;
import android.util.Log;

import java.lang.reflect.Method;

public class AppCompatListPreference extends ListPreference {
    private static final String TAG = AppCompatListPreference.class.getSimpleName();
    /**
     * Assigned on each showDialog call and returned by getDialog; null until the first one.
     */
    private AppCompatDialog dialog;
    /**
     * Index into entryValues of the current choice; it is -1 when the stored value matches no
     * entry, and onDialogClosed skips that case.
     */
    private int selectedIndex;
    
    public AppCompatListPreference(Context context) {
        super(context);
    }

    public AppCompatListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(21)
    public AppCompatListPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(21)
    public AppCompatListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    @Override
    public Dialog getDialog() {
        return getAppCompatDialog();
    }
    
    public AppCompatDialog getAppCompatDialog() {
        return dialog;
    }

    @Override
    protected void showDialog(Bundle state) {
        // Both arrays are read by index together: entries label the rows and entryValues give the
        // stored strings at the same positions.
        if (getEntries() == null || getEntryValues() == null) {
            throw new IllegalStateException(
                "ListPreference requires an entries array and an entryValues array.");
        }

        // Used as the pre-checked row; with no match (-1) no row starts checked.
        selectedIndex = findIndexOfValue(getValue());
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
            .setTitle(getDialogTitle())
            .setIcon(getDialogIcon())
            .setSingleChoiceItems(getEntries(), selectedIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    selectedIndex = which;
                    
                    // The value is stored here only when the change listener accepts it and the
                    // preference is persistent.
                    if (which >= 0 && getEntryValues() != null) {
                        final String value = getEntryValues()[which].toString();
                        if (callChangeListener(value) && isPersistent()) {
                            setValue(value);
                        }
                    }
                    
                    // Clicking on an item simulates the positive button
                    // click, and dismisses the dialog.
                    AppCompatListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    dialog.dismiss();
                }
            })
            .setNegativeButton(getNegativeButtonText(), null);
        
        // Register for activity destroy callbacks through the hidden PreferenceManager method
        final PreferenceManager prefMgr = getPreferenceManager();
        // The registration goes through a non-public PreferenceManager method; any failure is only
        // logged, so the dialog still shows but is not closed by onActivityDestroy.
        try {
            Method m =
                prefMgr.getClass().getDeclaredMethod(
                    "registerOnActivityDestroyListener",
                    PreferenceManager.OnActivityDestroyListener.class);
            m.setAccessible(true);
            m.invoke(prefMgr, this);
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        dialog = builder.create();
        // A saved state bundle restores the dialog's own view state, such as its scroll position,
        // after re-creation.
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }
        
        // The preference itself handles dismissal, so every way of closing the dialog reaches the
        // base class dismiss handling.
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        // Commits only on a positive result with a valid index; for example, a stored value
        // missing from entryValues leaves selectedIndex at -1 and nothing is written.
        if (positiveResult && selectedIndex >= 0 && getEntryValues() != null) {
            final String value = getEntryValues()[selectedIndex].toString();
            if (callChangeListener(value))
            {
                setValue(value);
            }
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();

        // The isShowing check avoids dismissing a dialog that was already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
