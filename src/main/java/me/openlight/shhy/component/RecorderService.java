/*
 * Records audio one session at a time. The recording is started from intent extras or a direct
 * call, and its output path is built from the app data directory, a folder and a title. A recorder
 * from AudioRecorderFactory reports back through a listener. onStarted takes a partial wake lock,
 * sets up auto-stop, posts STARTED and shows a notification. onCompleted releases the lock, hides
 * the notification and, for a stopped recording, inserts a record row before posting the final
 * state and stopping the service. Control and query methods delegate to the current recorder and
 * fall back to defaults when there is none; EventBus events for title and folder changes repoint
 * its output path.
 */
package me.openlight.shhy.component;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaMetadataRetriever;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import me.openlight.shhy.App;
import me.openlight.shhy.R;
import me.openlight.shhy.audio.AudioRecorderFactory;
import me.openlight.shhy.audio.BaseRecorder;
import me.openlight.shhy.common.CjEvent;
import me.openlight.shhy.common.CjNotification;
import me.openlight.shhy.common.Constants;
import me.openlight.shhy.common.util.LogUtil;
import me.openlight.shhy.common.util.PreferenceUtil;
import me.openlight.shhy.common.util.Util;
import me.openlight.shhy.db.FolderRepo;
import me.openlight.shhy.db.RecordRepo;
import me.openlight.shhy.db.data.FolderDTO;

/**
 * Runs one recording at a time and exposes itself through get() while it exists. State changes go
 * out as ACTION_RECORDER_STATE_CHANGED, with a RECORDER_STATE_* value first and an optional extra:
 * the new record id on completion, or the fail code.
 */
public class RecorderService extends Service {
    private static final String TAG = RecorderService.class.getSimpleName();

    /**
     * These codes are posted as the first argument of setState, so receivers compare against these
     * values.
     */
    public static final int RECORDER_STATE_COMPLETED = 1;
    public static final int RECORDER_STATE_RECORDING = 2;
    public static final int RECORDER_STATE_PAUSED = 3;
    public static final int RECORDER_STATE_STARTED = 4;
    public static final int RECORDER_STATE_CANCELED = 5;
    public static final int RECORDER_STATE_FAILED = 6;

    /**
     * Set in onCreate and cleared in onDestroy, so get() returns null whenever no service instance
     * is alive.
     */
    private static RecorderService mInstance = null;

    /**
     * Null until the factory call in startRecording succeeds. It is not reset after completion, so
     * queries keep reflecting the finished recorder until the service is destroyed.
     */
    private BaseRecorder mAudioRecord;
    /**
     * True only after pauseRecordingIfPhoneOffhookState; every other control call clears it.
     */
    private boolean mPausedByPhoneOffhookState;
    /**
     * Acquired in onStarted and released in onCompleted; it stays null if the recorder never
     * starts.
     */
    private PowerManager.WakeLock mWakeLock;

    private Timer mTimer;
    private TimerTask mTimerTask;

    public static RecorderService get() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this;
        // The guard keeps register from being called twice for the same object.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts nothing; the service then simply returns.
        if (intent != null) {
            Bundle params = intent.getExtras();
            String recordingFormat = params.getString("BDL.RECORDING_FORMAT");
            // Missing numeric extras read as 0, because that is Bundle's default for getInt and
            // getFloat.
            int samplingRate = params.getInt("BDL.SAMPLING_RATE");
            int channel = params.getInt("BDL.CHANNEL");
            float gain = params.getFloat("BDL.GAIN");
            int bitRate = params.getInt("BDL.BIT_RATE");
            String title = params.getString("BDL.TITLE");
            String folder = params.getString("BDL.FOLDER");
            // The threshold travels as an int and is narrowed to short here, so out-of-range
            // values wrap: 40000 becomes -25536.
            short silentThreshold = (short) params.getInt("BDL.SILENT_THRESHOLD");
            startRecording(recordingFormat, samplingRate, bitRate, channel, gain, title, folder, silentThreshold);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so an
        // interrupted recording is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every binder hands back this same service.
        return new RecorderServiceBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mInstance = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds the path as dataDir/folder/title.ext, for example "/d", "Voice", "memo", "MP3" gives
     * "/d/Voice/memo.mp3". The format is lowercased only for the extension; the original string is
     * stored in the database and compared against the WAV constant.
     */
    public synchronized void startRecording(final String recordingFormat, final int samplingRate, final int bitRate,
            final int channel, final float gain, String title, String folder, final short silentThreshold) {
        LogUtil.i(TAG, "start recording.");
        mPausedByPhoneOffhookState = false;
        final String filePath =
                Constants.getAppDataDirectoryPath(this.getApplicationContext()) + "/" + folder + "/" + title + "."
                        + recordingFormat.toLowerCase();
        try {
            // Sample encoding is fixed at 16-bit PCM; every other setting comes from the caller.
            mAudioRecord = AudioRecorderFactory.create(recordingFormat, filePath, samplingRate, bitRate, channel,
                    AudioFormat.ENCODING_PCM_16BIT, gain, new BaseRecorder.OnRecordListener() {

                        public void onStarted(BaseRecorder recorder) {
                            // retain WAKE LOCK
                            mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                                    PowerManager.PARTIAL_WAKE_LOCK, TAG);
                            mWakeLock.acquire();

                            // auto stop enabled
                            if (PreferenceUtil.getRecordingAutoStopEnabled()) {
                                mAudioRecord.setAutoStopEnabled(true);
                                // The preference holds minutes as a string, for example "15"
                                // becomes 15 * 60 = 900 seconds.
                                mAudioRecord.setAutoStopSeconds(Integer.parseInt(PreferenceUtil
                                        .getRecordingAutoStopMinutes()) * 60);
                            }
                            setState(RECORDER_STATE_STARTED);
                            CjNotification.showNotificationForRecording(RecorderService.this);
                        }

                        // This callback handles stop, cancel and failure alike; the isStopped,
                        // isCanceled and isFailed checks below pick which state is posted.
                        public void onCompleted(BaseRecorder recorder) {
                            // release WAKE LOCK
                            if (mWakeLock != null && mWakeLock.isHeld()) {
                                mWakeLock.release();
                            }

                            CjNotification.hide(RecorderService.this);

                            // Only a stopped recording is saved as a record row; canceled and
                            // failed ones only post their state.
                            if (mAudioRecord.isStopped()) {
                                File recordingFile = new File(filePath);
                                // The folder name is the parent directory with the data directory
                                // prefix and slash removed, for example "/d/Voice/memo.mp3" gives
                                // parent "/d/Voice", which gives "Voice". This works because
                                // folder directories are named after folder rows.
                                String folderName =
                                        recordingFile
                                                .getParent()
                                                .replace(
                                                        Constants.getAppDataDirectoryPath(getApplicationContext())
                                                                + "/", "");
                                ContentValues cv = new ContentValues();
                                cv.put("name", Util.getFileBaseName(recordingFile.getName()));
                                cv.put("recording_format", recordingFormat);
                                cv.put("size", recordingFile.length());
                                cv.put("sampling_rate", samplingRate);
                                cv.put("channel", channel);
                                // WAV rows leave bit_rate unset, since the bit rate applies only
                                // to encoded formats.
                                if (!TextUtils.equals(recordingFormat, Constants.RECORDING_FORMAT_WAV)) {
                                    cv.put("bit_rate", bitRate);
                                }
                                cv.put("folder_id", FolderRepo.get().get(folderName).get_id());
                                // The creation time is the file's last-modified time in
                                // milliseconds, not the start time.
                                cv.put("created_at", recordingFile.lastModified());

                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                try {
                                    retriever.setDataSource(filePath);
                                    // The duration metadata is a string in milliseconds. Any
                                    // failure, such as an unreadable file or missing metadata, is
                                    // logged and 0 is stored instead.
                                    cv.put("duration",
                                            Long.parseLong(retriever
                                                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                                } catch (Exception e) {
                                    LogUtil.e(TAG, "Exception", e);
                                    cv.put("duration", 0);
                                } finally {
                                    // release is wrapped separately so an exception there is only
                                    // logged and does not stop the row from being inserted.
                                    try {
                                        retriever.release();
                                    } catch (Exception e) {
                                        LogUtil.e(TAG, "Exception", e);
                                    }
                                }
                                // The new row id travels with the COMPLETED state;
                                // SQLiteDatabase.insert gives -1 if the insert fails.
                                long id = RecordRepo.get().insert(cv);

                                // Vibrates for 2000 ms when both the alarm and auto-stop
                                // preferences are on, whether or not this stop came from
                                // auto-stop.
                                if (PreferenceUtil.getRecordingAutoStopAlarm() && PreferenceUtil.getRecordingAutoStopEnabled()) {
                                    ((Vibrator) App.get().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1000 * 2);
                                }
                                setState(RECORDER_STATE_COMPLETED, id);
                            } else if (mAudioRecord.isCanceled()) {
                                setState(RECORDER_STATE_CANCELED);
                            } else if (mAudioRecord.isFailed()) {
                                setState(RECORDER_STATE_FAILED, mAudioRecord.getFailCode());
                            }

                            // The service stops itself after every outcome, so each start command
                            // covers one recording.
                            RecorderService.this.stopSelf();
                        }
                    });
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the factory has its own message shown to the user;
            // other exceptions get the generic failure string. Both post FAILED without a code and
            // stop the service.
            Toast.makeText(this.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            LogUtil.e(TAG, e);

            setState(RECORDER_STATE_FAILED);
            RecorderService.this.stopSelf();
        } catch (Exception e) {
            Toast.makeText(this.getApplicationContext(), R.string.error_recording_failed, Toast.LENGTH_LONG).show();
            LogUtil.e(TAG, e);

            setState(RECORDER_STATE_FAILED);
            RecorderService.this.stopSelf();
        }

        // The threshold is applied before startRecording, so it is already set when the recorder
        // begins.
        if (mAudioRecord != null) {
            mAudioRecord.setSilentThreshold(silentThreshold);
            mAudioRecord.startRecording();
        }
    }

    /**
     * Stop, cancel, pause and resume are synchronized on the service, like startRecording, so they
     * cannot interleave with recorder creation.
     */
    public synchronized void stopRecording() {
        LogUtil.i(TAG, "stop recording.");
        if (mAudioRecord != null) {
            mAudioRecord.stopRecording();
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimerTask.cancel();
            mTimer = null;
            mTimerTask = null;
        }

        mPausedByPhoneOffhookState = false;
    }

    public synchronized void cancelRecording() {
        LogUtil.i(TAG, "cancel recording.");
        if (mAudioRecord != null) {
            mAudioRecord.cancelRecording();
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimerTask.cancel();
            mTimer = null;
            mTimerTask = null;
        }

        mPausedByPhoneOffhookState = false;
    }

    public synchronized void pauseRecording() {
        LogUtil.i(TAG, "pause recording.");
        if (mAudioRecord != null) {
            mAudioRecord.pauseRecording();
        }
        mPausedByPhoneOffhookState = false;
    }

    /**
     * Sets the flag only when a recorder exists, so callers can tell this pause apart from one
     * made through pauseRecording.
     */
    public synchronized void pauseRecordingIfPhoneOffhookState() {
        LogUtil.i(TAG, "pause recording if phone offhook state.");
        if (mAudioRecord != null) {
            mAudioRecord.pauseRecording();
            mPausedByPhoneOffhookState = true;
        }
    }

    public synchronized void resumeRecording() {
        LogUtil.i(TAG, "resume recording.");
        if (mAudioRecord != null) {
            mAudioRecord.resumeRecording();
        }
        mPausedByPhoneOffhookState = false;
    }

    /**
     * Each query below returns 0 or false while no recorder exists.
     */
    public int getCurrentDuration() {
        return mAudioRecord != null ? mAudioRecord.getCurrentDuration() : 0;
    }

    public long getCurrentSize() {
        return mAudioRecord != null ? mAudioRecord.getCurrentSize() : 0;
    }

    public boolean isRecording() {
        return mAudioRecord != null ? mAudioRecord.isRecording() : false;
    }

    public boolean isSilent() {
        return mAudioRecord != null ? mAudioRecord.isSilent() : false;
    }

    public boolean isPaused() {
        return mAudioRecord != null ? mAudioRecord.isPaused() : false;
    }

    public boolean isPausedByPhoneOffhookState() {
        // True only while the recorder is paused and the last pause came from
        // pauseRecordingIfPhoneOffhookState.
        return mAudioRecord != null && mAudioRecord.isPaused() && mPausedByPhoneOffhookState;
    }

    public boolean isStopped() {
        return mAudioRecord != null ? mAudioRecord.isStopped() : false;
    }

    public boolean isCanceled() {
        return mAudioRecord != null ? mAudioRecord.isCanceled() : false;
    }

    public boolean isFailed() {
        return mAudioRecord != null ? mAudioRecord.isFailed() : false;
    }

    public int getMaxAmplitude() {
        return mAudioRecord != null ? mAudioRecord.getMaxAmplitude() : 0;
    }

    /**
     * Not synchronized; it updates the live recorder and does nothing before a recording has
     * started.
     */
    public void setSilentThreshold(short silentThreshold) {
        if (mAudioRecord != null) {
            mAudioRecord.setSilentThreshold(silentThreshold);
        }
    }

    // posts a recorder state change event
    private synchronized void setState(Object... args) {
        CjEvent.post(CjEvent.ACTION_RECORDER_STATE_CHANGED, args);
    }

    /* event method */

    /**
     * Moves the output file when the title is renamed or the selected folder changes.
     */
    public void onEvent(CjEvent event) {
        switch (event.getAction()) {

        // Only the base name changes; the directory and extension come from the current output
        // path.
        case CjEvent.ACTION_CHANGE_TITLE:
            if (mAudioRecord != null) {
                // The event data must be the new title as a String.
                String newName = (String) event.getData();
                File current = new File(mAudioRecord.getFilePath());
                mAudioRecord.setFilePath(Util.formatFilePath(current.getParent(), newName,
                        Util.getFileExtension(current)));
            }
            break;

        case CjEvent.ACTION_FOLDER_SELECTED:
            if (mAudioRecord != null) {
                FolderDTO folderDTO = FolderRepo.get().getSelectedFolder();
                File current = new File(mAudioRecord.getFilePath());
                // The file's grandparent is the data directory, so only the folder segment is
                // swapped for the selected folder's name, for example "/d/Voice/memo.mp3" with
                // "Work" is built from "/d", "Work" and "memo.mp3".
                mAudioRecord.setFilePath(Util.formatPath(current.getParentFile().getParent(),
                        folderDTO.getName(), current.getName()));
            }
            break;

        }
    }

    /**
     * A local binder: bound clients in the same process get the service object and call its
     * methods directly.
     */
    public class RecorderServiceBinder extends Binder {

        public RecorderService getService() {
            return RecorderService.this;
        }
    }
}
