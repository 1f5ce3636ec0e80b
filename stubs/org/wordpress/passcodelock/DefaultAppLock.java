/*
 * Stand-in for the passcode-lock library (org.wordpress.passcodelock, not served here): keeps a
 * salted SHA-256 of the passcode in the app's preferences and shows PasscodeUnlockActivity when
 * an activity of the app comes to the front after the app has been in the background (or at the
 * app's first activity).
 */
package org.wordpress.passcodelock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

class DefaultAppLock extends AbstractAppLock implements Application.ActivityLifecycleCallbacks {
    private static final String PREFERENCES = "passcodelock";
    private static final String KEY_HASH = "hash";
    private static final String KEY_SALT = "salt";

    private final Application mApplication;
    private final SharedPreferences mPreferences;
    private int mStartedActivities;
    private boolean mUnlocked;

    DefaultAppLock(Application application) {
        mApplication = application;
        mPreferences = application.getSharedPreferences(PREFERENCES, Application.MODE_PRIVATE);
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public boolean isPasswordLocked() {
        return mPreferences.contains(KEY_HASH);
    }

    @Override
    public void setPassword(String password) {
        if (password == null) {
            mPreferences.edit().remove(KEY_HASH).remove(KEY_SALT).apply();
            return;
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        String saltText = Base64.encodeToString(salt, Base64.NO_WRAP);
        mPreferences.edit().putString(KEY_SALT, saltText).putString(KEY_HASH, hash(saltText, password)).apply();
        mUnlocked = true;
    }

    @Override
    public boolean verifyPassword(String password) {
        String saltText = mPreferences.getString(KEY_SALT, null);
        return password != null && saltText != null
                && hash(saltText, password).equals(mPreferences.getString(KEY_HASH, null));
    }

    @Override
    public void unlocked() {
        mUnlocked = true;
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.encodeToString(digest.digest((salt + password).getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isLockScreen(Activity activity) {
        return activity instanceof PasscodeUnlockActivity || activity instanceof PasscodeManagePasswordActivity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mStartedActivities++ == 0 && !isLockScreen(activity)) {
            // The app comes to the front: it was in the background, or this is its first screen.
            mUnlocked = false;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isPasswordLocked() && !mUnlocked && !isLockScreen(activity)) {
            // One unlock screen at a time: a shown one is brought back to the front.
            Intent intent = new Intent(activity, PasscodeUnlockActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
