/*
 * Captures microphone PCM on its own thread, optionally skips silent buffers and applies a decibel
 * gain, then hands the bytes to a pluggable IEncoder that writes them to the file at
 * getFilePath(). startRecording spawns a thread running run(). run opens the file and writes the
 * encoder header, then reads AudioRecord until the state becomes stopping or canceling. After that
 * it updates the header and settles the final state. The control methods only change the shared
 * state under this object's lock, and the loop polls that state. A periodic position callback
 * derives the elapsed duration and file size and triggers auto-stop. setEncoder must be called
 * before startRecording, since run uses mEncoder unconditionally.
 */
package me.openlight.shhy.audio;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.openlight.shhy.App;
import me.openlight.shhy.R;
import me.openlight.shhy.audio.util.AudioUtil;
import me.openlight.shhy.common.util.LogUtil;

/**
 * 录音器
 */
public class CjAudioRecorder extends BaseRecorder implements Runnable {
    private static final String TAG = CjAudioRecorder.class.getSimpleName();
    /**
     * Position callbacks per second, used to derive the notification period in frames.
     */
    private static final int PERIOD_COUNT_PER_SECOND = 10;
    private final AudioRecord mAudioRecorder;
    private final int mBufferSize;
    /**
     * Bytes of PCM actually handed to the encoder; silent and paused buffers are never added, so
     * the derived duration covers only written audio.
     */
    private long mTotalSampling;
    private IEncoder mEncoder;
    private int mCurrentDuration;
    private long mCurrentSize;
    private File mSaveFile;
    /**
     * Set once auto-stop has fired so later periodic callbacks do not request a stop again.
     */
    private boolean mIsAutoStopFirst;

    public CjAudioRecorder(String filePath, int sampleRate, int bitRate, int channelCount, int quantization, float gain) throws IllegalArgumentException {
        super(filePath, sampleRate, bitRate, channelCount, quantization, gain);
        // Bytes of PCM per second: rate × bytes per sample × channels; the position callback
        // divides mTotalSampling by it to get whole seconds.
        final float samplingSize = mSamplingRate * AudioUtil.getPcmByte(quantization) * mChannelCount;

        mBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioUtil.getChannelInFormat(channelCount), mQuantization);
        // getMinBufferSize reports an unsupported combination with a negative error code, so the
        // constructor throws instead of building an unusable AudioRecord.
        if (mBufferSize < 0) {
            throw new IllegalArgumentException(App.get().getString(R.string.error_sample_rate_not_supported, sampleRate));
        }

        mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRate, AudioUtil.getChannelInFormat(channelCount),
                mQuantization, mBufferSize);

        // The period is in frames, so at 44100 Hz the callback fires every 4410 frames, ten times
        // a second.
        mAudioRecorder.setPositionNotificationPeriod(mSamplingRate / PERIOD_COUNT_PER_SECOND);
        mAudioRecorder.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioRecord recorder) {

            }

            @Override
            public void onPeriodicNotification(AudioRecord recorder) {
                if (mSaveFile != null) {

                    // Integer seconds of written audio: with a samplingSize of 88200 (44100 Hz,
                    // two bytes, mono), 176400 bytes gives 2.
                    mCurrentDuration = (int) (mTotalSampling / samplingSize);

                    // Size on disk includes whatever header and encoding the encoder produces, so
                    // it can differ from mTotalSampling.
                    mCurrentSize = mSaveFile.length();

                    // 停止录音
                    if (mAutoStopEnabled && mCurrentDuration >= mAutoStopSeconds && !mIsAutoStopFirst) {
                        // Auto-stop only requests STOPPING; the recording loop sees it and
                        // finishes the file the normal way.
                        CjAudioRecorder.this.stopRecording();
                        mIsAutoStopFirst = true;
                    }
                }
            }
        });
    }

    public void setEncoder(IEncoder encoder) {
        mEncoder = encoder;
    }

    @Override
    public synchronized void startRecording() {
        // Each call starts a new thread running run(); because run releases the final
        // mAudioRecorder, one instance serves a single recording.
        Thread thread = new Thread(this);

        thread.start();
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        mSaveFile = new File(getFilePath());
        // A missing folder that cannot be created fails the recording before the microphone or
        // encoder start; listeners get onCompleted but never onStarted.
        if (!mSaveFile.getParentFile().exists()) {
            if (!mSaveFile.getParentFile().mkdirs()) {
                failRecording();
                mAudioRecorder.release();
                if (mOnRecordListener != null) {
                    mOnRecordListener.onCompleted(this);
                }
                return;
            }
        }

        // Converts the gain in decibels to an amplitude factor: 0 dB gives 1, 6 dB about 1.995, -6
        // dB about 0.501.
        double gainRatio = Math.pow(10.0, getGain() / 20.0);
        FileOutputStream fos = null;

        // A microphone that cannot start fails the recording in the catch below.
        try {
            setState(RecorderState.RECORDING);
            mAudioRecorder.startRecording();
            mEncoder.start(mBufferSize);

            // onStarted is reported only after both the microphone and the encoder have started.
            if (mOnRecordListener != null) {
                mOnRecordListener.onStarted(this);
            }

            fos = new FileOutputStream(mSaveFile);
            // The header goes out before any audio; updateHeader later rewrites it with the final
            // file length.
            mEncoder.writeHeader(fos);

            final byte[] buffer = new byte[mBufferSize];

            /**
             * record音频文件过程
             */
            while (!(isStopping() || isCanceling())) {
                // Blocks until up to mBufferSize bytes arrive; a negative result is an error code
                // handled by the switch.
                int len = mAudioRecorder.read(buffer, 0, buffer.length);

                short value;
                // Samples are taken as two bytes each.
                int sampleCount = len / 2;
                int silentThreshold = getSilentThreshold();

                switch (len) {
                    case AudioRecord.ERROR_BAD_VALUE:
                    case AudioRecord.ERROR_INVALID_OPERATION:
                    case AudioRecord.ERROR:
                        // An error read cancels, so the loop exits and the finally block deletes
                        // the partial file.
                        cancelRecording();

                        LogUtil.e(TAG, "AudioRecord error value = " + len);
                        break;
                    default:

                        // While paused the microphone is still read, but each buffer is discarded
                        // and followed by a 100 ms sleep.
                        if (isPaused()) {
                            Thread.sleep(100);
                            continue;
                        }

                        // The stored level is the root mean square of this buffer, which
                        // getMaxAmplitude then returns.
                        final short maxAmplitude = AudioUtil.toRootMeanSquare(buffer, sampleCount);
                        setMaxAmplitude(maxAmplitude);

                        // Checked and set under the lock that stop, cancel and pause take, so none of
                        // them is overwritten; a buffer read as the pause came is dropped.
                        synchronized (this) {
                            if (isPaused()) {
                                continue;
                            }
                            // Buffers at or below the threshold are skipped and reported as
                            // SILENT; a louder buffer switches back to RECORDING unless a stop or
                            // cancel is pending.
                            if (maxAmplitude <= silentThreshold && getState() != RecorderState.STOPPING && getState() != RecorderState.CANCELING) {
                                setState(RecorderState.SILENT);
                                // 检测到静音时，不写入录音数据
                                continue;
                            } else if (getState() != RecorderState.STOPPING && getState() != RecorderState.CANCELING) {
                                setState(RecorderState.RECORDING);
                            }
                        }

                        // 如果增益值为0 直接写
                        if (getGain() == 0.0f) {
                            // With zero gain the bytes pass straight to the encoder without
                            // per-sample conversion.
                            mTotalSampling += len;
                            // 写入缓冲区
                            mEncoder.write(fos, buffer, 0, len);
                            continue;
                        }

                        int written = 0;
                        // Scales each sample in place; written always equals i, so the buffer is
                        // rewritten front to back.
                        for (int i = 0; i < sampleCount; i++) {
                            value = AudioUtil.getShort(buffer[i * 2], buffer[i * 2 + 1]);

                            int gain = (int) (value * gainRatio);

                            // Clamps to the 16-bit range: at 6 dB a sample of 20000 becomes 39905
                            // and is stored as 32767.
                            if (gain > Short.MAX_VALUE) value = Short.MAX_VALUE;
                            else if (gain < Short.MIN_VALUE) value = Short.MIN_VALUE;
                            else value = (short) gain;

                            byte[] data = AudioUtil.shortToByteArray(value);

                            buffer[written * 2] = data[0];
                            buffer[written * 2 + 1] = data[1];
                            written++;
                        }

                        // 采样大小
                        len = written * 2;
                        // len is now rounded down to whole samples, so an odd trailing byte is not
                        // written.
                        mTotalSampling += len;

                        // 写入缓冲区
                        mEncoder.write(fos, buffer, 0, len);
                }
            }

            // 更新头部信息
            mEncoder.updateHeader(fos, (int) mSaveFile.length());

        } catch (IOException e) {
            LogUtil.e(TAG, e);
            // A message containing "no space" maps to FAILED_NO_SPACE so callers can tell lack of
            // storage apart from other failures.
            if (e != null && e.getMessage() != null && e.getMessage().toLowerCase().contains("no space")) {
                failRecording(FAILED_NO_SPACE);
            } else {
                failRecording();
            }
        } catch (InterruptedException e) {
            LogUtil.e(TAG, e);
            failRecording();
        } catch (Exception e) {
            LogUtil.e(TAG, e);
            failRecording();
        } finally {

            // Runs on every exit, normal or thrown: encoder first, then the microphone, then the
            // stream.
            mEncoder.stop();
            // stop() throws on a microphone that never initialized.
            if (mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                mAudioRecorder.stop();
            }
            mAudioRecorder.release();

            if (fos != null) {
                try {
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A stop keeps the file, while a cancel or failure deletes it; stopping is checked
            // first, so it wins.
            if (isStopping()) {
                setState(RecorderState.STOPPED);
            } else if (isCanceling()) {
                setState(RecorderState.CANCELED);
                mSaveFile.delete();
            } else if (isFailed()) {
                mSaveFile.delete();
            }

        }

        // onCompleted fires after cleanup whatever the outcome; callers read the state to tell the
        // outcomes apart.
        if (mOnRecordListener != null) {
            mOnRecordListener.onCompleted(this);
        }

    }

    /**
     * Synchronized like the other state changes so the loop's locked check sees a consistent
     * state.
     */
    public synchronized void failRecording(@FailCode int failCode) {
        setState(RecorderState.FAILED);
        setFailCode(failCode);
    }

    public synchronized void failRecording() {
        failRecording(FAILED_COMMON);
    }

    @Override
    public synchronized void stopRecording() {
        setState(RecorderState.STOPPING);
    }

    @Override
    public synchronized void pauseRecording() {
        setState(RecorderState.PAUSED);
    }

    @Override
    public synchronized void resumeRecording() {
        setState(RecorderState.RECORDING);
    }

    @Override
    public synchronized void cancelRecording() {
        setState(RecorderState.CANCELING);
    }

    @Override
    public synchronized int getMaxAmplitude() {
        return mMaxAmplitude;
    }

    private synchronized void setMaxAmplitude(short maxAmplitude) {
        mMaxAmplitude = maxAmplitude;
    }

    @Override
    public int getCurrentDuration() {
        // Updated only by the position callback, so it advances in whole seconds, checked ten
        // times a second.
        return mCurrentDuration;
    }

    @Override
    public long getCurrentSize() {
        return mCurrentSize;
    }
}
