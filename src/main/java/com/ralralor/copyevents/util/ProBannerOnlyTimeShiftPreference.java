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

        // Runs after super.showDialog on every showing, with no unlock check in this class.
        ProUpgradeHelper.disableView(dialogContentView);
    }
}
