/*
 * Plays a WAV file by streaming its raw PCM bytes from disk on a background thread into an
 * AudioTrack. prepare() uses MediaExtractor only to read the first audio track's sample rate,
 * channel count and duration, then builds the AudioTrack and sonic helper from them. start() runs
 * prepare() and a playback loop that reads buffer-sized chunks past the header and passes each to
 * the inherited write, until the state turns paused or stopped or the file ends. Positions are
 * milliseconds, converted to and from file offsets by the two private helpers. A-B repeat is
 * handled by seeking back to A.
 */
package me.openlight.shhy.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import me.openlight.shhy.audio.util.AudioUtil;
import me.openlight.shhy.audio.wav.WaveFileHeaderCreator;
import me.openlight.shhy.common.util.LogUtil;

public class WavPlayer extends BasePlayer {
    private static final String TAG = WavPlayer.class.getSimpleName();

    private Thread mThread;

    /**
     * Playback position in milliseconds; written by the playback thread and by seekTo, and reused
     * by start() to resume after a pause.
     */
    private long mCurrentPosition;
    /**
     * Total length in milliseconds, taken from the extractor's microsecond duration divided by
     * 1000; seekTo clamps to it.
     */
    private long mDuration;

    /**
     * Non-null only between prepare() and the end of the playback loop, so seekTo ignores seeks
     * outside that window.
     */
    private MediaExtractor mExtractor;
    /**
     * Opened fresh by every playback thread and closed when its loop ends; seekTo moves its file
     * pointer while the thread is reading.
     */
    private RandomAccessFile mRandomAccessFile;
    /**
     * Bytes per sample for the given quantization, used in every byte-to-millisecond conversion.
     */
    private int mPcmByte;
    /**
     * WavPlayer
     *
     * @param filePath     音频文件路径
     * @param quantization AudioFormat.ENCODING_PCM_16BIT or AudioFormat.ENCODING_PCM_8BIT
     *                     音频采样精度,8或16
     * @param speed        倍速播放
     */
    public WavPlayer(String filePath, int quantization, float speed) {
        super(filePath, quantization, speed);

        mPcmByte = AudioUtil.getPcmByte(quantization);
        try {
            setDataSource(filePath);
        } catch (IOException e) {
            LogUtil.e(TAG, e);
        }
    }


    private void setDataSource(String filePath) throws IOException, IllegalStateException {
        mFilePath = filePath;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    /**
     * Leaves mAudioTrack unset if no track has an audio MIME type, in which case the playback
     * thread does nothing.
     */
    public void prepare() throws IOException {

        mExtractor = new MediaExtractor();
        mExtractor.setDataSource(mFilePath);

        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            mExtractor.selectTrack(i);
            MediaFormat format = mExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                // 获得采样率，声道，时长等信息
                int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                // 声道
                mChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // 时长：单位是us
                mDuration = format.getLong(MediaFormat.KEY_DURATION) / 1000;
                LogUtil.d(TAG, "duration " + mDuration);
                int channelConfig;
                if (mChannelCount == 1) {
                    channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                } else {
                    channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                }
                // The same size is the AudioTrack buffer, the read chunk size and the alignment
                // unit for seek offsets.
                mBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, mQuantization);
                LogUtil.d(TAG, "MinBufferSize " + mBufferSize);
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, mQuantization, mBufferSize, AudioTrack.MODE_STREAM);
                mSampleRate = mAudioTrack.getSampleRate();
                // 创建产生器
                initSonic();
                // Only the first audio track is used.
                break;
            }
        }
    }


    @Override
    public void start() {
        // A paused player has no thread because its loop has already exited, so resume() can come
        // through here again.
        if (!isPlaying() && mThread == null) {
            try {
                prepare();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            mThread = new Thread() {
                @Override
                public void run() {
                    if (mAudioTrack != null) {
                        mAudioTrack.play();
                        byte[] sData = new byte[mBufferSize];
                        try {
                            mRandomAccessFile = new RandomAccessFile(new File(mFilePath), "r");
                            // Start-up state is checked before PLAYING is set, so a resume seeks
                            // to the saved position instead of just past the header.
                            if (isPaused() && mCurrentPosition != 0) {
                                mRandomAccessFile.seek(progressPositionToFilePosition(mCurrentPosition));
                            } else {
                                // skip header
                                mRandomAccessFile.seek(WaveFileHeaderCreator.HEADER_SIZE);
                            }

                            setState(PlayerState.PLAYING);
                            //start callback
                            if (mOnPlayerListener != null) {
                                mOnPlayerListener.onStarted(WavPlayer.this);
                            }

                            while (true) {
                                if (isPaused()) {
                                    break;
                                }

                                // A stop resets the position, so the next start begins at the
                                // header rather than the old spot.
                                if (isStopped()) {
                                    mCurrentPosition = 0;
                                    break;
                                }

                                int length = mRandomAccessFile.read(sData, 0, mBufferSize);
                                if (length != -1) {
                                    // Position is derived from the file pointer after the read, so
                                    // it marks the end of the chunk about to be written.
                                    mCurrentPosition = calculateCurrentPosition();
                                    //写入pcm数据
                                    WavPlayer.this.write(sData, length);
                                } else {
                                    // At end of file with repeat on, B is moved to the full
                                    // duration and playback jumps back to A; without repeat the
                                    // loop ends.
                                    if (isRepeat()) {
                                        if (mOnPlayerListener != null) {
                                            setB((int) mDuration);//结束时间点更新成总时长
                                            mOnPlayerListener.onRepeatCompleted(WavPlayer.this);
                                        }
                                        seekTo(getA());
                                        continue;
                                    } else {
                                        break;
                                    }
                                }
                                // Once the position reaches point B, reading restarts from point
                                // A.
                                if(isRepeat() && getB() != null){
                                    if(getB() <= mCurrentPosition){
                                        seekTo(getA());
                                    }
                                }
                            }
                            // end while
                            mAudioTrack.flush();
                            // Everything is released on exit, including pause, so start() must
                            // prepare again; clearing mThread allows that.
                            mAudioTrack.stop();
                            mAudioTrack.release();
                            mRandomAccessFile.close();

                            mExtractor.release();
                            mExtractor = null;
                            mAudioTrack = null;
                            mThread = null;

                            // Only a natural end of file leaves the state at PLAYING, so pause and
                            // stop do not raise onCompleted.
                            if (isPlaying() && mOnPlayerListener != null) {
                                mOnPlayerListener.onCompleted(WavPlayer.this);
                            }
                        } catch (Exception e) {
                            LogUtil.e(TAG, e);
                        }
                    }
                }
            };
            mThread.setPriority(Thread.MAX_PRIORITY);
            mThread.start();
        }
    }

    @Override
    public void seekTo(long position) {
        LogUtil.d(TAG, "seekTo[position=" + position + "]");
        // Out-of-range positions are clamped to 0..mDuration before the file pointer is moved.
        if (isPlaying() || isPaused()) {
            if (position > mDuration) {
                position = mDuration;
            }
            if (position < 0) {
                position = 0;
            }

            if (mExtractor != null) {
                setCurrentPosition(position);
                try {
                    mRandomAccessFile.seek(progressPositionToFilePosition(position));
                } catch (IOException e) {
                    LogUtil.e(TAG, e);
                }
            }
        }
    }

    private void setCurrentPosition(long position) {
        mCurrentPosition = position;
    }

    @Override
    public void stop() {
        // Only the state changes; the playback thread notices it on its next pass and cleans up.
        setState(PlayerState.STOPPED);
    }

    @Override
    public void pause() {
        if (isPlaying()) {
            setState(PlayerState.PAUSED);
        }
    }

    @Override
    public void resume() {
        // Resumes by starting a new thread, which seeks to the position saved when the loop
        // exited.
        if (isPaused()) {
            start();
        }
    }

    @Override
    public long getCurrentPosition() {
        return mCurrentPosition;
    }

    @Override
    public void release() {
    }

    /**
     * 进度条位置换算成所播放文件对应的播放起点位置
     */
    private long progressPositionToFilePosition(long position) {
        // Milliseconds to bytes: at 44100 Hz, 2 channels, 2 bytes per sample, 1000 ms gives 176400
        // bytes.
        long temp = (long) (mSampleRate * position * mChannelCount * mPcmByte / 1000d);
        // Rounds down to a whole buffer; with a 4096-byte buffer, 176400 becomes 176128, then the
        // header size is added.
        long result = temp - temp % mBufferSize;
        result += WaveFileHeaderCreator.HEADER_SIZE;
        return result;
    }

    /**
     * 计算出当前播放进度
     */
    private long calculateCurrentPosition() throws IOException {
        // Inverse of the seek conversion: 176400 bytes past the header at 44100 Hz, stereo, 16-bit
        // gives 176400 * 1000 / 44100 / 2 / 2 = 1000 ms.
        return (long) (((double) (mRandomAccessFile.getFilePointer() - WaveFileHeaderCreator.HEADER_SIZE)) * 1000 / mSampleRate / mChannelCount / mPcmByte);
    }

}
