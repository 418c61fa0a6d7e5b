/*
 * A settings item that deletes the log file when tapped and is enabled only while that file
 * exists. getSummary checks the file again each time the summary is read. A successful delete
 * calls notifyChanged so the item redraws and turns itself off.
 */
package com.ralralor.copyevents.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.ralralor.copyevents.FilePreference;

import java.io.File;

/**
 * @see com.ralralor.copyevents.FilePreference
 */

public class ClearLogFilePreference extends FilePreference implements Preference.OnPreferenceClickListener {

    public ClearLogFilePreference(Context context) {
        super(context);
        bindClickListener();
    }

    public ClearLogFilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindClickListener();
    }

    public ClearLogFilePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindClickListener();
    }

    private void bindClickListener() {
        setOnPreferenceClickListener(this);
    }

    @Override
    public CharSequence getSummary() {
        File logFile = getLogFile();
        // A null log file counts as missing, so the item is disabled.
        setEnabled(logFile != null && logFile.exists());

        return super.getSummary();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        File logFile = getLogFile();
        if (logFile != null && logFile.exists()) {
            // If the delete fails, notifyChanged is not called and the item stays enabled.
            if (logFile.delete()) {
                notifyChanged();
            }
        }

        // Returning true marks the click as handled, even when nothing was deleted.
        return true;
    }
}
