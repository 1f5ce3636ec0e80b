/*
 * Stand-in for the passcode-lock library (org.wordpress.passcodelock, not served here): the
 * lock's contract as this app and the stand-in's own screens use it.
 */
package org.wordpress.passcodelock;

public abstract class AbstractAppLock {

    public abstract boolean isPasswordLocked();

    /**
     * Sets the passcode; null turns the lock off.
     */
    public abstract void setPassword(String password);

    public abstract boolean verifyPassword(String password);

    /**
     * Called by the unlock screen after a good passcode, so the app is not asked again at once.
     */
    public abstract void unlocked();
}
