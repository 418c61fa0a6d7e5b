/*
 * MainActivity's door to ProUpgradeHelper: every member forwards to it. hasAnyCalendarPermission
 * also asks for the calendar and account permissions when given an Activity that lacks them;
 * MainActivity.onRequestPermissionsResult handles the answer.
 */
package com.ralralor.copyevents;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

public class ProUpgradeHelperProxy {
    /**
     * The request code passed to requestPermissions; the answer comes back with this code in
     * onRequestPermissionsResult.
     */
    private static final int CALENDAR_PERMISSIONS_REQUEST = 3;

    public static boolean isProUnlocked(Context context) {
        return ProUpgradeHelper.isProUnlocked(context);
    }

    public static void showProDialog(Context context) {
        ProUpgradeHelper.showProDialog(context);
    }

    public static void disableDialogContent(Dialog dialog) {
        ProUpgradeHelper.disableDialogContent(dialog);
    }

    public static void openProStorePage(Context context) {
        ProUpgradeHelper.openProStorePage(context);
    }

    public static boolean hasCalendarPermissions(Context context) {
        return ProUpgradeHelper.hasCalendarPermissions(context);
    }

    public static boolean hasAnyCalendarPermission(Context context) {
        // A plain Context cannot ask for permissions, so it is only checked. An Activity that
        // lacks them triggers the request.
        if (context instanceof Activity && !ProUpgradeHelper.hasCalendarPermissions(context)) {
            // The request is asynchronous: the user's answer arrives later, not before this method
            // returns.
            ActivityCompat.requestPermissions((Activity) context, new String[]{"android.permission.READ_CALENDAR",
                    "android.permission.WRITE_CALENDAR", "android.permission.GET_ACCOUNTS"}, CALENDAR_PERMISSIONS_REQUEST);
        }
        // Returns the state as it is now, so on the first call the result can still be false while
        // the permission dialog is showing.
        return ProUpgradeHelper.hasAnyCalendarPermission(context);
    }
}
