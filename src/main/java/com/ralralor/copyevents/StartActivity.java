/*
 * Forwards its launch extras to MainActivity after a half-second pause on the main thread, then
 * closes itself.
 */
package com.ralralor.copyevents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class StartActivity extends Activity {
    private static final String TAG = StartActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = new Intent(this, MainActivity.class);
        try {
            // Copying the incoming extras may throw; a failure is only logged and MainActivity
            // still starts without them.
            intent.putExtras(getIntent());
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
                finish();
            }
        }, 500L);
    }
}
