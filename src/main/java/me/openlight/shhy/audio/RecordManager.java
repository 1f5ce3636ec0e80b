/*
 * Process-wide singleton that keeps recording files and their RecordRepo rows in step. Renaming
 * moves the file and then stores the new name. Deleting removes the file and then the row.
 */
package me.openlight.shhy.audio;

import android.content.ContentValues;

import java.io.File;
import java.util.List;

import me.openlight.shhy.db.RecordRepo;
import me.openlight.shhy.db.data.RecordDTO;

/**
 * 录音文件管理
 */

public class RecordManager {

    private static RecordManager instance;

    private RecordManager() {

    }

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance.
     */
    public static synchronized RecordManager get() {

        if (instance == null) {
            instance = new RecordManager();
        }

        return instance;
    }


    public boolean changeName(RecordDTO recordDTO, String newName) {

        final String path = recordDTO.getPath();
        File file = new File(path);
        // The row keeps its name when the file cannot be renamed.
        if (!file.renameTo(new File(recordDTO.newPath(newName)))) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("name", newName);
        RecordRepo.get().update(values, recordDTO.get_id());
        return true;
    }


    /**
     * Stores the pins text as given and always reports true.
     */
    public boolean updatePins(long _id, String pinsString) {

        ContentValues values = new ContentValues();
        values.put("pins", pinsString);
        RecordRepo.get().update(values, _id);
        return true;
    }

    public boolean delete(RecordDTO recordDTO) {

        final String path = recordDTO.getPath();
        File file = new File(path);
        // The row is removed and true returned whatever file.delete reports.
        file.delete();
        RecordRepo.get().delete(recordDTO.get_id());
        return true;
    }

    public boolean deleteRecords(List<RecordDTO> recordDTOList) {
        // Each record is handled as in delete, file then row, in list order; an empty list does
        // nothing and still returns true.
        for (RecordDTO recordDTO : recordDTOList) {
            final String path =recordDTO.getPath();
            File file = new File(path);
            file.delete();
            RecordRepo.get().delete(recordDTO.get_id());
        }
        return true;
    }
}
