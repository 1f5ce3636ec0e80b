/*
 * Settings home screen: a toolbar with a back arrow above a list of settings sections, each row
 * built from an Item that holds string and drawable resource ids. A row's id is its name string
 * resource. The click handler switches on that id to open the matching settings fragment through
 * HomeActivity, or, for the restore row, to ask for confirmation and restore the recording data.
 * The restore row appears only when PreferenceUtil reports the recordings as synchronized. It is
 * removed from the adapter once CjUtil reports the restored data as valid.
 */
package me.openlight.shhy.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.openlight.shhy.App;
import me.openlight.shhy.R;
import me.openlight.shhy.common.util.CjUtil;
import me.openlight.shhy.common.util.PreferenceUtil;
import me.openlight.shhy.ga.TrackerKeys;
import me.openlight.shhy.ui.activity.HomeActivity;
import me.openlight.shhy.ui.fragment.settings.SettingsFolderFragment;
import me.openlight.shhy.ui.fragment.settings.SettingsGeneralFragment;
import me.openlight.shhy.ui.fragment.settings.SettingsInterfaceFragment;
import me.openlight.shhy.ui.fragment.settings.SettingsPresetListFragment;

public class SettingsHomeFragment extends BaseFragment {
    private ListView mList;
    private SettingsHomeAdapter mAdapter;

    @Override
    protected TrackerKeys.Screen getTrackerScreen() {
        return TrackerKeys.Screen.SETTINGS_HOME;
    }

    @Override
    protected int onCreateView() {
        return R.layout.fragment_settings;
    }

    @Override
    protected void setupUI(View root) {
        setupToolbar();

        // findViewById reads the root that BaseFragment inflated from fragment_settings, which is
        // why this lookup works inside setupUI.
        mList = (ListView) findViewById(android.R.id.list);

        // The order of these calls is the display order; only the restore row carries a
        // description.
        List<Item> itemList = new ArrayList<Item>();
        itemList.add(new Item(R.string.settings_preset, R.drawable.ic_action_av_mic));
        itemList.add(new Item(R.string.general, R.drawable.ic_action_image_tune));
        itemList.add(new Item(R.string._interface, R.drawable.ic_action_action_language));
        itemList.add(new Item(R.string.settings_folder, R.drawable.ic_action_file_folder_dark));

        if (PreferenceUtil.isRecordingSynchronized()) {
            itemList.add(new Item(R.string.settings_restore_recording_data, R.string.settings_restore_recording_data_desc, R.drawable.ic_action_sync));
        }

        mAdapter = new SettingsHomeAdapter(getActivity(), itemList);
        mList.setAdapter(mAdapter);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemId returns the row's name string id, so each case is a string resource;
                // an id with no matching case does nothing.
                switch ((int) id) {
                    case R.string.settings_preset:
                        HomeActivity.startActivity(getActivity(), SettingsPresetListFragment.class);
                        break;
                    case R.string._interface:
                        HomeActivity.startActivity(getActivity(), SettingsInterfaceFragment.class);
                        break;
                    case R.string.general:
                        HomeActivity.startActivity(getActivity(), SettingsGeneralFragment.class);
                        break;
                    case R.string.settings_folder:
                        HomeActivity.startActivity(getActivity(), SettingsFolderFragment.class);
                        break;
                    case R.string.settings_restore_recording_data:
                        restoreDatabase();
                        break;
                }
            }
        });

    }

    /**
     * On confirm, the restore and the validation run synchronously inside the click handler,
     * between showProgress and dismissProgress. The restored-data toast is shown whether or not
     * validation passes.
     */
    private void restoreDatabase() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        dialog.setMessage(R.string.dialog_restore_recording_data_content);
        dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showProgress();
                CjUtil.restoreDatabase();
                dismissProgress();
                Toast.makeText(App.get(), R.string.msg_recording_data_restored, Toast.LENGTH_SHORT).show();
                // If validation passes, the restore row is dropped so the list stops offering it;
                // otherwise the row stays for another attempt.
                if(CjUtil.checkRecordingDataValidation()) {
                    mAdapter.removeItem(R.string.settings_restore_recording_data);
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);

        dialog.show();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.settings);
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setBackgroundColor(App.get().getResources()
                .getColor(R.color.primary));
        toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the list it is given, not a copy, so addItem and removeItem also change the caller's
     * list.
     */
    private class SettingsHomeAdapter extends BaseAdapter {
        private Context mContext;
        private List<Item> mItemList;

        public SettingsHomeAdapter(Context context, List<Item> itemList) {
            mContext = context;
            mItemList = itemList;
        }

        public void addItem(Item item) {
            mItemList.add(item);
            notifyDataSetChanged();
        }

        /**
         * Removes only the first row whose name equals id; if no row matches, the list is
         * unchanged but the view is still refreshed.
         */
        public void removeItem(int id) {
            for (int i = 0; i < mItemList.size(); i++) {
                if (mItemList.get(i).name == id) {
                    mItemList.remove(i);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The name string id doubles as the row id that the click listener switches on.
            return mItemList.get(position).name;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Ignores convertView and inflates a new row on every call.
            View v = LayoutInflater.from(mContext).inflate(R.layout.item_settings_home, null);

            ImageView iconImage = (ImageView) v.findViewById(R.id.icon);
            TextView nameTxt = (TextView) v.findViewById(R.id.name);
            TextView descTxt = (TextView) v.findViewById(R.id.desc);

            Item item = mItemList.get(position);
            nameTxt.setText(item.name);
            // A value of zero, the default for an unset int, hides the icon; desc below works the
            // same way, hiding the description when the two-argument constructor left it at 0.
            if (item.iconResId > 0) {
                iconImage.setImageResource(item.iconResId);
                iconImage.setVisibility(View.VISIBLE);
            } else {
                iconImage.setVisibility(View.GONE);
            }

            if (item.desc > 0) {
                descTxt.setText(item.desc);
                descTxt.setVisibility(View.VISIBLE);
            } else {
                descTxt.setVisibility(View.GONE);
            }

            return v;
        }
    }

    /**
     * Holds resource ids only: name and desc are string ids, and iconResId is a drawable id.
     */
    private class Item {
        public int name;
        public int iconResId;
        public int desc;

        /**
         * desc stays 0 with this constructor, which getView treats as having no description.
         */
        public Item(int name, int iconResId) {
            this.name = name;
            this.iconResId = iconResId;
        }

        public Item(int name, int desc, int iconResId) {
            this.name = name;
            this.desc = desc;
            this.iconResId = iconResId;
        }
    }
}
