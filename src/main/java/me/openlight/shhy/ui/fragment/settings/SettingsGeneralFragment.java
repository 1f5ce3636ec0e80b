/*
 * Builds the general settings list from stored preferences and writes each change back as the user
 * interacts. init reads every preference into an Item in a fixed order, and both onItemClick and
 * onEvent address rows by that same position, so reordering or inserting rows in init means
 * updating both switches. Check rows toggle in the adapter and the new state is saved, and some of
 * them also post a CjEvent. Text rows open a dialog, and onEvent later refreshes the shown value
 * when the matching change action arrives.
 */
package me.openlight.shhy.ui.fragment.settings;

import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import me.openlight.shhy.App;
import me.openlight.shhy.R;
import me.openlight.shhy.common.CjEvent;
import me.openlight.shhy.common.util.PreferenceUtil;
import me.openlight.shhy.ga.TrackerKeys;
import me.openlight.shhy.ui.DialogManager;

public class SettingsGeneralFragment extends BaseSettingsFragment {

    /**
     * The row list handed to the adapter, which copies it in setItem.
     */
    private List<Item> mItemList;

    @Override
    protected TrackerKeys.Screen getTrackerScreen() {
        return TrackerKeys.Screen.SETTINGS_GENERAL;
    }

    @Override
    protected void init() {
        // The toolbar is set up here because setupUI calls init after the views are found.
        setupToolbar();

        mItemList = new ArrayList<>();

        mItemList.add(new Item(R.string.pref_title_recording_filename_write_directly_enabled,
                R.string.pref_summary_recording_filename_write_directly_enabled,
                PreferenceUtil.getRecordingFilenameWriteDirectlyEnabled(), VIEW_TYPE_CHECK, true));

        // -1 means the row has no description, and getView hides that line.
        mItemList.add(new Item(R.string.pref_title_file_name_prefix,
                -1,
                PreferenceUtil.getFileNamePrefix(), VIEW_TYPE_TEXT, true));

        mItemList.add(new Item(R.string.pref_title_file_name_datetime_suffix,
                R.string.pref_summary_file_name_datetime_suffix,
                PreferenceUtil.getFileNameDatetimeSuffixEnabled(), VIEW_TYPE_CHECK, true));

        mItemList.add(new Item(R.string.pref_title_record_on_start_enabled,
                R.string.pref_summary_record_on_start_enabled,
                PreferenceUtil.getRecordOnStartEnabled(), VIEW_TYPE_CHECK, true));

        mItemList.add(new Item(R.string.pref_title_recording_auto_stop_enabled,
                R.string.pref_summary_recording_auto_stop_enabled,
                PreferenceUtil.getRecordingAutoStopEnabled(), VIEW_TYPE_CHECK, true));

        // The minutes and alarm rows start enabled only when auto stop is on, matching what case 4
        // of onItemClick applies later.
        mItemList.add(new Item(R.string.pref_title_recording_auto_stop_minutes,
                -1,
                displayRecordingAutoStopMinutes(), VIEW_TYPE_TEXT,
                PreferenceUtil.getRecordingAutoStopEnabled()));

        mItemList.add(new Item(R.string.pref_title_recording_auto_stop_alarm,
                R.string.pref_summary_recording_auto_stop_alarm,
                PreferenceUtil.getRecordingAutoStopAlarm(), VIEW_TYPE_CHECK,
                PreferenceUtil.getRecordingAutoStopEnabled()));

        mItemList.add(new Item(R.string.pref_title_keep_screen_on_enabled,
                R.string.pref_summary_keep_screen_on_enabled,
                PreferenceUtil.getKeepScreenOnEnabled(), VIEW_TYPE_CHECK, true));

        mItemList.add(new Item(R.string.pref_title_show_notification_enabled,
                R.string.pref_summary_show_notification_enabled,
                PreferenceUtil.getShowNotificationEnabled(), VIEW_TYPE_CHECK, true));

        mAdapter.setItem(mItemList);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                // toggle flips the row's shown state and returns the result, so the preference is
                // saved with the value the user now sees.
                PreferenceUtil.setRecordingFilenameWriteDirectlyEnabled(mAdapter.toggle(view, position));
                break;
            case 1:
                // Text rows are not toggled; the dialog changes the preference, and the row
                // updates when onEvent receives the prefix-changed action.
                DialogManager.showSettingsFileNamePrefix(getActivity());
                break;
            case 2:
                boolean enabled = mAdapter.toggle(view, position);
                PreferenceUtil.setFileNameDatetimeSuffixEnabled(enabled);
                // Posting the action lets code outside this screen react to the change.
                CjEvent.post(CjEvent.ACTION_FILE_NAME_DATETIME_SUFFIX_CHANGED);
                break;
            case 3:
                enabled = mAdapter.toggle(view, position);
                PreferenceUtil.setRecordOnStartEnabled(enabled);
                break;
            case 4:
                enabled = mAdapter.toggle(view, position);
                PreferenceUtil.setRecordingAutoStopEnabled(enabled);
                // the minutes and alarm rows depend on auto stop
                mAdapter.setEnabled(position + 1, enabled);
                // position + 1 and position + 2 are rows 5 and 6; turning auto stop off dims both
                // to 30%, and turning it on restores them.
                mAdapter.setEnabled(position + 2, enabled);
                break;
            case 5:
                DialogManager.showSettingsAutoStopMinutes(getActivity());
                break;
            case 6:
                PreferenceUtil.setRecordingAutoStopAlarm(mAdapter.toggle(view, position));
                break;
            case 7:
                enabled = mAdapter.toggle(view, position);
                PreferenceUtil.setKeepScreenOnEnabled(enabled);
                CjEvent.post(CjEvent.ACTION_KEEP_SCREEN_ON_CHANGED);
                break;
            case 8:
                enabled = mAdapter.toggle(view, position);
                PreferenceUtil.setShowNotificationEnabled(enabled);
                CjEvent.post(CjEvent.ACTION_SHOW_NOTIFICATION_CHANGED);
                break;
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.subtitle));

        toolbar.setTitle(R.string.settings_general);
        toolbar.setBackgroundColor(App.get().getResources().getColor(R.color.primary));
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Only the two text rows change outside the list, so only their actions are handled.
     */
    public void onEvent(CjEvent event) {
        switch (event.getAction()) {
            case CjEvent.ACTION_FILE_NAME_PREFIX_CHANGED:
                // Row 1 is the file name prefix row; the freshly read preference replaces its
                // text.
                setValue(1, PreferenceUtil.getFileNamePrefix());
                break;
            case CjEvent.ACTION_AUTO_STOP_MINUTES:
                // Row 5 is the auto stop minutes row, refreshed with the same formatting that init
                // uses.
                setValue(5, displayRecordingAutoStopMinutes());
                break;
        }
    }

    /**
     * Appends the minutes string directly after the stored number, so a value of 30 shows as 30
     * followed by that string, with no separator added here.
     */
    private String displayRecordingAutoStopMinutes() {
        return PreferenceUtil.getRecordingAutoStopMinutes() + getString(R.string.minutes);
    }
}
