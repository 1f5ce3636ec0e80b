/*
 * Holds one folder id with its record count, and turns a query cursor into one such object per
 * row.
 */
package me.openlight.shhy.db.data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class RecordCountInFolderDTO {

    private long folderId;
    private int count;

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Rewinds the cursor to its first row, then reads column 0 as the folder id and column 1 as
     * the count until it passes the last row. An empty cursor gives an empty list. The cursor is
     * left after its last row and is not closed here.
     */
    public static List<RecordCountInFolderDTO> parse(Cursor cursor) {
        cursor.moveToFirst();
        List<RecordCountInFolderDTO> dataList = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            RecordCountInFolderDTO data = new RecordCountInFolderDTO();
            data.setFolderId(cursor.getLong(0));
            data.setCount(cursor.getInt(1));
            dataList.add(data);
            cursor.moveToNext();
        }
        return dataList;
    }

    @Override
    public String toString() {
        return "RecordCountInFolderDTO{" +
                "folderId=" + folderId +
                ", count=" + count +
                '}';
    }
}
