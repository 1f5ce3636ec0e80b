/*
 * Shows every folder with its record count, marks the selected folder, and lets the user select,
 * create, rename or delete folders. reload loads data off the main thread: it joins the folder
 * list with per-folder record counts into FolderDetailInfo rows and hands them to
 * SettingsFolderAdapter. reload runs on resume, after a folder is selected, and when onEvent
 * receives a folder created, deleted or renamed action. Tapping a row saves the selection in the
 * background. A long press or the row's more icon opens a rename/delete menu, which refuses to act
 * while RecorderService reports that it is recording.
 */
package me.openlight.shhy.ui.fragment.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.openlight.shhy.App;
import me.openlight.shhy.R;
import me.openlight.shhy.common.CjEvent;
import me.openlight.shhy.component.RecorderService;
import me.openlight.shhy.db.FolderRepo;
import me.openlight.shhy.db.RecordRepo;
import me.openlight.shhy.db.data.FolderDTO;
import me.openlight.shhy.db.data.RecordCountInFolderDTO;
import me.openlight.shhy.ga.TrackerKeys;
import me.openlight.shhy.ui.DialogManager;
import me.openlight.shhy.ui.fragment.BaseFragment;

public class SettingsFolderFragment extends BaseFragment {

    private static final String TAG = SettingsFolderFragment.class.getSimpleName();

    private ListView mList;
    private SettingsFolderAdapter mAdapter;
    private Toolbar mToolbar;

    @Override
    protected TrackerKeys.Screen getTrackerScreen() {
        return TrackerKeys.Screen.SETTINGS_FOLDER;
    }

    @Override
    protected int onCreateView() {
        return R.layout.fragment_settings_folder;
    }

    @Override
    protected void setupUI(View view) {

        setupToolbar();

        mList = (ListView) findViewById(android.R.id.list);

        // Starts with an empty list so getCount works before the first reload finishes.
        mAdapter = new SettingsFolderAdapter(getActivity(), new ArrayList<FolderDetailInfo>());
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Captured before the task starts, so the task keeps using this row even if a
                // reload replaces the adapter's list in the meantime.
                final FolderDetailInfo fdi = mAdapter.getItem(position);
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        showProgress();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        // The repository call runs on a pool thread; the progress shown in
                        // onPreExecute is dismissed in onPostExecute on the main thread.
                        FolderRepo.get().updateSelectedFolder(fdi.folderDTO.get_id());
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        dismissProgress();
                        // Read through the application, which stays when the screen has gone.
                        Toast.makeText(App.get(), App.get().getString(R.string.msg_folder_selected, fdi.folderDTO.getName()), Toast.LENGTH_SHORT).show();
                        // Reloads so the radio buttons show the new selection as read back from
                        // the repository.
                        reload();
                    }
                };
                // THREAD_POOL_EXECUTOR lets this run in parallel with other AsyncTasks instead of
                // waiting in the default serial queue.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final FolderDetailInfo fdi = mAdapter.getItem(position);
                showMoreMenu(fdi);
                // Returning true consumes the long press, so the ordinary item click does not also
                // fire.
                return true;
            }
        });
    }

    private void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setSubtitleTextColor(getResources().getColor(R.color.subtitle));

        mToolbar.setTitle(R.string.settings_folder);
        mToolbar.setBackgroundColor(App.get().getResources().getColor(R.color.primary));
        mToolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mToolbar.inflateMenu(R.menu.menu_settings_folder);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Only the add action is handled here; returning false for other ids leaves them
                // to other handlers.
                boolean ret = true;
                switch (menuItem.getItemId()) {
                    case R.id.action_add:
                        // This screen does not refresh here; it refreshes through onEvent when a
                        // folder-created action arrives.
                        DialogManager.showFolderCreateDialog(getActivity());
                        break;
                    default:
                        ret = false;
                }
                return ret;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made while the screen was hidden.
        reload();
    }

    private void reload() {
        AsyncTask<Object, Void, List> task = new AsyncTask<Object, Void, List>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected List<FolderDetailInfo> doInBackground(Object... params) {
                // No filtering arguments are passed to the folder query.
                String selection = null;
                String[] selectionArgs = null;
                List<FolderDTO> folderList = FolderRepo.get().getList(selection, selectionArgs);
                List<RecordCountInFolderDTO> countList = RecordRepo.get().getRecordCountInFolderDTOList();
                List<FolderDetailInfo> data = new ArrayList<>();
                for (FolderDTO fd : folderList) {
                    FolderDetailInfo fdi = new FolderDetailInfo();
                    fdi.folderDTO = fd;
                    // Folders missing from the count list keep a count of zero. For example,
                    // folders 1 and 2 with counts only for folder 1 (5 records) give rows 1 → 5
                    // and 2 → 0.
                    fdi.count = 0;
                    // A linear scan per folder that stops at the first match, so if a folder id
                    // repeats in the count list, its first entry wins.
                    for (RecordCountInFolderDTO rcifd : countList) {
                        if (fd.get_id() == rcifd.getFolderId()) {
                            fdi.count = rcifd.getCount();
                            break;
                        }
                    }

                    data.add(fdi);
                }
                return data;
            }

            @Override
            protected void onPostExecute(List list) {
                super.onPostExecute(list);
                dismissProgress();
                // Runs on the main thread and replaces the adapter's rows after the progress is
                // dismissed.
                mAdapter.setItems(list);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a dialog titled with the folder name, with entries from a string array resource. The
     * switch maps entry 0 to rename and entry 1 to delete, so the array's order must match.
     */
    private void showMoreMenu(final FolderDetailInfo fdi) {
        final String[] menus = getResources().getStringArray(R.array.folder_long_click_menu);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(fdi.folderDTO.getName());
        dialog.setItems(menus, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Both actions check the recorder first; when RecorderService has no
                        // instance, the action goes ahead.
                        if (RecorderService.get() != null && RecorderService.get().isRecording()) {
                            Toast.makeText(App.get(), R.string.error_cannot_name_change_on_recording, Toast.LENGTH_LONG).show();
                            return;
                        }
                        DialogManager.showFolderNameChangeDialog(getActivity(), fdi.folderDTO);
                        break;
                    case 1:
                        if (RecorderService.get() != null && RecorderService.get().isRecording()) {
                            Toast.makeText(App.get(), R.string.error_cannot_delete_on_recording, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The record count travels with the folder so the delete dialog has it at
                        // hand.
                        DialogManager.showFolderDeleteDialog(getActivity(), fdi.folderDTO, fdi.count);
                        break;
                }
            }
        }).show();
    }

    /**
     * One list row: the folder as stored, plus the number of records counted in it at load time.
     */
    class FolderDetailInfo {
        public FolderDTO folderDTO;
        public int count;
    }

    class SettingsFolderAdapter extends BaseAdapter {

        private Context mContext;
        private List<FolderDetailInfo> mItemList;
        /**
         * Check state keyed by position; setItems empties it whenever the rows are replaced,
         * because positions then point to different folders.
         */
        private Map<Integer, Boolean> mCheckedMap = new HashMap<>();

        public SettingsFolderAdapter(Context context, List<FolderDetailInfo> itemList) {
            mContext = context;
            mItemList = itemList;
        }

        /**
         * Clears the previous list before dropping it, then adopts the caller's list itself rather
         * than a copy.
         */
        public void setItems(List<FolderDetailInfo> itemList) {
            if (mItemList != null) {
                mItemList.clear();
                mItemList = null;
            }
            mCheckedMap.clear();
            mItemList = itemList;
            notifyDataSetChanged();
        }

        public Map<Integer, Boolean> getCheckedMap() {
            return mCheckedMap;
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public FolderDetailInfo getItem(int position) {
            return mItemList.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Holder reuse: a new row view gets a ViewHolder stored in its tag, a recycled view
            // reads it back, and bind refreshes every field for the current position.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.item_folder_info, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.bind(mItemList.get(position));
            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Cycles one position's entry: an absent entry becomes true, true is removed, and a stored
         * false becomes true.
         */
        public void checkItem(int position) {
            if (mCheckedMap.containsKey(position)) {
                Boolean checked = mCheckedMap.get(position);
                if (checked) {
                    mCheckedMap.remove(position);
                } else {
                    mCheckedMap.put(position, !checked);
                }
            } else {
                mCheckedMap.put(position, true);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's child views, so getView looks them up only once per inflated row.
     */
    public class ViewHolder {
        public ImageView more;
        public RadioButton check;
        public TextView name;
        public TextView count;
        public View root;

        public ViewHolder(View view) {
            root = view;
            name = (TextView) view.findViewById(R.id.name);
            count = (TextView) view.findViewById(R.id.count);
            check = (RadioButton) view.findViewById(R.id.value);
            more = (ImageView) view.findViewById(R.id.more);
        }

        public void bind(final FolderDetailInfo item) {
            // A folder counts as selected when its stored flag equals 1.
            check.setChecked(item.folderDTO.getSelected() == 1);
            name.setText(item.folderDTO.getName());
            count.setText(App.get().getString(R.string.settings_folder_record_count_format, item.count));
            // The listener is set again on every bind, so a recycled row opens the menu for the
            // folder it now shows, not the one it first showed.
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoreMenu(item);
                }
            });
        }
    }

    /**
     * Only folder create, delete and rename actions trigger a reload; other actions are ignored.
     */
    public void onEvent(CjEvent event) {
        switch (event.getAction()) {
            case CjEvent.ACTION_FOLDER_CREATED:
            case CjEvent.ACTION_FOLDER_DELETED:
            case CjEvent.ACTION_FOLDER_NAME_CHANGED:
                reload();
                break;
        }
    }
}
