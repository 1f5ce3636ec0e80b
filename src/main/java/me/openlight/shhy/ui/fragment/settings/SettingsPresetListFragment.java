/*
 * Shows the stored recording presets as a list and leads to editing, renaming or deleting them.
 * setupUI connects the list to an adapter that starts empty. onResume and the CjEvent codes for a
 * name change, creation or deletion call reload, which queries PresetRepo off the main thread and
 * swaps the result into the adapter. A tap, or the edit entry of the row menu, opens
 * SettingsPresetAddFragment with the preset's "_id" in a Bundle, while the toolbar's add action
 * opens it with no Bundle. A long press and each row's more icon both open showItemMoreMenu; the
 * icon gets there by posting an event that onEvent receives.
 */
package me.openlight.shhy.ui.fragment.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.openlight.shhy.App;
import me.openlight.shhy.R;
import me.openlight.shhy.audio.util.AudioUtil;
import me.openlight.shhy.common.CjEvent;
import me.openlight.shhy.common.Constants;
import me.openlight.shhy.db.PresetRepo;
import me.openlight.shhy.db.data.PresetDTO;
import me.openlight.shhy.ga.TrackerKeys;
import me.openlight.shhy.ui.DialogManager;
import me.openlight.shhy.ui.activity.HomeActivity;
import me.openlight.shhy.ui.fragment.BaseFragment;

public class SettingsPresetListFragment extends BaseFragment {
    private static final String TAG = SettingsPresetListFragment.class.getSimpleName();

    private Toolbar mToolbar;

    private ListView mList;
    /**
     * Created once in setupUI; reload replaces its items, and both click listeners read presets
     * from it by row position.
     */
    private SettingsPresetAdapter mAdapter;

    @Override
    protected TrackerKeys.Screen getTrackerScreen() {
        return TrackerKeys.Screen.SETTINGS_PRESET_LIST;
    }

    @Override
    protected int onCreateView() {
        return R.layout.fragment_settings_preset_list;
    }

    @Override
    protected void setupUI(View view) {
        setupToolbar();

        mList = (ListView) findViewById(android.R.id.list);
        // Starts with an empty, non-null list so getCount answers 0 until the first reload fills
        // it.
        mAdapter = new SettingsPresetAdapter(getActivity(), new ArrayList<PresetDTO>());
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position becomes the preset's database id under the "_id" key; the edit
                // entry in showItemMoreMenu builds the same Bundle with the same key.
                PresetDTO preset = mAdapter.getItem(position);
                long presetId = preset.get_id();
                Bundle b = new Bundle();
                b.putLong("_id", presetId);
                HomeActivity.startActivity(getActivity(), SettingsPresetAddFragment.class, b);
            }
        });

        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showItemMoreMenu(position);
                // Returning true consumes the long press, so the ordinary item click does not fire
                // as well.
                return true;
            }
        });
    }


    private void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setSubtitleTextColor(getResources().getColor(R.color.subtitle));

        mToolbar.setTitle(R.string.settings_preset);
        mToolbar.setBackgroundColor(App.get().getResources().getColor(R.color.primary));

        //back button for Toolbar event
        mToolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //Toolbar menu selector event
        mToolbar.inflateMenu(R.menu.menu_settings_preset);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Only action_add is handled; any other item id returns false and is reported as
                // unhandled.
                boolean handled = false;
                switch (menuItem.getItemId()) {
                    case R.id.action_add:
                        // No Bundle here, so the opened screen receives no "_id" to load.
                        HomeActivity.startActivity(getActivity(), SettingsPresetAddFragment.class);
                        handled = true;
                        break;
                }
                return handled;
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();


        // Reloading on every resume makes the list show changes made while another screen was in
        // front.
        reload();
    }

    //-----------------------------------------------------------------------------
    private void reload() {
        // The result type is the raw List; doInBackground narrows it to List<PresetDTO>, and
        // onPostExecute hands it to setItems unchecked.
        AsyncTask<Object, Void, List> reloadTask = new AsyncTask<Object, Void, List>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shown on the main thread before the query starts and dismissed in onPostExecute
                // once results arrive.
                showProgress();
            }

            @Override
            protected List<PresetDTO> doInBackground(Object... objects) {
                // No where clause or arguments are passed, so the repository is asked for its list
                // without a filter.
                String where = null;
                String[] whereArgs = null;
                return PresetRepo.get().getList(where, whereArgs);
            }

            @Override
            protected void onPostExecute(List list) {
                super.onPostExecute(list);
                dismissProgress();
                // setItems replaces the adapter's list, clears its checked map and redraws the
                // rows.
                mAdapter.setItems(list);
            }
        };
        // THREAD_POOL_EXECUTOR runs the query alongside other AsyncTasks rather than queuing it
        // behind them on the default serial executor.
        reloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showItemMoreMenu(final int position) {

        // Captured once as a final local, so the dialog acts on this preset even if a reload
        // changes the adapter before a choice is made.
        final PresetDTO preset = mAdapter.getItem(position);

        // Choices are matched by index in the switch below: 0 opens the name change dialog, 1 the
        // edit screen and 2 the delete dialog, so this array's order must stay in step with it.
        String[] menus = getResources().getStringArray(R.array.preset_long_click_menu);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(preset.getName());
        dialog.setItems(menus, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        dialog.dismiss();
                        DialogManager.showPresetNameChangeDialog(getActivity(), preset);
                        break;
                    case 1:
                        dialog.dismiss();
                        long presetId = preset.get_id();
                        Bundle b = new Bundle();
                        b.putLong("_id", presetId);
                        HomeActivity.startActivity(getActivity(), SettingsPresetAddFragment.class, b);
                        break;
                    case 2:
                        DialogManager.showPresetDeleteDialog(getActivity(), preset);
                        break;
                }
            }
        }).show();
    }

    /**
     * ACTION_MORE_BUTTON_CLICK carries the Integer row position posted by ViewHolder's more icon
     * and opens that row's menu. The other handled codes only trigger a reload.
     */
    public void onEvent(CjEvent e) {
        switch (e.getAction()) {
            // Rename, creation and deletion all refetch the whole list rather than patching the
            // adapter in place.
            case CjEvent.ACTION_CHANGE_NAME:
                reload();
                break;
            case CjEvent.ACTION_MORE_BUTTON_CLICK:
                showItemMoreMenu((Integer) e.getData());
                break;
            case CjEvent.ACTION_PRESET_CREATED:
                reload();
                break;
            case CjEvent.ACTION_PRESET_DELETED:
                reload();
                break;
        }
    }

    /**
     * Positions index straight into mItemList, and getItemId returns the position itself rather
     * than the preset's database id.
     */
    class SettingsPresetAdapter extends BaseAdapter {
        private Context mContext;
        private List<PresetDTO> mItemList;

        /**
         * Keyed by row position; checkItem only ever stores true and removes the entry to uncheck,
         * and setItems empties the map whenever the list is replaced.
         */
        private Map<Integer, Boolean> mCheckedMap = new HashMap<Integer, Boolean>();


        public SettingsPresetAdapter(Context context, List<PresetDTO> itemList) {
            this.mContext = context;
            this.mItemList = itemList;
        }

        /**
         * The adapter owns the list it is given: the previous one is cleared here, so a caller
         * still holding a reference to it would see it emptied.
         */
        public void setItems(List<PresetDTO> items) {
            if (mItemList != null) {
                mItemList.clear();
                mItemList = null;
            }
            mCheckedMap.clear();
            mItemList = items;
            notifyDataSetChanged();
        }

        public Map<Integer, Boolean> getCheckedMap() {
            return mCheckedMap;
        }

        public int getCount() {
            return this.mItemList.size();
        }

        public PresetDTO getItem(int i) {
            return this.mItemList.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(final int position, View convertView, ViewGroup vg) {
            View view = convertView;
            ViewHolder holder;
            if (view == null) {
                // Inflated without a parent, so the layout root's params are ignored; the new
                // ViewHolder is kept in the tag for reuse when the row is recycled.
                view = LayoutInflater.from(mContext).inflate(R.layout.item_preset, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Binding runs on both paths, so a recycled row shows the data and more-icon position
            // of its new row.
            holder.bind(position, mItemList.get(position));

            return view;
        }

        /**
         * Toggles a position: absent becomes true, true is removed, and a stored false becomes
         * true. Example: calling checkItem(3) twice leaves no entry for 3.
         */
        public void checkItem(int position) {
            if (mCheckedMap.containsKey(position)) {
                Boolean isChecked = mCheckedMap.get(position);
                if (isChecked == true) {
                    mCheckedMap.remove(position);
                } else {
                    mCheckedMap.put(position, !isChecked);
                }
            } else {
                mCheckedMap.put(position, true);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's child views once per inflated row so getView does not repeat findViewById
     * calls.
     */
    public static class ViewHolder {

        View root;

        TextView name;
        TextView recordingFormat;
        TextView samplingRate;
        TextView bitRate;
        TextView channel;

        ImageView more;

        public ViewHolder(View view) {
            root = view;
            name = (TextView) view.findViewById(R.id.name);
            recordingFormat = (TextView) view.findViewById(R.id.recordingFormat);
            samplingRate = (TextView) view.findViewById(R.id.samplingRate);
            bitRate = (TextView) view.findViewById(R.id.bitRate);
            channel = (TextView) view.findViewById(R.id.channel);


            more = (ImageView) view.findViewById(R.id.more);


        }

        public void bind(final int position, PresetDTO item) {

            // A new listener is set on every bind so the posted position matches the row currently
            // shown in this recycled view, which onEvent's ACTION_MORE_BUTTON_CLICK case then
            // reads.
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CjEvent.post(CjEvent.ACTION_MORE_BUTTON_CLICK, position);
                }
            });


            name.setText(item.getName());

            recordingFormat.setText(item.getRecordingFormat());
            // Example: a sampling rate of 44100 is shown as "44100Hz".
            samplingRate.setText(item.getSamplingRate() + "Hz");
            // bitRate is hidden for WAV and shown for AAC, e.g. 128 as "128kbps"; for any other
            // format its visibility and text stay as the recycled row left them.
            if (Constants.RECORDING_FORMAT_WAV.equals(item.getRecordingFormat())) {
                bitRate.setVisibility(View.GONE);
            } else if (Constants.RECORDING_FORMAT_AAC.equals(item.getRecordingFormat())) {
                bitRate.setVisibility(View.VISIBLE);
                bitRate.setText(item.getBitRate() + "kbps");
            }
            channel.setText(AudioUtil.displayChannel(App.get(), item.getChannel()));

            // The same two-way format check picks the badge background; other formats keep
            // whatever background the row had.
            if (TextUtils.equals(item.getRecordingFormat(), Constants.RECORDING_FORMAT_WAV)) {
                recordingFormat.setBackgroundResource(R.drawable.shape_recording_format_wav_circle);
            } else if (TextUtils.equals(item.getRecordingFormat(), Constants.RECORDING_FORMAT_AAC)) {
                recordingFormat.setBackgroundResource(R.drawable.shape_recording_format_aac_circle);
            }

        }

    }


}
