/*
 * Holds fixed app-wide values: store and format identifiers, default recording parameters, contact
 * and server settings, and a helper that builds the app's data folder path under external storage.
 */
package me.openlight.shhy.common;

import android.content.Context;
import android.os.Environment;

import me.openlight.shhy.R;

public class Constants {

    public static final String PUBLISHER = "northfield";

    public static final String STORE_ONE = "one_store";
    public static final String STORE_PLAY = "play_store";


    /**
     * Lowercase keys: AudioUtil compares against them with equals, and getRecordingFormat
     * lowercases display text, so stored formats have to stay lowercase to match.
     */
    public static final String RECORDING_FORMAT_WAV = "wav";
    public static final String RECORDING_FORMAT_AAC = "aac";
    public static final String DEFAULT_RECORDING_FORMAT = RECORDING_FORMAT_WAV;
    public static final String[] SUPPORT_RECORDING_FORMAT_LIST = new String[]{
            RECORDING_FORMAT_WAV,
            RECORDING_FORMAT_AAC,
    };

    public static final int DEFAULT_SAMPLING_RATE_1 = 44100;
    public static final int DEFAULT_SAMPLING_RATE_2 = 22050;
    public static final int DEFAULT_CHANNEL = 1;

    /**
     * Plain numbers that AudioUtil labels as kbps, so 320 displays as "320kbps".
     */
    public static final int DEFAULT_BIT_RATE_1 = 320;
    public static final int DEFAULT_BIT_RATE_2 = 192;

    public static final String ADMIN_EMAIL = "northfield@mail.example";

    /**
     * Typed short, the same type that AudioUtil.toRootMeanSquare returns.
     */
    public static final short DEFAULT_SILENT_THRESHOLD = 2000;

    public static final String API_HOST = "http://shhy.northfield.example:9214";

    public static String getAppDataDirectoryPath(Context context) {
        // Joins the external storage root and the localized folder name with "/"; the folder is
        // not created here.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.app_data_directory_name);
    }
}
