/*
 * Stores recordings in the record table and reads them back either as RecordDTO rows or, through
 * raw SQL that left-joins the folder table, as RecordInfoVO values that also carry the folder's
 * name. A lazily built shared instance gives BaseRepo its table name and column list, and onCreate
 * builds the table with a unique index on name, so no two recordings can share a name. Plain
 * queries pass their Cursor to get(Cursor) or getList(Cursor), which map columns by position,
 * while the joined queries hand the Cursor to RecordInfoVO's static parsers. Every query method
 * closes its Cursor before returning the parsed result.
 */
package me.openlight.shhy.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import me.openlight.shhy.common.util.LogUtil;
import me.openlight.shhy.db.data.RecordCountInFolderDTO;
import me.openlight.shhy.db.data.RecordDTO;
import me.openlight.shhy.db.data.RecordInfoVO;

public class RecordRepo extends BaseRepo {

    private static final String TAG = RecordRepo.class.getSimpleName();

    private static final String TABLE = "record";
    /**
     * Positions here match both the table's column order and the indexes 0..12 that getInternal
     * reads; COLUMNS[11] is created_at, which getList uses for ordering.
     */
    private static final String[] COLUMNS = {
        "_id",
        "name",
        "content",
        "recording_format",
        "size",
        "duration",
        "sampling_rate",
        "bit_rate",
        "channel",
        "sequence",
        "folder_id",
        "created_at",
        "pins"
    };

    private static RecordRepo mInstance;

    public static RecordRepo get() {
        if (mInstance == null) {
            synchronized (RecordRepo.class) {
                if (mInstance == null) {
                    mInstance = new RecordRepo();
                }
            }
        }

        return mInstance;
    }

    private RecordRepo() {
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
                "content TEXT, " +
                "recording_format TEXT, " +
                "size INTEGER, " +
                "duration INTEGER, " +
                "sampling_rate INTEGER, " +
                "bit_rate INTEGER, " +
                "channel INTEGER, " +
                "sequence INTEGER, " +
                "folder_id INTEGER, " +
                "created_at INTEGET, " +
                "pins TEXT" +
                ");");
        db.execSQL("CREATE INDEX idx_record_created_at ON " + TABLE + "(created_at)");
        // Because of this unique index, inserting a second record with an existing name fails in
        // the database, and getByName matches at most one row.
        db.execSQL("CREATE UNIQUE INDEX uidx_record_name ON " + TABLE + "(name)");

        LogUtil.d(TAG, "record table created!");
    }

    public RecordDTO get(long id) {
        SQLiteDatabase db = getDb();
        String selection = COLUMNS[0] + "=?";
        Cursor cursor = db.query(getTable(), getColumns(), selection, new String[]{String.valueOf(id)}, null, null, null);
        RecordDTO result = get(cursor);
        cursor.close();

        return result;
    }

    public RecordInfoVO getRecordInfoVO(long id) {
        SQLiteDatabase db = getDb();
        // The joined column list follows the table's column order but adds folder_name before
        // pins, so it is one column wider than COLUMNS. The r. prefixes resolve columns the folder
        // table shares, such as _id and name, and the LEFT JOIN keeps records whose folder_id
        // matches no folder, with a null folder_name.
        String query = "SELECT r._id, r.name, content, recording_format, "
                + " size, duration, sampling_rate, bit_rate, channel, sequence, "
                + " folder_id, r.created_at, f.name folder_name"
                + ", pins "
                + " FROM " + getTable() + " r "
                + " LEFT JOIN folder f ON f._id = r.folder_id "
                + " WHERE r._id=" + id
                + " ORDER BY r.created_at DESC";
        Cursor cursor = db.rawQuery(query, null);

        RecordInfoVO result = RecordInfoVO.get(cursor);
        cursor.close();

        return result;
    }

    public RecordDTO getByName(String name) {
        SQLiteDatabase db = getDb();
        String selection = COLUMNS[1] + "=?";
        Cursor cursor = db.query(getTable(), getColumns(), selection, new String[]{name}, null, null, null);
        RecordDTO result = get(cursor);
        cursor.close();

        return result;
    }

    public RecordInfoVO getRecordInfoVOByName(String name) {
        // Single quotes are doubled so the name can sit inside the quoted SQL literal; for
        // example, it's becomes 'it''s'.
        String nameSql = name.replace("'", "''");

        SQLiteDatabase db = getDb();

        String query = "SELECT r._id, r.name, content, recording_format, "
                + " size, duration, sampling_rate, bit_rate, channel, sequence, "
                + " folder_id, r.created_at, f.name folder_name"
                + ", pins "
                + " FROM " + getTable() + " r "
                + " LEFT JOIN folder f ON f._id = r.folder_id "
                + " WHERE r.name='" + nameSql + "'";

        Cursor cursor = db.rawQuery(query, null);
        RecordInfoVO result = RecordInfoVO.get(cursor);
        cursor.close();

        return result;
    }

    public List<RecordDTO> getList(String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDb();
        // Newest first by created_at (COLUMNS[11]).
        Cursor cursor = db.query(TABLE, COLUMNS, selection, selectionArgs, null, null, COLUMNS[11] + " DESC");
        List<RecordDTO> result = getList(cursor);
        cursor.close();
        return result;
    }

    public List<RecordInfoVO> getListInSelectedFolder(long folderId) {
        SQLiteDatabase db = getDb();
        // The WHERE on f.selected and f._id makes the LEFT JOIN act as an inner match: records
        // without a folder are dropped, and nothing is returned unless the given folder has
        // selected=1.
        String query = "SELECT r._id, r.name, content, recording_format, "
                + " size, duration, sampling_rate, bit_rate, channel, sequence, "
                + " folder_id, r.created_at, f.name folder_name"
                + ", pins "
                + " FROM " + getTable() + " r "
                + " LEFT JOIN folder f ON f._id = r.folder_id "
                + " WHERE f.selected=1 AND f._id=" + folderId
                + " ORDER BY r.created_at DESC";
        Cursor cursor = db.rawQuery(query, null);

        List<RecordInfoVO> result = RecordInfoVO.getListInSelectedFolder(cursor);
        cursor.close();

        return result;
    }

    public List<RecordInfoVO> getRecordInfoVOList() {
        SQLiteDatabase db = getDb();
        // The same join with no WHERE clause returns every record, newest first, including those
        // with no matching folder; parsing reuses RecordInfoVO.getListInSelectedFolder.
        String query = "SELECT r._id, r.name, content, recording_format, "
                + " size, duration, sampling_rate, bit_rate, channel, sequence, "
                + " folder_id, r.created_at, f.name folder_name"
                + ", pins "
                + " FROM " + getTable() + " r "
                + " LEFT JOIN folder f ON f._id = r.folder_id "
                + " ORDER BY r.created_at DESC";
        Cursor cursor = db.rawQuery(query, null);

        List<RecordInfoVO> result = RecordInfoVO.getListInSelectedFolder(cursor);
        cursor.close();

        return result;
    }

    public List<RecordCountInFolderDTO> getRecordCountInFolderDTOList() {

        SQLiteDatabase db = getDb();

        // Returns one row per distinct folder_id with its record count; records with a null
        // folder_id form their own group, and folders with no records produce no row.
        String query = "SELECT folder_id, COUNT(*) count FROM record GROUP BY folder_id";
        Cursor cursor = db.rawQuery(query, null);

        List<RecordCountInFolderDTO> result =
                RecordCountInFolderDTO.parse(cursor);
        cursor.close();
        return result;
    }

    /**
     * Walks from the first row to the end, so an empty cursor gives an empty list, never null.
     */
    private List<RecordDTO> getList(Cursor cursor) {
        cursor.moveToFirst();

        List<RecordDTO> recordDTOList = new ArrayList<>();

        while (!cursor.isAfterLast()) {
            recordDTOList.add(getInternal(cursor));
            cursor.moveToNext();
        }

        return recordDTOList;
    }

    /**
     * Returns null for an empty cursor, since moveToFirst then leaves it after the last row;
     * otherwise it maps only the first row.
     */
    private RecordDTO get(Cursor cursor) {
        cursor.moveToFirst();
        RecordDTO recordDTO = null;

        if (!cursor.isAfterLast()) {
            recordDTO = getInternal(cursor);
        }

        return recordDTO;
    }

    /**
     * Reads by positions 0..12, so it needs a cursor whose columns follow COLUMNS; the joined
     * queries' cursors would not fit, because folder_name sits at position 12 there. A null
     * folder_id reads as 0 through getLong.
     */
    private RecordDTO getInternal(Cursor cursor) {
        RecordDTO recordDTO = new RecordDTO();
        recordDTO.set_id(cursor.getLong(0));
        recordDTO.setName(cursor.getString(1));
        recordDTO.setContent(cursor.getString(2));
        recordDTO.setRecordingFormat(cursor.getString(3));
        recordDTO.setSize(cursor.getLong(4));
        recordDTO.setDuration(cursor.getLong(5));
        recordDTO.setSampleRate(cursor.getInt(6));
        recordDTO.setBitRate(cursor.getInt(7));
        recordDTO.setChannel(cursor.getInt(8));
        recordDTO.setSequence(cursor.getInt(9));
        recordDTO.setFolderId(cursor.getLong(10));
        recordDTO.setCreatedAt(cursor.getLong(11));
        recordDTO.setPins(cursor.getString(12));
        return recordDTO;
    }
}
