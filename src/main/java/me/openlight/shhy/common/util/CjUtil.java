/*
 * Opens the store page and keeps recording files on disk in step with recording rows in the
 * database. checkRecordingDataValidation and restoreDatabase share one method. They collect every
 * supported audio file one level below the app data directory and rebuild each row's expected path
 * as directory/folder/name.format. Matches then cancel out, leaving paths only on disk and rows
 * only in the database. The check only reports that difference, while the restore deletes rows
 * that have no file and inserts rows, and folders if needed, for files that have no row.
 * extractDuration reads a single file's playing time on its own.
 */
package me.openlight.shhy.common.util;

import android.app.Activity;
import android.content.ContentValues;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.openlight.shhy.App;
import me.openlight.shhy.BuildConfig;
import me.openlight.shhy.common.Constants;
import me.openlight.shhy.db.FolderRepo;
import me.openlight.shhy.db.RecordRepo;
import me.openlight.shhy.db.data.FolderDTO;
import me.openlight.shhy.db.data.RecordInfoVO;

public class CjUtil {
	private static final String TAG = CjUtil.class.getSimpleName();

	/**
	 * 앱 상점으로 가서 본 앱의 설정을 보여줌
     */
	public static void showAppDetails(Activity activity) {
		// A build whose store type matches neither constant falls through and opens nothing.
		if (TextUtils.equals(BuildConfig.STORE_TYPE, Constants.STORE_PLAY)) {
			AndroidUtil.showPlayStoreAppDetails(activity, BuildConfig.STORE_ID);
		} else if (TextUtils.equals(BuildConfig.STORE_TYPE, Constants.STORE_ONE)) {
			AndroidUtil.showOneStoreAppDetails(activity, BuildConfig.STORE_ID);
		}
	}

	/**
	 * 원스토어 빌드버전 여부리턴
	 */
	public static boolean isOneStore() {
		return TextUtils.equals(BuildConfig.STORE_TYPE, Constants.STORE_ONE);
	}

	/**
	 * 레코딩 데이터의 동기화 유무를 체크한다.
     */
	public static boolean checkRecordingDataValidation() {
		// Stays false when the scan throws, for instance when the app data directory cannot be
		// listed, and in that case the preference is left untouched.
		boolean result = false;
		List<String> onlyFileRecordList = new ArrayList<>();
		List<String> onlyDbRecordList = new ArrayList<>();
		try
		{
			Map<String, String> fileRecordList = new HashMap<>();
			File appDataPath = new File(Constants.getAppDataDirectoryPath(App.get()));
			for (File folder : appDataPath.listFiles()) {
				// Only files directly inside each subdirectory are considered; files at the top
				// level are skipped here.
				if(folder.isDirectory()) {
					for (File childFile : folder.listFiles()) {
						boolean isSupportFormat = false;
						for(String format : Constants.SUPPORT_RECORDING_FORMAT_LIST) {
							// An extension that cannot be read is logged and the next format is
							// tried, so one bad file does not end the scan.
							try {
								isSupportFormat = TextUtils.equals(format, Util.getFileExtension(childFile).toLowerCase());
								if(isSupportFormat) {
									break;
								}
							}
							catch (Exception e){
								e.printStackTrace();
							}
						}
						if(isSupportFormat) {
							// The map serves as a set of absolute paths; its values are unused.
							fileRecordList.put(childFile.getAbsolutePath(), "");
						}
					}
				}
			}

			List<RecordInfoVO> dbRecordList = RecordRepo.get().getRecordInfoVOList();
			for(RecordInfoVO recordInfoVO : dbRecordList) {
				// The rebuilt path must equal the absolute path string exactly, so a row with
				// folder "Work", name "a" and format "m4a" matches only the file "<app
				// dir>/Work/a.m4a".
				String path = Constants.getAppDataDirectoryPath(App.get()) +
						"/" + recordInfoVO.getFolderName() + "/" + recordInfoVO.getName() + "." + recordInfoVO.getRecordingFormat();
				LogUtil.d(TAG, path);
				// Removing each matched path leaves in the map only the files that no row
				// describes.
				if(fileRecordList.containsKey(path)) {
					fileRecordList.remove(path);
				} else {
					onlyDbRecordList.add(path);
				}
			}

			for(String key : fileRecordList.keySet()) {
				onlyFileRecordList.add(key);
			}

			if(onlyDbRecordList.isEmpty() && onlyFileRecordList.isEmpty()) {
				result = true;
			} else {
				result = false;
			}
			// The preference receives the inverse of the result, so it is true when a mismatch was
			// found.
			PreferenceUtil.setRecordingSynchronized(!result);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return result;
	}


	public static void restoreDatabase() {
		List<String> onlyFileRecordList = new ArrayList<>();
		List<RecordInfoVO> onlyDbRecordList = new ArrayList<>();
		try
		{
			Map<String, String> fileRecordList = new HashMap<>();
			File appDataPath = new File(Constants.getAppDataDirectoryPath(App.get()));
			for (File folder : appDataPath.listFiles()) {
				if(folder.isDirectory()) {
					for (File childFile : folder.listFiles()) {
						boolean isSupportFormat = false;
						for(String format : Constants.SUPPORT_RECORDING_FORMAT_LIST) {
							try {
								isSupportFormat = TextUtils.equals(format, Util.getFileExtension(childFile).toLowerCase());
								if(isSupportFormat) {
									break;
								}
							}
							catch (Exception e){
								e.printStackTrace();
							}
						}
						if(isSupportFormat) {
							fileRecordList.put(childFile.getAbsolutePath(), "");
						}
					}
				}
			}

			List<RecordInfoVO> dbRecordList = RecordRepo.get().getRecordInfoVOList();
			for(RecordInfoVO recordInfoVO : dbRecordList) {
				String path = Constants.getAppDataDirectoryPath(App.get()) +
						"/" + recordInfoVO.getFolderName() + "/" + recordInfoVO.getName() + "." + recordInfoVO.getRecordingFormat();
				LogUtil.d(TAG, path);
				if(fileRecordList.containsKey(path)) {
					fileRecordList.remove(path);
				} else {
					onlyDbRecordList.add(recordInfoVO);
				}
			}

			for(String key : fileRecordList.keySet()) {
				onlyFileRecordList.add(key);
			}

			// remove db records
			for(RecordInfoVO item : onlyDbRecordList) {
				// Deleting before inserting frees the names held by these rows, so the name check
				// below does not rename a file over a row that is already gone.
				RecordRepo.get().delete(item.get_id());
			}

			// add existing records without db data
			for(String path : onlyFileRecordList) {
				LogUtil.d(TAG, "File = " + path);
				File recordFile = new File(path);
				// One extractor per file, released in the finally block even when the file is
				// skipped.
				MediaExtractor extractor = new MediaExtractor();
				// A file that cannot be read is skipped, so the others are still restored.
				try {
				extractor.setDataSource(path);
				// Only the first track whose MIME type starts with "audio/" produces a row; the
				// break after the insert keeps it to one row per file.
				for (int i = 0; i < extractor.getTrackCount(); i++) {
					extractor.selectTrack(i);
					MediaFormat format = extractor.getTrackFormat(i);
					String mime = format.getString(MediaFormat.KEY_MIME);
					if (mime != null && mime.startsWith("audio/")) {
						final int sampleRate =
								format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
						final int channelCount =
								format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
						// A track format lacking sample rate, channel count or duration throws
						// here, which skips this file through the catch below.
						final long durationUs = format.getLong(MediaFormat.KEY_DURATION);
						// Microseconds to milliseconds: 65,000,000 becomes 65,000; this value is
						// replaced further down by the retriever's duration.
						final long durationMs = durationUs / 1000;

						ContentValues values = new ContentValues();

						// recording format
						String recordingFormat = Util.getFileExtension(recordFile).toLowerCase();
						values.put("recording_format", recordingFormat);

						// sampling_rate
						values.put("sampling_rate", sampleRate);

						// channel
						values.put("channel", channelCount);

						// duration
						values.put("duration", durationMs);

						// size
						values.put("size", recordFile.length());

						// create time
						values.put("created_at", recordFile.lastModified());


        				// record name
						String name = AudioUtil.extractRecordName(path);
						// A name already used by another row gets the last digits of the
						// millisecond clock appended, and the file is renamed to match: with a
						// clock of 1234567890123, substring(8) gives "90123" and "rec" becomes
						// "rec_90123".
						if(RecordRepo.get().getByName(name) != null) {
							String suffix = String.valueOf(System.currentTimeMillis()).substring(8);
							name = name + "_" + suffix ;
							File newFile = new File(recordFile.getParent() + "/" + name + "." + recordingFormat);
							recordFile.renameTo(newFile);
							// Later steps read the folder name and the metadata from the renamed
							// path, whose parent directory is unchanged.
							path = newFile.getPath();
						}
						values.put("name", name);

						// folderId
						long folderId;
						String folderName = AudioUtil.extractFolderName(path);
						FolderDTO folderDTO = FolderRepo.get().get(folderName);
						// A folder row named after the directory is created on demand so the
						// record gets a folder_id.
						if(folderDTO == null) {
							ContentValues cv = new ContentValues();
							cv.put("name", folderName);
							cv.put("created_at", System.currentTimeMillis());
							folderId = FolderRepo.get().insert(cv);
						} else {
							folderId = folderDTO.get_id();
						}
						values.put("folder_id", folderId);

						// record length
						MediaMetadataRetriever mmr = new MediaMetadataRetriever();
						try {
							mmr.setDataSource(path);
							// The retriever's duration, in milliseconds, replaces the track
							// duration stored above; if it cannot be read, the row gets 0 instead.
							long recordLen = Long.parseLong( mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) );
							values.put("duration", recordLen);
						}catch(Exception ex) {
							LogUtil.e(TAG, "Exception", ex);
							values.put("duration", 0);
						} finally {
							mmr.release();
						}


						// insert DB
						RecordRepo.get().insert(values);

						break;
					}
				}
				} catch (Exception e) {
					LogUtil.e(TAG, "Exception", e);
				} finally {
					extractor.release();
				}
			}

		}catch (Exception e){
			// A failure outside the per-file block, such as an unlistable directory, ends the
			// restore, and the deletions already made stay in place.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the duration in milliseconds as the retriever reports it, or 0 when the file cannot
	 * be opened or has no duration; a failing release is logged, not thrown.
	 */
	public static long extractDuration(String filePath) {
		long duration = 0;
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(filePath);
			duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		}catch(Exception ex) {
			LogUtil.e(TAG, "Exception", ex);
		} finally {
			try {
				mmr.release();
			} catch (Exception ex) {
				LogUtil.e(TAG, "Exception", ex);
			}
		}
		return duration;
	}
}
