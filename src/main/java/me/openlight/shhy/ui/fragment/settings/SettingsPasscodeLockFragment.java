/*
 * Shows two rows for the app passcode lock: a checkbox for whether a password is set, and a
 * change-passcode row that is enabled only while one is. Turning the lock off clears the password
 * at once. Turning it on, or changing it, launches PasscodeManagePasswordActivity with a "type"
 * extra of 0 from the host activity. After each change, displayPasscodeLock re-syncs both rows
 * from AppLockManager's shared app lock and broadcasts ACTION_PASSCODE_LOCK_CHANGED, which
 * SettingsInterfaceFragment listens for. The lock state lives in AppLockManager, not in this
 * fragment.
 */
package me.openlight.shhy.ui.fragment.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.openlight.shhy.App;
import me.openlight.shhy.R;
import me.openlight.shhy.common.CjEvent;
import me.openlight.shhy.common.util.LogUtil;
import me.openlight.shhy.ga.TrackerKeys;

import org.wordpress.passcodelock.AbstractAppLock;
import org.wordpress.passcodelock.AppLockManager;
import org.wordpress.passcodelock.PasscodeManagePasswordActivity;
import org.wordpress.passcodelock.PasscodePreferenceFragment;

public class SettingsPasscodeLockFragment extends BaseSettingsFragment {

    private final static String TAG = SettingsPasscodeLockFragment.class.getSimpleName();

    private PasscodePreferenceFragment mPasscodePreferenceFragment;

    /**
     * Separate codes let onActivityResult tell the enable flow (101) from the change flow (102).
     */
    private static final int REQUEST_CODE_PASSCODE_LOCK = 101;
    private static final int REQUEST_CODE_CHANGE_PASSCODE = 102;
    
    private List<Item> mItemList;

    @Override
    protected TrackerKeys.Screen getTrackerScreen() {
        return TrackerKeys.Screen.SETTINGS_PASSCODE_LOCK;
    }

    @Override
    protected void init() {
        setupToolbar();
        setupHint();
        setupPasscode();

        mItemList = new ArrayList<>();
        // Row 0's value is a boolean, so the adapter shows it as a checked or unchecked box.
        mItemList.add(new Item(R.string.pref_title_passcode_lock_enabled
                , -1
                , AppLockManager.getInstance().getAppLock().isPasswordLocked()
                , VIEW_TYPE_CHECK, true));
        // Row 1 has no value text, and its last argument enables it only when a password already
        // exists, for example disabled on a first visit with no passcode.
        mItemList.add(new Item(R.string.pref_title_change_passcode
                , -1
                , null
                , VIEW_TYPE_TEXT, AppLockManager.getInstance().getAppLock().isPasswordLocked()));

        mAdapter.setItem(mItemList);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0://passcode_lock
                AbstractAppLock appLock = AppLockManager.getInstance().getAppLock();
                if (appLock.isPasswordLocked()) {
                    // Passing null removes the password, so the lock turns off without asking for
                    // the old code.
                    appLock.setPassword(null);
                    displayPasscodeLock();
                } else {
                    Intent intent = new Intent(getActivity(), PasscodeManagePasswordActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 0);
                    intent.putExtras(bundle);
                    // The checkbox is not flipped here; it changes only when displayPasscodeLock
                    // re-reads the lock state after a successful result.
                    getActivity().startActivityForResult(intent, REQUEST_CODE_PASSCODE_LOCK);
                }
                break;
            case 1://change_passcode
                Intent intent = new Intent(getActivity(), PasscodeManagePasswordActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("type", 0);
                intent.putExtras(bundle);
                // Uses the same intent and "type" extra as enabling the lock; only the request
                // code differs.
                getActivity().startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSCODE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.e(TAG, "onActivityResult[requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data + "]");
        // On a cancel nothing is redrawn, so the checkbox keeps showing the state it had before
        // the tap.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Both codes lead to the same refresh, because either flow may have changed whether a
        // password is set.
        switch (requestCode) {
            case REQUEST_CODE_PASSCODE_LOCK://passcode_lock
                displayPasscodeLock();
                break;
            case REQUEST_CODE_CHANGE_PASSCODE://change_passcode
                displayPasscodeLock();
                break;
            default:
                break;
        }
    }

    /**
     * Re-reads the real lock state instead of assuming the click succeeded. It then posts
     * ACTION_PASSCODE_LOCK_CHANGED so SettingsInterfaceFragment updates its on/off label.
     */
    private void displayPasscodeLock() {
        mAdapter.setValue(0, AppLockManager.getInstance().getAppLock().isPasswordLocked());
        // Row 1 is usable only while a password exists, so clearing the password greys it out.
        mAdapter.setEnabled(1, AppLockManager.getInstance().getAppLock().isPasswordLocked());

        // Posted after the rows are updated, so the interface screen's label matches what this
        // screen now shows.
        CjEvent.post(CjEvent.ACTION_PASSCODE_LOCK_CHANGED);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.subtitle));
        toolbar.setTitle(R.string.settings_passcode_lock);
        toolbar.setBackgroundColor(App.get().getResources().getColor(R.color.primary));
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//back
                onBackPressed();
            }
        });
    }

    private void setupHint() {
        TextView hint = (TextView) findViewById(R.id.hint);
        hint.setText(R.string.settings_passcode_lock_hint);
        // The hint view is made visible here so this screen shows the passcode explanation above
        // the list.
        hint.setVisibility(View.VISIBLE);
    }

    private void setupPasscode() {
        Bundle passcodeArgs = new Bundle();
        mPasscodePreferenceFragment = new PasscodePreferenceFragment();
        mPasscodePreferenceFragment.setArguments(passcodeArgs);
    }
}
