/*
 * Full-screen event preview opened from the copy confirmation: hosts a PreviewFragment, which
 * reads MainActivity's fetched events and edits MainActivity.excludedEventIds. Up or Back closes
 * it, and MainActivity then reopens the confirmation.
 */
package com.ralralor.copyevents;

import android.os.Bundle;

public class PreviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.preview);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PreviewFragment()).commit();
        }
    }
}
