/*
 * Edits the four audio settings of a recording preset: format, sampling rate, bit rate and
 * channel. It edits a new preset, or an existing one loaded from PresetRepo when an "_id" argument
 * is passed. Each row holds display text. A tap opens a DialogManager picker seeded with that text
 * converted back through AudioUtil, and the picker's choice returns as a CjEvent that updates the
 * row. The toolbar's complete action asks for a name or a confirmation, and the resulting event
 * reads all four rows back into a PresetDTO, stores it and closes the screen.
 */
package me.openlight.shhy.ui.fragment.settings;

import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.openlight.shhy.App;
import me.openlight.shhy.R;
import me.openlight.shhy.audio.util.AudioUtil;
import me.openlight.shhy.common.CjEvent;
import me.openlight.shhy.common.Constants;
import me.openlight.shhy.db.PresetRepo;
import me.openlight.shhy.db.data.PresetDTO;
import me.openlight.shhy.ga.TrackerKeys;
import me.openlight.shhy.ui.DialogManager;

public class SettingsPresetAddFragment extends BaseSettingsFragment {

    private final static String TAG = SettingsPresetAddFragment.class.getSimpleName();

    /**
     * Row indexes must match the order in which init adds the items, since clicks, change events
     * and both save paths address rows by these numbers.
     */
    private static final int IDX_RECORDING_FORMAT = 0;
    private static final int IDX_SAMPLING_RATE = 1;
    private static final int IDX_BIT_RATE = 2;
    private static final int IDX_CHANNEL = 3;

    private Toolbar mToolbar;

    private List<Item> mItemList;
    /**
     * Set in init only when an existing preset id arrives; it picks the toolbar title and which
     * dialog the complete action shows, and it implies that mPresetDTOModified is loaded.
     */
    private boolean mIsPresetModified;
    private PresetDTO mPresetDTOModified;

    @Override
    protected TrackerKeys.Screen getTrackerScreen() {
        return TrackerKeys.Screen.SETTINGS_PRESET_ADD;
    }

    @Override
    protected void init() {
        // Defaults for a new preset; an existing preset's values replace them below.
        String recordingFormat = Constants.DEFAULT_RECORDING_FORMAT;
        int samplingRate = Constants.DEFAULT_SAMPLING_RATE_1;
        int bitRate = Constants.DEFAULT_BIT_RATE_1;
        int channel = Constants.DEFAULT_CHANNEL;

        // -1 means no id was passed, so the screen is in add mode; getArguments() is dereferenced
        // directly, so the fragment needs an arguments Bundle even when adding.
        long presetIdModified = getArguments().getLong("_id", -1);
        if(presetIdModified != -1){
            mIsPresetModified = true;
            // The loaded preset seeds the rows and is kept so the modify path can reuse its id,
            // name and selected flag.
            mPresetDTOModified = PresetRepo.get().get(presetIdModified);
            recordingFormat = mPresetDTOModified.getRecordingFormat();
            samplingRate = mPresetDTOModified.getSamplingRate();
            bitRate = mPresetDTOModified.getBitRate();
            channel = mPresetDTOModified.getChannel();
        }

        mItemList = new ArrayList<>();
        mItemList.add(new Item(R.string.pref_title_recording_format
                , -1
                , AudioUtil.displayRecordingFormat(recordingFormat)
                , VIEW_TYPE_TEXT, true));
        mItemList.add(new Item(R.string.pref_title_sampling_rate
                , -1
                , AudioUtil.displaySamplingRate(samplingRate)
                , VIEW_TYPE_TEXT, true));
        // The bit rate row starts disabled when the format is WAV, so editing a WAV preset shows
        // it greyed out.
        mItemList.add(new Item(R.string.pref_title_bit_rate
                , -1
                , AudioUtil.displayBitRate(bitRate)
                , VIEW_TYPE_TEXT, !TextUtils.equals(recordingFormat, Constants.RECORDING_FORMAT_WAV)));
        mItemList.add(new Item(R.string.pref_title_channel
                , -1
                , AudioUtil.displayChannel(App.get(), channel)
                , VIEW_TYPE_TEXT, true));

        mAdapter.setItem(mItemList);

        // Toolbar setup runs after mIsPresetModified and mPresetDTOModified are set, because it
        // reads both for the title and subtitle.
        setupToolbar();
    }

    private void setupToolbar(){
        // The subtitle stays empty in add mode; in modify mode it shows the preset's name.
        String subtitle = "";
        if(mIsPresetModified){
            subtitle = mPresetDTOModified.getName();
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setVisibility(View.VISIBLE);
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setSubtitleTextColor(getResources().getColor(R.color.subtitle));
        if(mIsPresetModified){
            mToolbar.setTitle(R.string.settings_preset_modify);
        }else {
            mToolbar.setTitle(R.string.settings_preset_add);
        }
        mToolbar.setSubtitle(subtitle);
        mToolbar.setBackgroundColor(App.get().getResources().getColor(R.color.primary));
        mToolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//back
                onBackPressed();
            }
        });

        // The complete action does not save directly; it opens a dialog, and saving happens when
        // that dialog posts an event back to onEvent.
        mToolbar.inflateMenu(R.menu.menu_settings_preset_add);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = false;
                switch (item.getItemId()){
                    case R.id.action_complete:
                        handled = true;
                        if(mIsPresetModified){
                            DialogManager.showPresetModifyDialog(getActivity(), mPresetDTOModified.getName());
                        }else {
                            DialogManager.showSettingsPresetName(getActivity());
                        }
                        break;
                    default:
                        break;
                }
                // Returning false for other menu items leaves the click unconsumed.
                return handled;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case IDX_RECORDING_FORMAT://recording_format
                // Each picker gets the current selection by converting the row's display text back
                // to a raw value, for example sampling-rate text parsed to an int and then turned
                // into a String for the dialog.
                DialogManager.showSettingsRecordingFormatDialog(getActivity(), AudioUtil.getRecordingFormat((String)getValue(IDX_RECORDING_FORMAT)));
                break;
            case IDX_SAMPLING_RATE://sampling_rate
                DialogManager.showSettingsSamplingRateDialog(getActivity(), String.valueOf(AudioUtil.getSamplingRate((String)getValue(IDX_SAMPLING_RATE))));
                break;
            case IDX_BIT_RATE://bit_rate
                DialogManager.showSettingsBitRateDialog(getActivity(), String.valueOf(AudioUtil.getBitRate((String)getValue(IDX_BIT_RATE))));
                break;
            case IDX_CHANNEL://channel
                DialogManager.showSettingsChannelDialog(getActivity(), String.valueOf(AudioUtil.getChannel(App.get(), (String)getValue(IDX_CHANNEL))));
                break;
            default:
                break;
        }
    }

    /**
     * The format, sampling rate, bit rate and channel events carry the chosen value as a String.
     * The numeric ones go through Integer.parseInt, which throws on non-numeric data.
     */
    public void onEvent(CjEvent event) {
        switch (event.getAction()) {
            case CjEvent.ACTION_RECORDING_FORMAT_CHANGED://recording format changed
                String value = (String) event.getData();
                setValue(IDX_RECORDING_FORMAT, AudioUtil.displayRecordingFormat(value));
                // Choosing WAV disables the bit rate row, and any other format enables it again.
                mAdapter.setEnabled(IDX_BIT_RATE, !TextUtils.equals(Constants.RECORDING_FORMAT_WAV, value));
                break;
            case CjEvent.ACTION_SAMPLING_RATE_CHANGED://sampling rate changed
                value = (String) event.getData();
                setValue(IDX_SAMPLING_RATE, AudioUtil.displaySamplingRate(Integer.parseInt(value)));
                break;
            case CjEvent.ACTION_BIT_RATE_CHANGED://bit rate changed
                value = (String) event.getData();
                setValue(IDX_BIT_RATE, AudioUtil.displayBitRate(Integer.parseInt(value)));
                break;
            case CjEvent.ACTION_CHANNEL_CHANGED://channel changed
                value = (String) event.getData();
                setValue(IDX_CHANNEL, AudioUtil.displayChannel(App.get(), Integer.parseInt(value)));
                break;
            case CjEvent.ACTION_PRESET_ADD://preset name confirmed
                // The name typed in the preset-name dialog.
                String name = (String) event.getData();

                // Values are read from the rows' display text, so whatever the dialogs last set is
                // what gets stored.
                String recordingFormat = AudioUtil.getRecordingFormat((String) getValue(IDX_RECORDING_FORMAT));
                int samplingRate = AudioUtil.getSamplingRate((String) getValue(IDX_SAMPLING_RATE));
                int bitRate = AudioUtil.getBitRate((String) getValue(IDX_BIT_RATE));
                int channel = AudioUtil.getChannel(App.get(), (String) getValue(IDX_CHANNEL));

                PresetDTO p = new PresetDTO();
                p.setName(name);
                p.setRecordingFormat(recordingFormat);
                p.setSamplingRate(samplingRate);
                // A WAV preset leaves the bit rate unset on the DTO, even though the row still
                // holds a value.
                if (!TextUtils.equals(recordingFormat, Constants.RECORDING_FORMAT_WAV)) {
                    p.setBitRate(bitRate);
                }
                p.setChannel(channel);
                // The creation time is the moment of saving.
                p.setCreatedAt(System.currentTimeMillis());

                Toast.makeText(App.get(), App.get().getString(R.string.msg_preset_modified, p.getName()), Toast.LENGTH_SHORT).show();

                // The new preset is inserted before finish closes the screen.
                PresetRepo.get().insert(p);
                finish();
                break;
            case CjEvent.ACTION_PRESET_MODIFIED://preset modification confirmed
                recordingFormat = AudioUtil.getRecordingFormat((String) getValue(IDX_RECORDING_FORMAT));
                samplingRate = AudioUtil.getSamplingRate((String) getValue(IDX_SAMPLING_RATE));
                bitRate = AudioUtil.getBitRate((String) getValue(IDX_BIT_RATE));
                channel = AudioUtil.getChannel(App.get(), (String) getValue(IDX_CHANNEL));

                // A fresh DTO copies the original id, name and selected flag, so the update
                // targets the same record without renaming or deselecting it.
                p = new PresetDTO();
                p.set_id(mPresetDTOModified.get_id());
                p.setName(mPresetDTOModified.getName());
                p.setSelected(mPresetDTOModified.getSelected());
                p.setRecordingFormat(recordingFormat);
                p.setSamplingRate(samplingRate);
                if (!TextUtils.equals(recordingFormat, Constants.RECORDING_FORMAT_WAV)) {
                    p.setBitRate(bitRate);
                }
                p.setChannel(channel);
                // createdAt is reset to the save time on every modification.
                p.setCreatedAt(System.currentTimeMillis());

                Toast.makeText(App.get(), App.get().getString(R.string.msg_preset_modified, p.getName()), Toast.LENGTH_SHORT).show();

                PresetRepo.get().update(p);
                finish();
                break;
            default:
                break;
        }
    }
}
