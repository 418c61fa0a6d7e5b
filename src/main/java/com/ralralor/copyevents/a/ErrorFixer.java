package com.ralralor.copyevents.a;

import android.content.ContentValues;

/*
 * Workarounds for errors that occur when calendar event values are written.
 */
public interface ErrorFixer {
    /*
     * Tries to fix the given exception and modifies the given event values accordingly.
     * Returns true if the event values were changed.
     */
    boolean fix(Exception e, ContentValues values);
}
