/*
 * Static helpers over the Android framework for unit conversion, package and device details, a
 * hashed device ID, free storage, and intents for mail and store pages. The intent helpers all go
 * through one private startActivity that logs instead of throwing when no app can take the intent.
 * Failed lookups are logged through LogUtil and come back as an empty string, null or false.
 */
package me.openlight.shhy.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.TypedValue;

import java.math.BigInteger;
import java.security.MessageDigest;

import me.openlight.shhy.common.Constants;

public class AndroidUtil {
    private static final String TAG = AndroidUtil.class.getSimpleName();

    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static int dpToPixel(Context context, float dp) {
        // applyDimension gives a float that the cast truncates; at density 1.5, 3 dp is 4.5 pixels
        // and becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The installed versionName, as the manifest gives it.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty string, which getDeviceInfo then shows as a blank
            // version.
            LogUtil.e(TAG, e);
            return "";
        }
    }

    public static long getAvailableExternalMemorySize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both counts are longs, so the product stays in long arithmetic; 1000 free blocks of 4096
        // bytes give 4,096,000 bytes.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    public static String getDeviceInfo(Context context) {
        return "App version : " + getAppVersion(context)
                + "\nDevice : " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid : " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * MD5 hex of Settings.Secure.ANDROID_ID.
     */
    public static String getAndroidIdWithMD5(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // String.valueOf turns a null ID into the text "null", so a digest is still made.
            byte[] digest = md.digest(String.valueOf(androidId).getBytes("UTF-8"));
            // Signum 1 reads the digest as a positive number, and %032x pads with leading zeros,
            // so every result is 32 hex digits even when the first byte is below 0x10.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            LogUtil.e(TAG, e);
            // Any failure, such as a missing algorithm or encoding, reaches the caller as null.
            return null;
        }
    }

    public static void sendEmail(Activity activity, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Constants.ADMIN_EMAIL));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{Constants.ADMIN_EMAIL});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(activity, intent);
    }

    public static void showPlayStoreAppDetails(Activity activity, String packageName) {
        startActivity(activity, new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + packageName)));
    }

    public static void showOneStoreAppDetails(Activity activity, String packageName) {
        startActivity(activity, new Intent(Intent.ACTION_VIEW,
                Uri.parse("onestore://common/product/" + packageName)));
    }

    /**
     * Whether the Play services app is installed.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            // Only the package's presence is checked, not its version or whether it is enabled.
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void startActivity(Activity activity, Intent intent) {
        try {
            // When no app can handle the intent this only logs, and the caller gets no sign that
            // nothing opened.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, e);
        }
    }
}
