/*
 * Provides a list-based settings screen: subclasses supply rows through init, and a shared adapter
 * draws each row either as a text value or as a checkbox. setupUI finds the list, attaches the
 * adapter and registers this fragment as the click listener before it calls init, so subclasses
 * can use mAdapter inside init. Row state lives in Item objects held by the adapter. toggle,
 * setValue and setEnabled change an Item and call notifyDataSetChanged, so the list redraws from
 * that state rather than from the views.
 */
package me.openlight.shhy.ui.fragment.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.openlight.shhy.R;
import me.openlight.shhy.common.util.LogUtil;
import me.openlight.shhy.ui.fragment.BaseFragment;

public abstract class BaseSettingsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = BaseSettingsFragment.class.getSimpleName();

    protected ListView mList;
    protected SimpleAdapter mAdapter;

    /**
     * View type codes stored in Item.viewType; getView branches on them, and getViewTypeCount
     * reports two to match.
     */
    protected static final int VIEW_TYPE_TEXT = 0;
    protected static final int VIEW_TYPE_CHECK = 1;

    @Override
    protected int onCreateView() {
        return R.layout.fragment_settings;
    }

    @Override
    protected void setupUI(View view) {
        mList = (ListView) findViewById(android.R.id.list);
        // The adapter must exist before init runs, because subclasses fill it there.
        mAdapter = new SimpleAdapter(getActivity());
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);
        init();
    }

    protected class SimpleAdapter extends BaseAdapter {

        private Context mContext;
        private List<Item> mItemList;

        public SimpleAdapter(Context context) {
            mContext = context;
            mItemList = new ArrayList<>();
        }

        /**
         * Copies the given rows into the adapter's own list instead of keeping the caller's list,
         * so later changes to the passed list are not seen until setItem is called again.
         */
        public void setItem(List<Item> itemList) {
            mItemList.clear();
            mItemList.addAll(itemList);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Item getItem(int position) {
            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position serves as the id; rows are identified only by index throughout.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            Item item = mItemList.get(position);

            if (item.viewType == VIEW_TYPE_TEXT) {
                view = LayoutInflater.from(mContext).inflate(R.layout.item_settings_text, null);
                TextView valueTxt = (TextView) view.findViewById(R.id.value);
                // A null value shows as empty text; anything else goes through String.valueOf, so
                // a number or boolean also displays.
                if (item.value == null) {
                    valueTxt.setText("");
                } else {
                    valueTxt.setText(String.valueOf(item.value));
                }
            } else if (item.viewType == VIEW_TYPE_CHECK) {
                view = LayoutInflater.from(mContext).inflate(R.layout.item_settings_check, null);
                CheckBox valueChk = (CheckBox) view.findViewById(R.id.value);
                // The cast expects a Boolean; a null or non-Boolean value throws, is logged, and
                // leaves the box in its inflated state.
                try {
                    valueChk.setChecked((Boolean) item.value);
                } catch (Exception e) {
                    LogUtil.e(TAG, e);
                }
            }

            TextView nameTxt = (TextView) view.findViewById(R.id.name);
            TextView descTxt = (TextView) view.findViewById(R.id.desc);
            nameTxt.setText(item.nameResId);
            // Subclasses pass -1 for rows with no description; any id that is not above zero hides
            // the description line.
            if (item.descResId > 0) {
                descTxt.setText(item.descResId);
                descTxt.setVisibility(View.VISIBLE);
            } else {
                descTxt.setVisibility(View.GONE);
            }

            // Disabled rows stay in the list but are dimmed to 30% opacity.
            view.setEnabled(item.enabled);
            view.setFocusable(!item.enabled);
            view.setFocusableInTouchMode(!item.enabled);
            if (item.enabled) {
                view.setAlpha(1f);
            } else {
                view.setAlpha(0.3f);
            }
            return view;
        }

        /**
         * Reads the current check state from the clicked row's view, inverts it and stores the new
         * Boolean in the Item so the next redraw matches. It returns the new state, or returns
         * false and changes nothing when the row has no CheckBox, as with a text row.
         */
        public boolean toggle(View view, int position) {
            View obj = view.findViewById(R.id.value);
            boolean checked = false;
            if (obj instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) obj;
                checked = !checkBox.isChecked();
                getItem(position).value = checked;
                notifyDataSetChanged();
            }
            return checked;
        }

        /**
         * Replaces the stored value and redraws; used for text rows whose content is changed from
         * outside the list.
         */
        public void setValue(int position, String value) {
            getItem(position).value = value;
            notifyDataSetChanged();
        }

        public void setValue(int position, boolean value) {
            getItem(position).value = value;
            notifyDataSetChanged();
        }

        public Object getValue(int position) {
            return getItem(position).value;
        }

        public void setEnabled(int position, boolean enabled) {
            getItem(position).enabled = enabled;
            notifyDataSetChanged();
        }
    }


    /**
     * Called at the end of setupUI once mAdapter exists; implementations build their rows and pass
     * them to mAdapter.setItem.
     */
    protected abstract void init();

    protected void setValue(int position, String value) {
        mAdapter.setValue(position, value);
    }

    protected Object getValue(int position) {
        return mAdapter.getValue(position);
    }

    /**
     * One settings row: string resource ids for the title and the optional description, the
     * current value (a Boolean for check rows, shown as text for text rows), the view type code,
     * and whether the row accepts interaction.
     */
    protected class Item {

        public int nameResId;
        public int descResId;
        public Object value;
        public int viewType;
        public boolean enabled = true;

        public Item(int nameResId, int descResId, Object value, int viewType, boolean enabled) {
            this.nameResId = nameResId;
            this.descResId = descResId;
            this.value = value;
            this.viewType = viewType;
            this.enabled = enabled;
        }
    }
}
