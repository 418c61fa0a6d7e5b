/*
 * Base for preferences that use a profile's log file, found from the preference's
 * shared-preferences name.
 */
package com.ralralor.copyevents;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.ralralor.copyevents.b.CalendarSync;

import java.io.File;

public abstract class FilePreference extends Preference {
	public FilePreference(Context context) {
		super(context);
	}

	public FilePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FilePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	protected final File getLogFile() {
	    File logFile = null;
        String sharedPrefsName = getPreferenceManager().getSharedPreferencesName();
        // The profile name is the text after the first underscore, so prefs_work gives work. With
        // no underscore the result is null. Needs an attached preference manager.
        int p = sharedPrefsName.indexOf("_");
        if (p != -1) {
            sharedPrefsName = sharedPrefsName.substring(p + 1);
            logFile = CalendarSync.getLogFile(getContext(), sharedPrefsName);
        }
        return logFile;
	}
}
