package com.ralralor.copyevents;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Tests only: answers "paid" for the pro check, for the tests of the pro paths. Used as
 * {@code @Config(shadows = ShadowPaid.class, instrumentedPackages = "com.ralralor.copyevents")}.
 */
@Implements(ProUpgradeHelper.class)
public class ShadowPaid {
    @Implementation
    public static boolean isProUnlocked(Context context) {
        return true;
    }
}
