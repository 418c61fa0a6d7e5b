/*
 * Static helpers tied to the running app: finding the Application object, checking the app's
 * signing key, launching mail and store activities, and detecting a test-lab device.
 * getApplication returns the static application field when it is set and otherwise looks the
 * object up by reflection. publicKey is set only by verifySignature, so reading it before that
 * call gives null. The mail and store launchers log and report failures through ErrorReporter
 * instead of throwing.
 */
package util;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import java.lang.reflect.Method;
import java.security.PublicKey;
import java.util.Arrays;

import javax.security.cert.X509Certificate;

public class AppUtil {
    
    private static final String TAG = AppUtil.class.getSimpleName();
    
    @SuppressLint("StaticFieldLeak")
    private static Application application;

    public static PublicKey publicKey;

    /**
     * When the field is null, the framework's ActivityThread is reached by reflection. On API 9+
     * its static currentApplication is called. Earlier versions call currentActivityThread and
     * then getApplication on that instance. Any reflection failure is logged and null is returned.
     */
    public static Application getApplication() {
        if(application != null) {
            return application;
        } else {
            try {
                final Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                if (Build.VERSION.SDK_INT >= 9) {
                    //noinspection JavaReflectionMemberAccess
                    final Method method = activityThreadClass.getMethod("currentApplication");
                    return (Application) method.invoke(null);
                } else {
                    // Methods are matched by name only, taking the first one whose name fits.
                    for (Method method : activityThreadClass.getMethods())
                        if ("currentActivityThread".equals(method.getName())) {
                            Object currentActivityThread = method.invoke(null);
                            for (Method method2 : activityThreadClass.getMethods()) {
                                if ("getApplication".equals(method2.getName()))
                                    return (Application) method2.invoke(currentActivityThread);
                            }
                        }
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        return null;
    }

    /**
     * The encoded public key of each signing certificate is compared with a fixed Base64-encoded
     * key. A mismatch, or any exception (for example a missing package or an unparseable
     * certificate), ends the process with exit code 1. When every key matches, publicKey holds the
     * key from the last signature.
     */
    public static void verifySignature(@NonNull Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo appPackageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature s : appPackageInfo.signatures) {
                X509Certificate cert = X509Certificate.getInstance(s.toByteArray());
                PublicKey publicKey = cert.getPublicKey();
                if(!Arrays.equals(publicKey.getEncoded(), Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkUKNyxB+D5EkRPw+KHangPP7ZaCQFF7A0HzrsT5qQ+vOejCW2jofBcJe2auLrMdVG+sIwGzAXYPzO3PAWz70ErVPl3DfHoogawb87D5zk2M8LTVQ6FxvR43LeMIm4qvtLAomA05X7VFbusGEDsCI3B7SAIAhrsBoenvjEdUSIgtK0AKC/Bzm4/p9tXDEGHEQyR4D38YQB2jsPS6asWlzyeX6ceJTahQPjBG3pwm8g9/wt0TWdk8lLYk2LKNqQlONbmao/xOc+OB+ZrSOQehGRtDGQ9ZlrvR9hEkWDoNPe4uPEhg8ITCVHgouc/jvmHL+n2aX2XwxyquMm+D3oy3lewIDAQAB", Base64.DEFAULT))) {
                    System.exit(1);
                }
                // Reached only after the comparison matched, so this field only ever receives a
                // key equal to the expected one.
                AppUtil.publicKey = publicKey;
            }
        } catch (Exception e) {
            Log.w(TAG, e);
            System.exit(1);
        }
    }

    public static void sendSupportEmail(@NonNull Context context) {
        sendEmail(context, "support@company.example");
    }

    /**
     * Uses an ACTION_SEND chooser with type message/rfc822 so that mail apps are offered. The
     * subject is the app label plus the current version name. If the version lookup returns null,
     * string concatenation puts the text null in the subject.
     */
    public static void sendEmail(@NonNull Context context, String address) {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");

            PackageManager pm = context.getPackageManager();
            String appName = context.getApplicationInfo().loadLabel(pm).toString();

            i.putExtra(Intent.EXTRA_EMAIL, new String[]{ address });
            i.putExtra(Intent.EXTRA_SUBJECT, appName + " " + PackageUtil.getCurrentVersionName(context));
            context.startActivity(Intent.createChooser(i, null));
        } catch (Exception e) {
            Log.w(TAG, e);
            ErrorReporter.report("Failed to start mail app.", e);
        }
    }

    /**
     * First tries the market-scheme intent. If no activity handles it, falls back to the web
     * details URL. Any other exception, including a failure of the fallback, is logged and
     * reported.
     */
    public static void openPlayStore(@NonNull Context context) {
        try {
            try {
                context.startActivity(createPlayStoreIntent(context.getPackageName()));
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
            }
        } catch (Exception e) {
            Log.w(TAG, e);
            ErrorReporter.report("Failed to start Play Store app.", e);
        }
    }

    @NonNull
    public static Intent createPlayStoreIntent(String packageName) {
        final Uri uri = Uri.parse("market://details?id=" + packageName);
        final Intent i = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store activity off the back stack, and NEW_DOCUMENT together with
        // MULTIPLE_TASK opens it as a separate task.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return i;
    }

    /**
     * Reads the system setting firebase.test.lab. Boolean.valueOf is true only for the text true
     * (case ignored), so an absent or null setting gives false, and so does any exception.
     */
    public static boolean isFirebaseTestLab(@NonNull Context context) {
        final boolean result;
        try {
            result = Boolean.valueOf(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
        } catch (Exception e) {
            Log.w(TAG, e);
            return false;
        }
        return result;
    }
}
