/*
 * Holds a device check against fixed serial strings, a fixed list of package names, and two static
 * sets. deviceBlocked is computed once, when the class is initialized, by calling isBlockedDevice.
 * boundConnections is wrapped to be synchronized, while flaggedPackages is a plain HashSet. The
 * class is abstract and has only static members.
 */
package util;

import android.annotation.SuppressLint;
import android.content.ServiceConnection;
import android.os.Build;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class PiracyDetector {

    private static final String TAG = PiracyDetector.class.getSimpleName();

    /**
     * Evaluated once at class initialization; calling isBlockedDevice later re-reads Build.SERIAL,
     * but this field keeps its first value.
     */
    private static final boolean deviceBlocked = isBlockedDevice();
    /**
     * Six package names, exposed as a public static array.
     */
    public static final String[] blockedPackages = { "com.android.vending.billing.InAppBillingService.COIN", "com.android.vending.billing.InAppBillingService.CRAC", "com.android.vending.billing.InAppBillingService.LACK",
            "com.dimonvideo.luckypatcher", "com.chelpus.lackypatch", "com.forpda.lp" };
    private static final Set<String> flaggedPackages = new HashSet<>();

    /**
     * synchronizedSet makes single calls such as add and remove thread-safe; iterating over it
     * still requires synchronizing on the set.
     */
    private static final Set<ServiceConnection> boundConnections = Collections.synchronizedSet(new HashSet<ServiceConnection>());

    /**
     * True only when Build.SERIAL exactly equals one of the listed strings; any other serial,
     * including an unknown one, gives false. The annotation silences the lint warning for reading
     * a hardware identifier.
     */
    @SuppressLint("HardwareIds")
    public static boolean isBlockedDevice() {
        // Matches the device serial against a fixed list.
        return "6129001759".equals(Build.SERIAL)
            || "ce011711c4259a1205".equals(Build.SERIAL)
            || "ZX1G522SR8".equals(Build.SERIAL)
            || "9SAYF6EAWKQO6TTC".equals(Build.SERIAL)
            || "022AQQ7N36083999".equals(Build.SERIAL)
            || "015d2578341ff40f".equals(Build.SERIAL)
            || "049ed51a251d4fa1".equals(Build.SERIAL)
            || "112141000751".equals(Build.SERIAL)
            || "504KPWQ0034257".equals(Build.SERIAL)
            || "G090ME067423036J".equals(Build.SERIAL)
            || "0324517083444".equals(Build.SERIAL)
            || "OZH6OVS8AISCDQSK".equals(Build.SERIAL)
            || "CB512B8AKQ".equals(Build.SERIAL)
            || "HT64EBN02546".equals(Build.SERIAL)
            || "e40cd6bf0704".equals(Build.SERIAL)
            || "WCR7N18328001594".equals(Build.SERIAL)
            || "f083b076".equals(Build.SERIAL)
            ;
    }
}
