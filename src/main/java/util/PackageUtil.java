/*
 * Queries the package manager for whether a package is installed and for version names, and
 * supplies a comparator that orders ApplicationInfo entries by their name field.
 */
package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Comparator;
import java.util.Locale;

public class PackageUtil {
    
    static final String TAG = PackageUtil.class.getSimpleName();

    /**
     * getPackageInfo throws for a package that is not installed, which lands in the catch, so only
     * a successful lookup returns true. A null package manager also gives false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                return true;
            }
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    @Nullable
    public static String getCurrentVersionName(@NonNull Context context) {
        return getVersionName(context, context.getPackageName());
    }

    /**
     * Returns null when the package is missing or the lookup throws; the versionName field itself
     * can also be null.
     */
    @Nullable
    public static String getVersionName(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    /**
     * Entries with a null name are treated as empty strings, so they sort before any named entry.
     */
    public static final Comparator<ApplicationInfo> APP_NAME_COMPARATOR = new Comparator<ApplicationInfo>() {

        @Override
        public int compare(ApplicationInfo applicationInfo1, ApplicationInfo applicationInfo2) {
            String name1 = applicationInfo1.name == null ? "" : applicationInfo1.name;
            String name2 = applicationInfo2.name == null ? "" : applicationInfo2.name;
            return name1.toLowerCase(Locale.ENGLISH).compareTo(name2.toLowerCase(Locale.ENGLISH));
        }
    };

}
