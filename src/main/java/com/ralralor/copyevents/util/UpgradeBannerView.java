/*
 * A centred, white-on-dark-primary text banner with 16 dp of horizontal padding. A click opens the
 * pro upgrade dialog through ProUpgradeHelper, using the context the banner was built with.
 */
package com.ralralor.copyevents.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ralralor.copyevents.ProUpgradeHelper;
import com.ralralor.copyevents.R;

import util.ViewUtils;

/**
 * The banner placed over a locked dialog; a click opens the pro upgrade dialog.
 */
public class UpgradeBannerView extends TextView {

    public UpgradeBannerView(final Context context) {
        super(context);
        setText(R.string.feature_pro_version);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        ViewUtils.setHorizontalPadding(this, 16);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the constructor's context, captured as final, rather than getContext().
                ProUpgradeHelper.showProDialog(context);
            }
        });
    }
}
