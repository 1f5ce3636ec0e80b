/*
 * Stand-in for the passcode-lock library (org.wordpress.passcodelock, not served here), written
 * from its callers in this app: holds the one app lock.
 */
package org.wordpress.passcodelock;

import android.app.Application;

public class AppLockManager {
    private static AppLockManager sInstance;

    private AbstractAppLock mAppLock;

    public static synchronized AppLockManager getInstance() {
        if (sInstance == null) {
            sInstance = new AppLockManager();
        }
        return sInstance;
    }

    /**
     * Creates the default lock for the application once and starts watching its activities.
     */
    public void enableDefaultAppLockIfAvailable(Application application) {
        if (mAppLock == null) {
            mAppLock = new DefaultAppLock(application);
        }
    }

    public AbstractAppLock getAppLock() {
        return mAppLock;
    }
}
