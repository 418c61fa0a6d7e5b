/*
 * Handles its broadcast by calling BootScheduler.scheduleAll with the received context. The
 * intent's contents are never inspected.
 */
package com.ralralor.copyevents.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("CopyCalendarEvents", "OnBootReceiver.onReceive");

        BootScheduler.scheduleAll(context);
    }
}
