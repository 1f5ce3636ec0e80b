/*
 * Derives a recording's name and its folder name from a file path; each returns null and logs when
 * the path cannot be parsed.
 */
package me.openlight.shhy.common.util;

import java.io.File;

import me.openlight.shhy.App;
import me.openlight.shhy.common.Constants;

public class AudioUtil {
	private static final String TAG = AudioUtil.class.getSimpleName();

	public static String extractRecordName(String filePath) {
		String name = null;
		try {
			File file = new File(filePath);
			// Keeps only the text before the first dot, so "take.1.m4a" gives "take".
			name = file.getName().split("\\.")[0];
		} catch (Exception e) {
			LogUtil.e(TAG, e);
		}
		return name;
	}

	public static String extractFolderName(String filePath) {
		String folderName = null;
		try {
			String appDirPath = Constants.getAppDataDirectoryPath(App.get()) + "/";
			// Assumes a path under the app data directory, so "<app dir>/Work/a.m4a" gives "Work";
			// a shorter path throws inside the try and yields null.
			String subFilePath = filePath.substring(appDirPath.length(), filePath.length());
			folderName = subFilePath.split("\\/")[0];
		} catch (Exception e) {
			LogUtil.e(TAG, e);
		}

		return folderName;
	}
}
