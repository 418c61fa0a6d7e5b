/*
 * List preference gated on the pro unlock. The change listener is registered only when
 * ProUpgradeHelper reports pro as unlocked. After the list dialog opens, its content is handed to
 * ProUpgradeHelper.disableDialogContent.
 */
package com.ralralor.copyevents.util;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.util.AttributeSet;

import com.ralralor.copyevents.ProUpgradeHelper;

import util.appcompat.AppCompatListPreference;

public class ProBannerListPreference extends AppCompatListPreference {
    public ProBannerListPreference(Context context) {
        super(context);
    }

    public ProBannerListPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public ProBannerListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProBannerListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnPreferenceChangeListener(Preference.OnPreferenceChangeListener onPreferenceChangeListener) {
        // Without the unlock, the listener is discarded and never registered, so selections do not
        // reach the caller's callback.
        if (ProUpgradeHelper.isProUnlocked(getContext())) {
            super.setOnPreferenceChangeListener(onPreferenceChangeListener);
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        // Runs after super.showDialog so the dialog has been built and shown by the base class
        // before its content is disabled.
        ProUpgradeHelper.disableDialogContent(getAppCompatDialog());
    }
}
