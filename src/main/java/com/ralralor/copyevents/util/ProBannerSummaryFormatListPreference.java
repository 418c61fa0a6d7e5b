/*
 * Summary-formatting list preference with the same pro gating: the change listener is registered
 * only when pro is unlocked. The opened dialog is passed to ProUpgradeHelper.disableDialogContent.
 */
package com.ralralor.copyevents.util;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.util.AttributeSet;

import com.ralralor.copyevents.ProUpgradeHelper;

import util.appcompat.SummaryFormatListPreference;

public class ProBannerSummaryFormatListPreference extends SummaryFormatListPreference {
    public ProBannerSummaryFormatListPreference(Context context) {
        super(context);
    }

    public ProBannerSummaryFormatListPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public ProBannerSummaryFormatListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProBannerSummaryFormatListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener onPreferenceChangeListener) {
        // When pro is not unlocked, the listener is dropped and no change callback is ever
        // registered through this call.
        if (ProUpgradeHelper.isProUnlocked(getContext())) {
            super.setOnPreferenceChangeListener(onPreferenceChangeListener);
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // Works on the dialog that super.showDialog has just created, so it must stay after that
        // call.
        ProUpgradeHelper.disableDialogContent(getAppCompatDialog());
    }
}
