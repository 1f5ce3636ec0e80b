/*
 * Stand-in for the passcode-lock library (org.wordpress.passcodelock, not served here): the
 * preference screen that SettingsPasscodeLockFragment makes and gives arguments to. This app
 * shows its own rows, so the fragment shows nothing of its own.
 */
package org.wordpress.passcodelock;

import android.app.Fragment;

public class PasscodePreferenceFragment extends Fragment {
}
