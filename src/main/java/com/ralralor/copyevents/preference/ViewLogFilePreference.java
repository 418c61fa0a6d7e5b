/*
 * Opens the log file in LogViewActivity when tapped, passing the file's path as the
 * "log_file_path" extra. getSummary enables the item only for an existing, non-empty file. It then
 * shows that file's last-modified time through the R.string.modified format.
 */
package com.ralralor.copyevents.preference;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

import com.ralralor.copyevents.LogViewActivity;
import com.ralralor.copyevents.R;
import com.ralralor.copyevents.FilePreference;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @see com.ralralor.copyevents.FilePreference
 */

public class ViewLogFilePreference extends FilePreference implements Preference.OnPreferenceClickListener {

    public ViewLogFilePreference(Context context) {
        super(context);
        bindClickListener();
    }

    public ViewLogFilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindClickListener();
    }

    public ViewLogFilePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindClickListener();
    }

    private void bindClickListener() {
        setOnPreferenceClickListener(this);
    }

    @Override
    public CharSequence getSummary() {
        String modified = null;

        File logFile = getLogFile();
        // A zero-length file is treated like a missing one: the item is disabled and the summary
        // is null. onPreferenceClick checks only that the file exists.
        if (logFile != null && logFile.exists() && logFile.length() > 0) {
            setEnabled(true);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            modified = getContext().getString(R.string.modified, dateFormat.format(new Date(logFile.lastModified())));
            // The text is both stored with setSummary and returned. For a disabled item the method
            // returns null without clearing any earlier stored summary.
            setSummary(modified);

        } else {
            setEnabled(false);
        }

        return modified;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        File logFile = getLogFile();
        if (logFile != null && logFile.exists()) {
            Intent intent = new Intent(getContext(), LogViewActivity.class);
            // LogViewActivity reads the path back from this extra key.
            intent.putExtra("log_file_path", logFile.getPath());
            getContext().startActivity(intent);
        }

        return true;
    }
}
