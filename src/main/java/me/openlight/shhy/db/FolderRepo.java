/*
 * Stores folders with a name, a selected flag and a creation time, indexed by selected and unique
 * by name. Table creation seeds two default folders from string resources, selects the first, and
 * creates a matching directory for each under the app data directory. At most one folder is meant
 * to be selected: updateSelectedFolder clears every flag and then sets one, and getSelectedFolder
 * reads the row flagged 1. Reads map cursor columns by position through COLUMNS and the INDEX_
 * constants.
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
import me.openlight.shhy.common.util.Util;
import me.openlight.shhy.db.data.FolderDTO;

public class FolderRepo extends BaseRepo {
    public static final String TABLE = "folder";

    /**
     * The order must match the INDEX_ constants, because queries request COLUMNS and getInternal
     * reads them by position.
     */
    private static final String[] COLUMNS = { "_id", "name", "selected", "created_at" };
    private static final int INDEX_ID = 0;
    private static final int INDEX_NAME = 1;
    private static final int INDEX_SELECTED = 2;
    private static final int INDEX_CREATED_AT = 3;

    private static FolderRepo mInstance;
    private static final String TAG = FolderRepo.class.getSimpleName();

    private FolderRepo() {}

    /**
     * Lazy creation with the check repeated inside the lock, so two threads cannot both construct
     * an instance.
     */
    public static FolderRepo get() {
        if (mInstance == null) {
            synchronized (FolderRepo.class) {
                if (mInstance == null) {
                    mInstance = new FolderRepo();
                }
            }
        }
        return mInstance;
    }

    @Override
    protected void onCreate(Context context, SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, selected INTEGER, created_at INTEGET);");
        db.execSQL("CREATE INDEX idx_folder_selected ON " + TABLE + "(" + COLUMNS[INDEX_SELECTED] + ")");
        // The unique index makes a duplicate folder name fail to insert and lets get(String) match
        // at most one row.
        db.execSQL("CREATE UNIQUE INDEX uidx_folder_name ON " + TABLE + "(" + COLUMNS[INDEX_NAME] + ")");

        // Both default rows share this one timestamp.
        long currentTime = System.currentTimeMillis();

        String folderName1 = context.getString(R.string.default_folder1_name);
        db.execSQL("INSERT INTO " + TABLE + " (name, selected, created_at) VALUES (?, ?, ?)",
                new Object[] { folderName1, 1, currentTime });
        // Each directory is named exactly after its folder row; RecorderService relies on this to
        // map a file's parent directory back to a folder id.
        Util.createDirectory(Constants.getAppDataDirectoryPath(context) + "/" + folderName1);

        String folderName2 = context.getString(R.string.default_folder2_name);
        db.execSQL("INSERT INTO " + TABLE + " (name, selected, created_at) VALUES (?, ?, ?)",
                new Object[] { folderName2, 0, currentTime });
        Util.createDirectory(Constants.getAppDataDirectoryPath(context) + "/" + folderName2);

        LogUtil.d(TAG, "folder table created!");
    }

    /**
     * Clears every flag, then sets the one row. If _id matches no row, it returns 0 and no folder
     * is left selected.
     */
    public int updateSelectedFolder(long _id) {
        SQLiteDatabase db = getDb();
        ContentValues values = new ContentValues();
        values.put(COLUMNS[INDEX_SELECTED], 0);
        db.update(getTable(), values, null, null);

        values = new ContentValues();
        values.put(COLUMNS[INDEX_SELECTED], 1);
        String selection = COLUMNS[INDEX_ID] + "=?";
        String[] selectionArgs = { String.valueOf(_id) };
        return db.update(getTable(), values, selection, selectionArgs);
    }

    /**
     * Writes name, selected and created_at to the row whose id comes from the DTO; the id itself
     * is not in the values.
     */
    public int update(FolderDTO data) {
        ContentValues values = toContentValues(data);
        String selection = COLUMNS[INDEX_ID] + "=?";
        String[] selectionArgs = { String.valueOf(data.get_id()) };
        return update(values, selection, selectionArgs);
    }

    /**
     * Returns the first row flagged 1, or null when none is selected.
     */
    public FolderDTO getSelectedFolder() {
        SQLiteDatabase db = getDb();
        String selection = COLUMNS[INDEX_SELECTED] + "=?";
        Cursor cursor = db.query(getTable(), getColumns(), selection, new String[] { String.valueOf(1) }, null, null,
                null);
        FolderDTO result = get(cursor);
        cursor.close();
        return result;
    }

    public FolderDTO get(long id) {
        SQLiteDatabase db = getDb();
        String selection = COLUMNS[INDEX_ID] + "=?";
        Cursor cursor = db.query(getTable(), getColumns(), selection, new String[] { String.valueOf(id) }, null, null,
                null);
        FolderDTO result = get(cursor);
        cursor.close();
        return result;
    }

    /**
     * Returns null when no folder has this name.
     */
    public FolderDTO get(String name) {
        SQLiteDatabase db = getDb();
        String selection = COLUMNS[INDEX_NAME] + "=?";
        Cursor cursor = db.query(getTable(), getColumns(), selection, new String[] { name }, null, null, null);
        FolderDTO result = get(cursor);
        cursor.close();
        return result;
    }

    public List<FolderDTO> getList() {
        return getList(null, null);
    }

    public List<FolderDTO> getList(String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDb();
        // Results are sorted by name ascending; a null selection returns every folder.
        Cursor cursor = db.query(getTable(), getColumns(), selection, selectionArgs, null, null, COLUMNS[INDEX_NAME]
                + " ASC");
        List<FolderDTO> result = getList(cursor);
        cursor.close();
        return result;
    }

    /**
     * Does not close the cursor, so the caller owns it; an empty cursor gives an empty list.
     */
    public List<FolderDTO> getList(Cursor cursor) {
        cursor.moveToFirst();
        List<FolderDTO> data = new ArrayList<FolderDTO>();
        while (!cursor.isAfterLast()) {
            data.add(getInternal(cursor));
            cursor.moveToNext();
        }
        return data;
    }

    private ContentValues toContentValues(FolderDTO data) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMNS[INDEX_NAME], data.getName());
        cv.put(COLUMNS[INDEX_SELECTED], data.getSelected());
        cv.put(COLUMNS[INDEX_CREATED_AT], data.getCreatedAt());
        return cv;
    }

    /**
     * Returns the first row, or null when the cursor is empty.
     */
    private FolderDTO get(Cursor cursor) {
        cursor.moveToFirst();
        FolderDTO data = null;
        if (!cursor.isAfterLast()) {
            data = getInternal(cursor);
        }
        return data;
    }

    private FolderDTO getInternal(Cursor cursor) {
        FolderDTO data = new FolderDTO();
        data.set_id(cursor.getLong(INDEX_ID));
        data.setName(cursor.getString(INDEX_NAME));
        data.setSelected(cursor.getInt(INDEX_SELECTED));
        data.setCreatedAt(cursor.getLong(INDEX_CREATED_AT));
        return data;
    }

    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    protected String[] getColumns() {
        return COLUMNS;
    }
}
