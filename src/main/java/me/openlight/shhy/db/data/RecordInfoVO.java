/*
 * Adds a folder name to the record data and builds records from a cursor whose columns come in a
 * fixed order. The list reader and the single-row reader both hand each row to getInternal, which
 * does all column mapping.
 */
package me.openlight.shhy.db.data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class RecordInfoVO extends RecordDTO {
    private String folderName;

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    /**
     * Reads every row from the first onward, so a cursor with no rows gives an empty list.
     */
    public static List<RecordInfoVO> getListInSelectedFolder(Cursor cursor) {
        cursor.moveToFirst();
        List<RecordInfoVO> dataList = new ArrayList<>();
        while (!cursor.isAfterLast()) {
            dataList.add(getInternal(cursor));
            cursor.moveToNext();
        }
        return dataList;
    }

    /**
     * Returns only the first row, or null when the cursor has no rows.
     */
    public static RecordInfoVO get(Cursor cursor) {
        cursor.moveToFirst();
        RecordInfoVO data = null;
        if (!cursor.isAfterLast()) {
            data = getInternal(cursor);
        }
        return data;
    }

    /**
     * Reads the cursor's current row without moving it. Positions are fixed: 0 is the id through
     * 11 the created time, then 12 the folder name and 13 the pins. Any query feeding this must
     * select its columns in exactly that order, or values land in the wrong fields.
     */
    protected static RecordInfoVO getInternal(Cursor cursor) {
        RecordInfoVO data = new RecordInfoVO();
        data.set_id(cursor.getLong(0));
        data.setName(cursor.getString(1));
        data.setContent(cursor.getString(2));
        data.setRecordingFormat(cursor.getString(3));
        data.setSize(cursor.getLong(4));
        data.setDuration(cursor.getLong(5));
        data.setSampleRate(cursor.getInt(6));
        data.setBitRate(cursor.getInt(7));
        data.setChannel(cursor.getInt(8));
        data.setSequence(cursor.getInt(9));
        data.setFolderId(cursor.getLong(10));
        data.setCreatedAt(cursor.getLong(11));
        data.setFolderName(cursor.getString(12));
        data.setPins(cursor.getString(13));
        return data;
    }

    @Override
    public String toString() {
        return "RecordInfoVO{" +
                "folderName='" + folderName + '\'' +
                '}';
    }
}
