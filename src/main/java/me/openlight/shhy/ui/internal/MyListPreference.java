/*
 * A ListPreference whose choice dialog shows each entry as a row with its label, an optional
 * description and a radio button. The descriptions come from the entryDescriptions attribute, read
 * once in the constructor, while entries and values are read again each time
 * onPrepareDialogBuilder builds the dialog. Each row's radio state compares its value with the
 * string stored under the preference's key in the default SharedPreferences. Tapping a row offers
 * the value to the change listener, sets the summary to the row's label and closes the dialog.
 */
package me.openlight.shhy.ui.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import me.openlight.shhy.R;

public class MyListPreference extends ListPreference {
    private MyListPreferenceAdapter myListPreferenceAdapter;
    private LayoutInflater mInflater;
    private Context mContext;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Optional; getTextArray gives null when the attribute is absent, and then every row hides its
     * description.
     */
    private CharSequence[] mEntryDescriptions;
    private CharSequence[] mEntryValues;
    private CharSequence[] mEntries;

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        editor = prefs.edit();

        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.MyListPreference);

        mEntryDescriptions = a.getTextArray(R.styleable.MyListPreference_entryDescriptions);

        a.recycle();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        // Read again for every dialog so entries changed after construction show up; the adapter
        // reads these fields rather than copies of its own.
        mEntries = getEntries();
        mEntryValues = getEntryValues();

        // Both arrays are indexed by the same row position below, so they must exist and match in
        // length.
        if (mEntries == null || mEntryValues == null || mEntries.length != mEntryValues.length) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array which are both the same length");

        }
        myListPreferenceAdapter = new MyListPreferenceAdapter();
        builder.setAdapter(myListPreferenceAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The chosen value is committed synchronously to the default SharedPreferences
                // under this preference's key, and the summary is set to the entry's label.
                // Stored through the preference, which tells its listeners.
                if (callChangeListener(mEntryValues[i].toString())) {
                    setValue(mEntryValues[i].toString());
                }
                setSummary(mEntries[i]);
                // getDialog returns the dialog built from this builder, so a single tap both picks
                // a row and closes the list.
                getDialog().dismiss();

            }
        });
        // No OK button is shown, which leaves a tap on a row as the only way to choose.
        builder.setPositiveButton(null, null);
    }

    private class MyListPreferenceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Row count follows mEntries, so onPrepareDialogBuilder must have run before the
            // adapter is asked for rows.
            return MyListPreference.this.mEntries.length;
        }

        @Override
        public Object getItem(int position) {
            // Rows are identified only by position; bind looks up the entry arrays itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // A row is inflated and given a holder only when no recycled view is available; on
            // both paths the holder is read back from the tag.
            if (row == null) {
                row = mInflater.inflate(R.layout.item_my_list_preference, parent, false);

                CustomHolder holder = new CustomHolder(row);
                row.setTag(holder);

            }

            CustomHolder holder = (CustomHolder) row.getTag();
            holder.bind(position);

            return row;
        }

        class CustomHolder {
            private TextView name;
            private TextView desc;
            private RadioButton radio;

            CustomHolder(View row) {
                name = (TextView) row.findViewById(R.id.name);
                desc = (TextView) row.findViewById(R.id.desc);
                radio = (RadioButton) row.findViewById(R.id.value);
            }

            private void bind(int position) {
                name.setText(mEntries[position]);
                // A description shows only when the array exists and its entry at this position is
                // non-empty, so the array needs at least as many items as mEntries.
                if (mEntryDescriptions != null && !TextUtils.isEmpty(mEntryDescriptions[position])) {
                    desc.setVisibility(View.VISIBLE);
                    desc.setText(mEntryDescriptions[position]);
                } else {
                    desc.setVisibility(View.GONE);
                }
                // Reads the stored string each time a row is bound, so the check follows the saved
                // value; with nothing stored, null matches no entry and no row is checked.
                radio.setChecked(TextUtils.equals(mEntryValues[position], prefs.getString(getKey(), null)));
            }

        }
    }
}
