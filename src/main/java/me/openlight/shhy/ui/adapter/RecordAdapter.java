/*
 * Backs a list of recordings: each row shows a recording's format badge, name, size, creation time
 * and duration. On top of the list the adapter keeps three pieces of shared state: the selected
 * item, the item last played, and an edit mode with per-position checks. Each setter stores its
 * value and calls notifyDataSetChanged, so the list view calls getView again, which hands all of
 * that state to ViewHolder.bind. Checks are keyed by position, so changing the list or the edit
 * mode clears them. A tap on a row's more button is posted as a CjEvent carrying that row's
 * position.
 */
package me.openlight.shhy.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.openlight.shhy.R;
import me.openlight.shhy.common.CjEvent;
import me.openlight.shhy.common.Constants;
import me.openlight.shhy.common.util.DateUtil;
import me.openlight.shhy.common.util.Util;
import me.openlight.shhy.db.data.RecordDTO;
import me.openlight.shhy.db.data.RecordInfoVO;
import me.openlight.shhy.ui.internal.Editable;

public class RecordAdapter extends BaseAdapter implements Editable {

    private Context mContext;

    private List<RecordInfoVO> mItemList;
    private RecordInfoVO mSelectedItem;
    /**
     * Matched against each row by get_id in bind; the matching row runs the playing animation, but
     * only outside edit mode.
     */
    private RecordInfoVO mLastPlayingItem;
    /**
     * While true, rows show a checkbox in place of the format badge and the playing animation.
     */
    private boolean mEditMode;

    /**
     * Maps a row position to its checked flag; checkItem only ever stores true, so a missing key
     * means unchecked, and bind receives null for it and clears the box.
     */
    private Map<Integer, Boolean> mCheckedMap = new HashMap<Integer, Boolean>();

    public RecordAdapter(Context context, List<RecordInfoVO> itemList) {
        mContext = context;
        mItemList = itemList;
    }

    /**
     * The previous list object, unless it is the one passed in, is emptied in place, so a caller
     * still holding it will see it empty. Checks are dropped because their positions no longer
     * describe the new list.
     */
    public void setItems(List<RecordInfoVO> itemList) {
        if (mItemList != null && mItemList != itemList) {
            mItemList.clear();
            mItemList = null;
        }
        mCheckedMap.clear();
        mItemList = itemList;
        notifyDataSetChanged();
    }

    public void setItemSelected(RecordInfoVO recordDTO) {
        mSelectedItem = recordDTO;
        notifyDataSetChanged();
    }

    public void setLastPlayingItem(RecordInfoVO recordDTO) {
        mLastPlayingItem = recordDTO;
        notifyDataSetChanged();
    }

    public Map<Integer, Boolean> getCheckedMap() {
        return mCheckedMap;
    }

    @Override
    public int getCount() {
        // Needs a non-null list from the constructor or setItems, since neither of them checks
        // what it is given.
        return mItemList.size();
    }

    @Override
    public RecordInfoVO getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            // Inflated with a null parent, so the root layout parameters declared in
            // item_record_info are not applied; recycled rows skip this and reuse the holder
            // stored in the tag.
            v = LayoutInflater.from(mContext).inflate(R.layout.item_record_info, null);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        // mCheckedMap.get returns null for a position that was never checked, and bind treats that
        // null as false.
        holder.bind(position, mItemList.get(position), mSelectedItem,mEditMode, mCheckedMap.get(position), mLastPlayingItem);

        return v;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void setEditMode(boolean isEditMode) {
        mEditMode = isEditMode;
        // Entering and leaving edit mode both start with no checks, here and in toggleEditMode.
        mCheckedMap.clear();
        notifyDataSetChanged();
    }

    @Override
    public void toggleEditMode() {
        mCheckedMap.clear();
        mEditMode = !mEditMode;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEditMode() {
        return mEditMode;
    }

    /**
     * Toggles the check at one position: a checked position is removed, and a missing one is added
     * as true. Example: calling checkItem(3) twice leaves position 3 absent again, so the map's
     * keys are exactly the checked rows.
     */
    public void checkItem(int position) {
        if (mCheckedMap.containsKey(position)) {
            Boolean checked = mCheckedMap.get(position);
            if (checked == true) {
                mCheckedMap.remove(position);
            } else {
                mCheckedMap.put(position, !checked);
            }
        } else {
            mCheckedMap.put(position, true);
        }

        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views, found once per inflated row, so a recycled row does not search
     * its layout again.
     */
    public static class ViewHolder {
        public View root;
        public TextView recordingFormat;
        public TextView name;
        public TextView size;
        public TextView duration;
        public TextView createdAt;
        public CheckBox check;
        public ImageView more;
        public View playingAnimation;
        public Animation anim;

        public ViewHolder(View v) {
            root = v;

            recordingFormat = (TextView) v.findViewById(R.id.recordingFormat);
            name = (TextView) v.findViewById(R.id.name);
            size = (TextView) v.findViewById(R.id.size);
            duration = (TextView) v.findViewById(R.id.duration);
            createdAt = (TextView) v.findViewById(R.id.createdAt);
            check = (CheckBox) v.findViewById(R.id.value);
            more = (ImageView) v.findViewById(R.id.more);
            playingAnimation = v.findViewById(R.id.playingAnimation);
        }

        public void bind(final int position, RecordDTO item, RecordDTO selectedItem, boolean checkMode, Boolean checked, RecordDTO playingItem) {
            // The listener is replaced on every bind so that a recycled row posts its current
            // position, not the position it was first bound to.
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CjEvent.post(CjEvent.ACTION_MORE_BUTTON_CLICK, position);
                }
            });
            // In edit mode the badge and animation are hidden and the box shows checked, with null
            // read as unchecked; outside edit mode the box is reset so a recycled row carries no
            // old check.
            if (checkMode == true) {
                check.setVisibility(View.VISIBLE);
                recordingFormat.setVisibility(View.GONE);
                playingAnimation.setVisibility(View.GONE);
                if (checked != null) {
                    check.setChecked(checked);
                } else {
                    check.setChecked(false);
                }
            } else {
                check.setVisibility(View.GONE);
                recordingFormat.setVisibility(View.VISIBLE);
                playingAnimation.setVisibility(View.VISIBLE);
                check.setChecked(false);

                // Only WAV and AAC set a background here; any other format leaves the background
                // the view already had.
                if (TextUtils.equals(item.getRecordingFormat(), Constants.RECORDING_FORMAT_WAV)) {
                    recordingFormat.setBackgroundResource(R.drawable.shape_recording_format_wav_circle);
                    playingAnimation.setBackgroundResource(R.drawable.shape_recording_format_wav_circle);
                } else if (TextUtils.equals(item.getRecordingFormat(), Constants.RECORDING_FORMAT_AAC)) {
                    recordingFormat.setBackgroundResource(R.drawable.shape_recording_format_aac_circle);
                    playingAnimation.setBackgroundResource(R.drawable.shape_recording_format_aac_circle);
                }

                recordingFormat.setText(item.getRecordingFormat());
            }

            name.setText(item.getName());
            size.setText(Util.readableFileSize(item.getSize()));
            createdAt.setText(DateUtil.displaySimpleDateTime(item.getCreatedAt()));
            duration.setText(DateUtil.displaySimpleTime(item.getDuration()));

            // Only the row whose id matches the playing item starts the animation, and only
            // outside edit mode; every other row cancels and clears it and is hidden.
            if (playingItem != null) {
                if (playingItem.get_id() == item.get_id() && !checkMode) {
                    anim = AnimationUtils.loadAnimation(root.getContext(), R.anim.anim_recording);
                    playingAnimation.startAnimation(anim);
                    playingAnimation.setVisibility(View.VISIBLE);
                } else {
                    if (playingAnimation.getAnimation() != null) {
                        playingAnimation.getAnimation().cancel();
                    }
                    playingAnimation.clearAnimation();
                    playingAnimation.setVisibility(View.GONE);
                }
            } else {

                // With nothing playing, animations are stopped, but the view's visibility is left
                // as the edit-mode branch above set it.
                if (playingAnimation.getAnimation() != null) {
                    playingAnimation.getAnimation().cancel();
                }
                playingAnimation.clearAnimation();
                playingAnimation.animate().cancel();
            }

        }

    }
}
