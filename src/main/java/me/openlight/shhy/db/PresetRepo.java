/*
 * Stores recording presets (format, sampling rate, bit rate, channel) in the preset table and maps
 * its rows to PresetDTO objects. A single shared instance gives BaseRepo its table name and column
 * list, and the onCreate hook creates the table and seeds three presets, with the middle one
 * marked selected. Each read runs a query and passes the Cursor to get(Cursor) or getList(Cursor),
 * which build DTOs through getInternal by reading columns by position in COLUMNS order. Selection
 * changes made through updateSelectedPreset leave at most one row with selected=1, and
 * getSelectedPreset picks and stores a selection when none is set.
 */
package me.openlight.shhy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import me.openlight.shhy.R;
import me.openlight.shhy.common.Constants;
import me.openlight.shhy.common.util.LogUtil;
import me.openlight.shhy.db.data.PresetDTO;

public class PresetRepo extends BaseRepo {

    private static final String TAG = PresetRepo.class.getSimpleName();

    public static final String TABLE = "preset";
    /**
     * Order matters here: COLUMNS[i] is used as a column name in selections, and getInternal reads
     * cursor positions 0..7 in this same order, so inserting or reordering a name shifts every
     * index-based access.
     */
    public static final String[] COLUMNS = {
        "_id",
        "name",
        "recording_format",
        "sampling_rate",
        "bit_rate",
        "channel",
        "selected",
        "created_at"
    };

    /**
     * Created lazily in get(); the synchronized second check stops two threads that both saw null
     * from each building an instance.
     */
    private static PresetRepo mInstance;

    public static PresetRepo get() {
        if (mInstance == null) {
            synchronized (PresetRepo.class) {
                if (mInstance == null) {
                    mInstance = new PresetRepo();
                }
            }
        }

        return mInstance;
    }

    private PresetRepo() {
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }

    @Override
    protected void onCreate(Context context, SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT, " +
                "recording_format TEXT, " +
                "sampling_rate INTEGER, " +
                "bit_rate INTEGER, " +
                "channel INTEGER, " +
                "selected INTEGER, " +
                "created_at INTEGET" +
                ");");
        // The index on selected serves the selected=1 lookup in getSelectedPreset.
        db.execSQL("CREATE INDEX idx_preset_selected ON " + TABLE + "(selected)");

        // One timestamp is shared by all three seed rows, so their created_at values tie and the
        // DESC ordering in getList does not rank them against each other by this column.
        long currentTime = System.currentTimeMillis();

        db.execSQL("INSERT INTO " + TABLE + " " +
                "(name, recording_format, sampling_rate, bit_rate, channel, selected, created_at) " +
                "VALUES " +
                "(?, ?, ?, ?, ?, ?, ?)", new Object[] {
                context.getString(R.string.default_preset_high_quality),
                Constants.RECORDING_FORMAT_WAV,
                Constants.DEFAULT_SAMPLING_RATE_1,
                Constants.DEFAULT_BIT_RATE_1,
                Constants.DEFAULT_CHANNEL,
                0,
                currentTime });

        // The normal-quality preset is the only seed row inserted with selected=1, so it is the
        // initial selection.
        db.execSQL("INSERT INTO " + TABLE + " " +
                "(name, recording_format, sampling_rate, bit_rate, channel, selected, created_at) " +
                "VALUES " +
                "(?, ?, ?, ?, ?, ?, ?)", new Object[] {
                context.getString(R.string.default_preset_normal_quality),
                Constants.RECORDING_FORMAT_AAC,
                Constants.DEFAULT_SAMPLING_RATE_1,
                Constants.DEFAULT_BIT_RATE_1,
                Constants.DEFAULT_CHANNEL,
                1,
                currentTime });

        db.execSQL("INSERT INTO " + TABLE + " " +
                "(name, recording_format, sampling_rate, bit_rate, channel, selected, created_at) " +
                "VALUES " +
                "(?, ?, ?, ?, ?, ?, ?)", new Object[] {
                context.getString(R.string.default_preset_low_quality),
                Constants.RECORDING_FORMAT_AAC,
                Constants.DEFAULT_SAMPLING_RATE_2,
                Constants.DEFAULT_BIT_RATE_2,
                Constants.DEFAULT_CHANNEL,
                0,
                currentTime });

        LogUtil.d(TAG, "preset table created!");
    }

    public PresetDTO get(long id) {
        SQLiteDatabase db = getDb();
        // Matches on _id and returns null when no row has this id.
        String selection = COLUMNS[0] + "=?";
        Cursor cursor = db.query(getTable(), getColumns(), selection, new String[]{String.valueOf(id)}, null, null, null);
        PresetDTO result = get(cursor);
        cursor.close();

        return result;
    }

    /**
     * The schema does not make name unique, so if names repeat this returns whichever matching row
     * the query yields first.
     */
    public PresetDTO getByName(String name) {
        SQLiteDatabase db = getDb();
        String selection = COLUMNS[1] + "=?";
        Cursor cursor = db.query(getTable(), getColumns(), selection, new String[]{name}, null, null, null);
        PresetDTO result = get(cursor);
        cursor.close();

        return result;
    }

    public List<PresetDTO> getList() {
        return getList(null, null);
    }

    public List<PresetDTO> getList(String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDb();
        // Newest first by created_at; a null selection returns every row.
        Cursor cursor = db.query(TABLE, COLUMNS, selection, selectionArgs, null, null, COLUMNS[7] + " DESC");
        List<PresetDTO> result = getList(cursor);
        cursor.close();
        return result;
    }

    public long insert(PresetDTO data) {
        ContentValues values = toContentValues(data);
        return insert(values);
    }

    public int update(PresetDTO data) {
        ContentValues values = toContentValues(data);
        String whereClause = COLUMNS[0] + "=?";
        String[] whereArgs = {String.valueOf(data.get_id())};
        return update(values, whereClause, whereArgs);
    }

    /**
     * Works in two steps: it first sets selected=0 on every row (null where clause), then sets 1
     * on the row with this _id. It returns the count from the second update, so 0 means the id
     * matched nothing, and because the first step already ran, no preset is selected afterwards.
     */
    public int updateSelectedPreset(long _id) {
        SQLiteDatabase db = getDb();

        ContentValues values = new ContentValues();
        values.put(COLUMNS[6], 0);
        db.update(getTable(), values, null, null);

        values = new ContentValues();
        values.put(COLUMNS[6], 1);
        String whereClause = COLUMNS[0] + "=?";
        String[] whereArgs = {String.valueOf(_id)};
        return db.update(getTable(), values, whereClause, whereArgs);
    }

    public PresetDTO getSelectedPreset() {
        SQLiteDatabase db = getDb();
        String selection = COLUMNS[6] + "=?";
        // If several rows had selected=1, get(cursor) keeps only the first row the query returns.
        Cursor cursor = db.query(getTable(), getColumns(), selection,
                new String[]{String.valueOf(1)}, null, null, null);
        PresetDTO result = get(cursor);
        cursor.close();

        // Fallback when no row is selected: it takes the first entry of getList(), which is the
        // newest by created_at, and stores that choice through updateSelectedPreset. With an empty
        // table the result stays null.
        if (result == null) {
            List<PresetDTO> presetDTOList = getList();
            if (presetDTOList != null && presetDTOList.size() > 0) {
                result = presetDTOList.get(0);
                updateSelectedPreset(result.get_id());
            }
        }

        return result;
    }

    /**
     * _id is left out, so on insert the database assigns it, and on update it is only used in the
     * where clause.
     */
    private ContentValues toContentValues(PresetDTO data) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[1], data.getName());
        values.put(COLUMNS[2], data.getRecordingFormat());
        values.put(COLUMNS[3], data.getSamplingRate());
        values.put(COLUMNS[4], data.getBitRate());
        values.put(COLUMNS[5], data.getChannel());
        values.put(COLUMNS[6], data.getSelected());
        values.put(COLUMNS[7], data.getCreatedAt());
        return values;
    }

    /**
     * moveToFirst on an empty cursor leaves it after the last row, so isAfterLast is true and null
     * is returned; otherwise only the first row is read.
     */
    private PresetDTO get(Cursor cursor) {
        cursor.moveToFirst();
        PresetDTO data = null;

        if (!cursor.isAfterLast()) {
            data = getInternal(cursor);
        }

        return data;
    }

    private List<PresetDTO> getList(Cursor cursor) {
        cursor.moveToFirst();

        List<PresetDTO> list = new ArrayList<>();

        while (!cursor.isAfterLast()) {
            list.add(getInternal(cursor));
            cursor.moveToNext();
        }

        return list;
    }

    /**
     * Reads by position, so it needs the cursor's columns in COLUMNS order, which holds for the
     * queries here that pass getColumns() or COLUMNS.
     */
    private PresetDTO getInternal(Cursor cursor) {
        PresetDTO result = new PresetDTO();
        result.set_id(cursor.getLong(0));
        result.setName(cursor.getString(1));
        result.setRecordingFormat(cursor.getString(2));
        result.setSamplingRate(cursor.getInt(3));
        result.setBitRate(cursor.getInt(4));
        result.setChannel(cursor.getInt(5));
        result.setSelected(cursor.getInt(6));
        result.setCreatedAt(cursor.getLong(7));

        return result;
    }
}
