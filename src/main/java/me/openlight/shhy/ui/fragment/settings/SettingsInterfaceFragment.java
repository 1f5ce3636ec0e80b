/*
 * Builds the interface settings list and reacts to taps on its rows by position. Tapping the
 * left-hander row flips its checkbox, saves the preference and broadcasts the change. Tapping the
 * passcode row requires unlocking through PasscodeUnlockActivity when a password is set, and opens
 * SettingsPasscodeLockFragment only after a successful unlock. With no password it opens that
 * screen directly.
 */
package me.openlight.shhy.ui.fragment.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import me.openlight.shhy.App;
import me.openlight.shhy.R;
import me.openlight.shhy.common.CjEvent;
import me.openlight.shhy.common.util.LogUtil;
import me.openlight.shhy.common.util.PreferenceUtil;
import me.openlight.shhy.ga.TrackerKeys;
import me.openlight.shhy.ui.activity.HomeActivity;

import org.wordpress.passcodelock.AppLockManager;
import org.wordpress.passcodelock.PasscodeUnlockActivity;

public class SettingsInterfaceFragment extends BaseSettingsFragment {

    private final static String TAG = SettingsInterfaceFragment.class.getSimpleName();

    private List<Item> mItemList;

    @Override
    protected TrackerKeys.Screen getTrackerScreen() {
        return TrackerKeys.Screen.SETTINGS_INTERFACE;
    }

    @Override
    protected void init() {
        setupToolbar();

        // The order of these rows fixes the positions that onItemClick and onEvent switch on: 0 is
        // left-hander and 1 is passcode lock, so reordering rows means changing both switches.
        mItemList = new ArrayList<>();
        mItemList.add(new Item(R.string.pref_title_left_hander_enabled
                , R.string.pref_summary_left_hander_enabled
                , PreferenceUtil.getLeftHanderEnabled()
                , VIEW_TYPE_CHECK, true));
        // The value is on/off text, not a boolean. ACTION_PASSCODE_LOCK_CHANGED refreshes it when the
        // lock changes on the passcode screen.
        mItemList.add(new Item(R.string.pref_title_passcode_lock_enabled
                , -1
                , displayPasscodeLock()
                , VIEW_TYPE_TEXT, true));

        // Hands the rows to the inherited adapter, which renders them and later updates single
        // rows by index.
        mAdapter.setItem(mItemList);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0://left_hander
                // toggle returns the new state. It is saved before ACTION_LEFT_HANDER_CHANGED is
                // posted, so listeners read the updated preference.
                boolean checked = mAdapter.toggle(view, position);
                PreferenceUtil.setLeftHanderEnabled(checked);
                CjEvent.post(CjEvent.ACTION_LEFT_HANDER_CHANGED);
                break;
            case 1://passcode_lock
                // The lock state is read at tap time rather than from the row's on/off text, so it
                // reflects changes made on other screens.
                boolean value = AppLockManager.getInstance().getAppLock().isPasswordLocked();
                if (value) {
                    Intent intent = new Intent(getActivity(), PasscodeUnlockActivity.class);
                    // onActivityResult does not look at the request code, so a RESULT_OK coming
                    // back from this unlock screen is what opens the passcode settings.
                    startActivityForResult(intent, 12);
                } else {
                    HomeActivity.startActivity(getActivity(), SettingsPasscodeLockFragment.class);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.e(TAG, "onActivityResult[requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data + "]");
        // A cancelled or failed unlock leaves the user on this screen with nothing changed.
        if (resultCode == Activity.RESULT_OK) {
            HomeActivity.startActivity(getActivity(), SettingsPasscodeLockFragment.class);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.subtitle));
        toolbar.setTitle(R.string.settings_interface);
        toolbar.setBackgroundColor(App.get().getResources().getColor(R.color.primary));
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//back
                onBackPressed();
            }
        });
    }

    private String displayPasscodeLock() {
        // Example: with a password set this returns the R.string.on text; with none it returns the
        // R.string.off text.
        boolean locked = AppLockManager.getInstance().getAppLock().isPasswordLocked();
        return locked ? getString(R.string.on) : getString(R.string.off);
    }

    /**
     * SettingsPasscodeLockFragment posts ACTION_PASSCODE_LOCK_CHANGED whenever it redisplays the lock
     * state. This keeps row 1's label in step after returning from that screen.
     */
    public void onEvent(CjEvent event) {
        switch (event.getAction()) {
            case CjEvent.ACTION_PASSCODE_LOCK_CHANGED://passcode lock enabled changed
                // Only row 1's value text is replaced; the list itself is not rebuilt.
                mAdapter.setValue(1, displayPasscodeLock());
                break;
            default:
                break;
        }
    }
}
