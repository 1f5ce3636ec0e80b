/*
 * Base for table repositories. Subclasses supply the table name, the columns and the table
 * creation, while the shared insert, delete, update and count all run on DBHelper's writable
 * database.
 */
package me.openlight.shhy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class BaseRepo {
    /**
     * Creates the table and its indexes for this repository.
     */
    protected abstract void onCreate(Context context, SQLiteDatabase db);

    protected abstract String[] getColumns();

    protected abstract String getTable();

    protected static SQLiteDatabase getDb() {
        // Fetched on each call; SQLiteOpenHelper keeps the opened database, so this does not
        // reopen the file.
        return DBHelper.get().getWritableDatabase();
    }

    public long insert(ContentValues data) {
        SQLiteDatabase db = getDb();
        // Returns the new row id, or -1 if SQLite rejects the insert.
        return db.insert(getTable(), null, data);
    }

    /**
     * A null selection deletes every row in the table.
     */
    public int delete(String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDb();
        return db.delete(getTable(), selection, selectionArgs);
    }

    public int delete(long id) {
        SQLiteDatabase db = getDb();
        String selection = "_id=?";
        String[] selectionArgs = { String.valueOf(id) };
        // Returns the number of rows removed, which is 0 when the id does not exist.
        return db.delete(getTable(), selection, selectionArgs);
    }

    public int update(ContentValues data, long id) {
        String selection = "_id=?";
        String[] selectionArgs = { String.valueOf(id) };
        return update(data, selection, selectionArgs);
    }

    public int update(ContentValues data, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDb();
        return db.update(getTable(), data, selection, selectionArgs);
    }

    public int count() {
        SQLiteDatabase db = getDb();
        // COUNT(*) always yields one row, so moveToFirst succeeds and an empty table gives 0.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + getTable(), null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }
}
