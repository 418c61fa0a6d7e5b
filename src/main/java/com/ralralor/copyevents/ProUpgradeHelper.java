/*
 * Gates pro-only features. isProUnlocked decides whether the pro edition is available, and the
 * other methods either send the user to the store listing or, when locked, cover a dialog with an
 * upgrade banner and disable its contents. disableDialogContent calls isProUnlocked first and then
 * walks the view tree through disableView, leaving buttons usable. Two helpers check the calendar
 * and account permissions.
 */
package com.ralralor.copyevents;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralralor.copyevents.util.UpgradeBannerView;

import util.EnableDisableLinearLayout;
import util.ErrorReporter;
import util.PackageUtil;
import util.ViewUtils;
import util.KeyboardUtils;
import util.PermissionUtils;

@SuppressWarnings("ConstantConditions")
public class ProUpgradeHelper {

    /**
     * Shows the upgrade prompt. OK closes it, and the neutral button opens the pro listing through
     * a market URI; any failure to launch it is reported rather than thrown.
     */
    public static void showProDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setCancelable(true)
                .setTitle(R.string.app_name_pro)
                .setMessage(R.string.feature_pro_version)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.visit_play_store, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                            marketIntent.setData(Uri.parse("market://details?id=com.example.copyevents.pro"));
                            context.startActivity(marketIntent);
                        } catch (Exception e) {
                            ErrorReporter.report("Failed to open Play Store", e);
                        }
                    }
                })
                .show();
    }

    /**
     * Checks, in order, the app's own package name, one installed package, a stored preference
     * flag, and two more installed packages, and returns true on the first match. Each step has
     * its own try, so an exception in one still lets the later steps run. If none matches, the
     * result is false.
     */
    public static boolean isProUnlocked(Context context) {
        try {
            String expectedPackage = new String(Base64.decode("Y29tLmFwcGxpc3RvLmNvcHlldmVudHMucHJv", 0), "UTF-8");
            if (context.getPackageName().equals(expectedPackage)) {
                return true;
            }
        } catch (Exception e) {
            // A failure in this first check goes to ErrorReporter; failures in the later checks
            // are only logged.
            ErrorReporter.report("Error", e);
        }

        try {
            String unlockPackage = new String(Base64.decode("Y29tLmplbnNlbi5zeW5jaGVscGVy", 0), "UTF-8");
            if (PackageUtil.isPackageInstalled(context, unlockPackage)) {
                return true;
            }
        } catch (Exception e) {
            Log.w("CopyCalendarEvents", e);
        }

        try {
            String key = new String(Base64.decode("Y29weV9fT2xkRXZlbnRz", 0), "UTF-8");

            // The flag caches a positive result of the last check, so once it is set, the package
            // lookups below are skipped on later calls.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean unlocked = pref.getBoolean(key, false);
            if (unlocked) {
                return true;
            }

            String packageName1 = new String(Base64.decode("Y29tLmFocGVwZS5jb3B5Y2FsZW5kYXJldmVudHM=", 0), "UTF-8");
            String packageName2 = new String(Base64.decode("Y29tLmFocGVwZS5jY2U=", 0), "UTF-8");
            // Either package unlocks. If neither is installed, unlocked stays false and the method
            // falls through to return false.
            boolean packageInstalled = PackageUtil.isPackageInstalled(context, packageName1) || PackageUtil.isPackageInstalled(context, packageName2);
            if (packageInstalled) {
                unlocked = true;
            }
            if (unlocked) {
                // remember the unlock so the package checks are not needed again
                pref.edit().putBoolean(key, true).commit();
                return true;
            }
        } catch (Exception e) {
            Log.w("CopyCalendarEvents", e);
        }

        return false;
    }

    /**
     * Does nothing when unlocked. Otherwise it adds the banner, then disables the content, then
     * shuts off any text input. The banner is added before disableView runs, which is why
     * disableView must skip it.
     */
    public static void disableDialogContent(Dialog dialog) {
        Context context = dialog.getContext();
        if (!isProUnlocked(context)) {
            ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
            // Clipping is turned off so the banner, pulled upward by its negative margin, is still
            // drawn over the padded area.
            content.setClipToPadding(false);
            content.setClipChildren(false);
            // The top padding and the banner's negative margin use the same 72, so the banner sits
            // in the space the padding frees above the dialog's views.
            ViewUtils.setPaddingTopDp(content, 72);

            UpgradeBannerView overlayView = new UpgradeBannerView(context);
            overlayView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(context, 72)));
            content.addView(overlayView);
            ViewUtils.setTopMargin(overlayView, -72);

            disableView(content);

            try {
                // Only the first EditText found is handled. It is disabled, and the keyboard is
                // hidden now and again after a post, in case the keyboard is raised after this
                // call returns.
                final EditText keySequenceInput = KeyboardUtils.findChildOfType(content, EditText.class);
                if (keySequenceInput != null) {
                    keySequenceInput.setEnabled(false);
                    KeyboardUtils.hideKeyboard((TextView) keySequenceInput);
                    keySequenceInput.post(new Runnable() {
                        @Override
                        public void run() {
                            KeyboardUtils.hideKeyboard((TextView) keySequenceInput);
                        }
                    });
                }
            } catch (Exception e) {
                Log.w("CopyCalendarEvents", e);
            }
        }
    }

    /**
     * Recursively disables a view and its descendants, except Button and UpgradeBannerView
     * instances, which are left enabled along with their children. An EnableDisableLinearLayout is
     * disabled itself, but its children are not visited. Views whose class name contains
     * RecycleListView are also dimmed to a third of full opacity.
     */
    private static void disableView(View view) {
        if (!(view instanceof Button) && !(view instanceof UpgradeBannerView)) {
            view.setEnabled(false);
            if (view.getClass().getName().contains("RecycleListView")) {
                view.setAlpha(0.33f);
            }

            if (view instanceof ViewGroup) {
                if (view instanceof EnableDisableLinearLayout) {
                    return;
                }

                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    disableView(viewGroup.getChildAt(i));
                }
            }
        }
    }

    /**
     * Performs the same store launch as the dialog's neutral button, without showing the dialog.
     */
    public static void openProStorePage(Context context) {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=com.example.copyevents.pro"));
            context.startActivity(marketIntent);
        } catch (Exception e) {
            ErrorReporter.report("Failed to open Play Store", e);
        }
    }

    /**
     * Passes calendar read, calendar write and account permissions to
     * PermissionUtils.hasPermissions. hasAnyCalendarPermission below passes the same three
     * permissions to hasAnyPermission.
     */
    public static boolean hasCalendarPermissions(Context context) {
        return PermissionUtils.hasPermissions(context, "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR",
                "android.permission.GET_ACCOUNTS");
    }

    public static boolean hasAnyCalendarPermission(Context context) {
        return PermissionUtils.hasAnyPermission(context, "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR",
                "android.permission.GET_ACCOUNTS");
    }
}
