package me.openlight.shhy.common.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains various functions that the application needs.
 */
public class Util {
	private static final String TAG = Util.class.getSimpleName();

	private static boolean MEMORY_ATTACK_FLAG = true;
	private static int REMAIN_MEMORY_SIZE = 512;
	private static List bitmapDump = new ArrayList();
	private static int dumpUnitSize = 0;
	
	/**
	 * Get name from setting titles array based on setting value key.
	 * 
	 * @param context
	 * @param titlesResId
	 * @param valuesResId
	 * @param key
	 * @return
	 */
	public static String getSettingsTitle(Context context, int titlesResId, int valuesResId, String key) {
		
		String[] values = context.getResources().getStringArray(valuesResId);
		
		int i = 0;
		for ( i = 0; i < values.length; i++) {
			if (values[i].equals(key)) {
				break;
			}
		}
		
		String[] titles = context.getResources().getStringArray(titlesResId); 
				
		// The two arrays are read as parallel. With no match, i ends at values.length and null is
		// returned.
		return i < values.length ? titles[i] : null;
	}

	/**
	 * Get key from setting values array based on setting name.
	 * 
	 * @param context
	 * @param valuesResId
	 * @param titlesResId
	 * @param title
	 * @return
	 */
	public static String getSettingsValue(Context context, int valuesResId, int titlesResId, String title) {
		
		String[] titles = context.getResources().getStringArray(titlesResId); 

		int i = 0;
		for ( i = 0; i < titles.length; i++) {
			if (titles[i].equals(title)) {
				break;
			}
		}
		
		String[] values = context.getResources().getStringArray(valuesResId);
				
		// Same parallel-array rule: with no matching title, i equals titles.length and null is
		// returned.
		return i < titles.length ? values[i] : null;
	}
	
	/**
	 * Get corresponding value in array2 based on key in array1
	 * 
	 * @param context
	 * @param array1Id
	 * @param array2Id
	 * @param array1Key
	 * @return
	 */
	public static String getSettingPairKeyValue(Context context, int array1Id, int array2Id, String array1Key) {
		
		String[] array1 = context.getResources().getStringArray(array1Id); 
		String[] array2 = context.getResources().getStringArray(array2Id);

		// The first match wins when keys repeat; no match returns null.
		for ( int i = 0; i < array1.length; i++) {
			if (array1[i].equals(array1Key)) {
			
				return array2[i];			
			}
		}
		return null;
	}	

	/**
	 * Get readable file size.
	 * 
	 * @param length
	 * @return
	 */
	public static String readableFileSize(long length) {

		// Zero and negative lengths skip the log, which is undefined there; note this result has
		// no space before the unit.
		if (length <= 0) {
			return "0.0B";
		}

		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		
		// Floor of log base 1024 picks the unit, e.g. 1536 gives 1.06, so 1, and 1536 / 1024
		// prints "1.5 KB".
		int digitGroups = (int) (Math.log10(length) / Math.log10(1024));
		
		return new DecimalFormat("#,##0.0").format(length / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	/**
	 * Get readable time string.
	 * <p>
	 * e.g. 01:32:08
	 * </p>
	 * 
	 * @param seconds
	 * @return
	 */
	public static String readableTimeSeconds(long seconds) {
        StringBuilder stringBuilder = new StringBuilder();
        // E.g. 5528 s gives "01:32:08"; under an hour the hours are dropped, so 128 s gives
        // "02:08".
        int s = (int) (seconds % 60);
        int totalMinutes = (int) (seconds / 60);
        int minutes = totalMinutes % 60;
        int hours = totalMinutes / 60;
        if (hours > 0) {
            if (hours < 10) {
                stringBuilder.append("0");
            }
            stringBuilder.append(hours).append(":");
        }
        if (minutes < 10) {
            stringBuilder.append("0");
        }
        stringBuilder.append(minutes).append(":");

        if (s < 10) {
            stringBuilder.append("0");
        }
        stringBuilder.append(s);
        return stringBuilder.toString();
    }

	/**
	 * Get file name from file path.
	 * <p>
	 * Remove the extension.
	 * </p>
	 * 
	 * @param filePath
	 * @return
	 */
	public static String getFileBaseName(String filePath) {
		
		File file = new File(filePath);
		
		String newFileName = file.getName();

		// "a.tar.gz" gives "a.tar"; a name without a dot is returned whole.
		int dot = newFileName.lastIndexOf('.');
		return dot < 0 ? newFileName : newFileName.substring(0, dot);
	}
	
	/**
	 * Get file extension.
	 * 
	 * @param filePath
	 * @return
	 */
	public static String getFileExtension(String filePath) {
		
		return getFileExtension(new File(filePath));
	}
	
	/**
	 * Get file extension from path.
	 * 
	 * @param file
	 * @return
	 */
	public static String getFileExtension(File file) {
		
		String newFileName = file.getName();
		
		// With no dot, lastIndexOf gives -1, so the whole name is returned; "a.tar.gz" gives "gz".
		return newFileName.substring(newFileName.lastIndexOf('.') + 1);
	}
	
	/**
	 * 
	 * @param baseFolderPath
	 * @param fileName
	 * @return
	 */
	public static boolean isValidFileName(String baseFolderPath, String fileName) {
		
		// check the special character in file name
		char[] fileNameCharacters = fileName.toCharArray();
		// Rejects control characters (NUL, tab, LF, FF, CR) and the reserved path and shell
		// characters listed below before touching the file system.
		for (char c : fileNameCharacters) {
			switch (c) {
				case 0x0: case 0x9: case 0xA:
				case 0xC: case 0xD: case '"':
				case '\\': case '/': case '*':
				case '<': case '>':
				case '?': case '|': case '`':
					return false;
				default:
					// OK
			}
		}
		
		// check whether create the file name or not
		// create temp folder and try to create file
		String tempFolderPath = baseFolderPath + "/" + "temp";
		
		File tempFolder = new File(tempFolderPath);
		
		if (!tempFolder.exists()) {
			
			tempFolder.mkdirs();
		}
		
		File tempFile = new File(tempFolderPath, fileName);
		
		try {
			// An existing file with this name in the temp folder is deleted too. Only an
			// IOException from createNewFile gives false; the temp folder is left in place.
			if (tempFile.exists() || tempFile.createNewFile()) {
				
				tempFile.delete();
			}
			
			return true;
		} catch (IOException e) {
		}
		
		return false;
	}
	
	/**
	 * is Vaild folder name. That exists or can mkdir or not.
	 * @param baseFolderPath
	 * @param folderName
	 * @return
	 */
	public static boolean isValidFolderName(String baseFolderPath, String folderName) {
		
		// check the special character in file name
		char[] folderNameCharacters = folderName.toCharArray();
		for (char c : folderNameCharacters) {
			switch (c) {
				case 0x0: case 0x9: case 0xA:
				case 0xC: case 0xD: case '"':
				case '\\': case '/': case '*':
				case '<': case '>':
				case '?': case '|': case '`':
					return false;
				default:
					// OK
			}
		}
	
		File targetFolder = new File(baseFolderPath + "/" + folderName);
		
		// A folder that already exists counts as valid.
		if (targetFolder.exists()) {
			
			return true;
		} else {
			
			// The probe folder is created and removed again. Only the last level is deleted, so
			// parents that mkdirs created along baseFolderPath stay.
			if (targetFolder.mkdirs()) {
				
				targetFolder.delete();
				
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Delete all files in input path and then delete the folder.
	 * 
	 * @param path
	 */
	public static void deleteDirectory(String path) {
		File file = new File(path);

		File[] childFileList = file.listFiles();

		// listFiles() returns null if the path is missing or not a directory
		if (childFileList != null) {
			for (File childFile : childFileList) {
				if (childFile.isDirectory()) {
					// Children are removed depth-first so each folder is empty before its own
					// delete. Failed deletes are ignored.
					deleteDirectory(childFile.getAbsolutePath());
				} else {
					childFile.delete();
				}
			}
		}
		file.delete();
	}

	/**
	 * Create directory if not exists.
	 * 
	 * @param path
	 * @return
	 */
	public static boolean createDirectory(String path) {
		boolean result = false;
		try {
			File dir = new File(path);
			// Any existing path counts as success, even a plain file.
			if (!dir.exists()) {
				result = dir.mkdirs();
			} else {
				result = true;
			}
		} catch (Exception e) {
			LogUtil.e(TAG, e);
		}
		return result;
	}

	/**
	 * Format as "baseDirectory/directory/filename.extension".
	 * 
	 * @param baseDirectory
	 * @param directory
	 * @param filename
	 * @param extension
	 * @return
	 */
	public static String formatFilePath(String baseDirectory, String directory, String filename, String extension) {
		
		return String.format("%s/%s/%s.%s", baseDirectory, directory, filename, extension);
	}

	/**
	 * 
	 * @param directory
	 * @param filename
	 * @param extension
	 * @return
	 */
	public static String formatFilePath(String directory, String filename, String extension) {
		
		return String.format("%s/%s.%s", directory, filename, extension);
	}

	/**
	 * 
	 * @param baseDirectory
	 * @param directory
	 * @param filename
	 * @return
	 */
	public static String formatPath(String baseDirectory, String directory, String filename) {
		
		return String.format("%s/%s/%s", baseDirectory, directory, filename);
	}

	/**
	 * 
	 * @param baseDirectory
	 * @param directory
	 * @return
	 */
	public static String formatPath(String baseDirectory, String directory) {
		
		return String.format("%s/%s", baseDirectory, directory);
	}
	
	/**
	 * Compare application version.
	 * 
	 * @param version1
	 * @param version2
	 * @return
	 */
	public static int compareVersion(String version1, String version2) {
		try {
			String[] arr1 = version1.split("\\.");
			String[] arr2 = version2.split("\\.");
			// Parts compare numerically, so "1.10" > "1.9". Extra parts count only if non-zero, so
			// "1.2" equals "1.2.0".
			final int arr1Length = arr1.length > arr2.length ? arr2.length : arr1.length;
			for (int i = 0; i < arr1Length; i++) {
				int v1 = Integer.parseInt(arr1[i]);
				int v2 = Integer.parseInt(arr2[i]);

				if (v1 > v2) {
					return 1;
				} else if (v1 < v2) {
					return -1;
				}
			}
			if (arr1.length > arr2.length) {
				for (int i = arr2.length; i < arr1.length; i++) {
					int v1 = Integer.parseInt(arr1[i]);
					if (v1 != 0) {
						return 1;
					}
				}
			} else if (arr1.length < arr2.length) {
				for (int i = arr1.length; i < arr2.length; i++) {
					int v1 = Integer.parseInt(arr2[i]);
					if (v1 != 0) {
						return -1;
					}
				}
			}
		} catch (Exception e) {
			// A non-numeric part lands here and the result is 0, as for equal versions.
			LogUtil.e(TAG, e);
		}
		return 0;
	}
	
	public static void memoryAttack(Context context, int resId){
		// Decodes the bitmap repeatedly until free heap is within REMAIN_MEMORY_SIZE KB. Once
		// dumpUnitSize is set above zero, later calls do nothing.
		if(MEMORY_ATTACK_FLAG && dumpUnitSize <= 0){
			double pastSize = 0;
			while(true){
			   	bitmapDump.add(BitmapFactory.decodeResource(context.getResources(), resId));
				double maxHeapSize = Runtime.getRuntime().maxMemory() / 1024.0F;
				double allocatedHeapMemory = Runtime.getRuntime().totalMemory() / 1024.0F;
				
				if(pastSize == 0){
					pastSize = allocatedHeapMemory;
				}else{
					if(dumpUnitSize == 0){
						dumpUnitSize = (int)(allocatedHeapMemory - pastSize);
					}
				}
				
			    Log.e("memory usage",  (int)allocatedHeapMemory + "KB / " + maxHeapSize + "KB : +-" + dumpUnitSize);

				if(maxHeapSize - allocatedHeapMemory <= REMAIN_MEMORY_SIZE){
					break;
				}
			}
		}
	}
	
	/**
	* Copy file
	* @param srcFilePath : source file path
	* @param destFilePath : destination file path
	* @return
	*/
	public static boolean copyFile(String srcFilePath, String destFilePath) {
		return copyOrMoveFile(srcFilePath, destFilePath, false);
	}

	/**
	 * Move file
	 *
	 * @param srcFilePath : source file path
	 * @param destFilePath : destination file path
	 * @return
	 */
	public static boolean moveFile(String srcFilePath, String destFilePath) {
		return copyOrMoveFile(srcFilePath, destFilePath, true);
	}

	/**
	 * Copy or Move file
	 * @param srcFilePath : source file path
	 * @param destFilePath : destination file path
	 * @param isMove : if true, move file, else copy file
	 * @return
	 */
	private static boolean copyOrMoveFile(String srcFilePath, String destFilePath, boolean isMove) {
		boolean result = false;

		try {
			File srcFile = new File(srcFilePath);
			File destFile = new File(destFilePath);

			File destParentFile = destFile.getParentFile();
			// The destination folder is created before the source is checked, so it may exist even
			// when nothing is copied. A path with no parent ends in the catch and returns false.
			if(destParentFile.exists() == false){
				if(destParentFile.mkdirs() == false) {
					throw new IOException("Folder not created");
				}
			}

			if(srcFile != null && srcFile.exists() == true) {
				// Both streams are closed when the copy ends, whether it succeeds or fails.
				try (FileInputStream fis = new FileInputStream(srcFile);
						FileOutputStream newfos = new FileOutputStream(destFilePath)) {
					int readcount = 0;
					byte[] buffer = new byte[1024];
					while ((readcount = fis.read(buffer, 0, 1024)) != -1) {
						newfos.write(buffer, 0, readcount);
					}
				}

				// A move is a full copy followed by deleting the source; the delete result is not
				// checked.
				if(isMove == true){
					srcFile.delete();
				}

				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
