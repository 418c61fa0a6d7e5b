/*
 * Time offset preference whose dialog, once shown, is passed to
 * ProUpgradeHelper.disableDialogContent.
 */
package com.ralralor.copyevents.util;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.ralralor.copyevents.ProUpgradeHelper;
import com.ralralor.copyevents.TimeOffsetPreference;

public class ProBannerOnlyTimeShiftPreference extends TimeOffsetPreference {

    public ProBannerOnlyTimeShiftPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void showDialog(Bundle state) {
        super.showDialog(state);

        // Called after the base class has created and shown the dialog, so getDialog returns it.
        ProUpgradeHelper.disableDialogContent(getDialog());
    }
}
