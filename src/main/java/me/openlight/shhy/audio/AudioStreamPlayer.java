/*
 * Plays a compressed audio file by pulling samples with MediaExtractor, decoding them with
 * MediaCodec on its own thread, and writing the PCM through BasePlayer.write() into an AudioTrack,
 * through Sonic when the speed is not 1. start() calls prepare() to build the extractor, codec and
 * track, then runs decodeLoop(), which tears all three down when it exits, so each start rebuilds
 * them. pause(), stop() and seekTo() only change shared state that the loop polls on each pass:
 * pause and stop end the loop, and a seek takes effect before the next input read. With repeat on,
 * playback jumps back to the A point at end of input or once the position reaches B.
 */
package me.openlight.shhy.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import me.openlight.shhy.common.util.LogUtil;

public class AudioStreamPlayer extends BasePlayer {
    private static final String TAG = "AudioStreamPlayer";

    private static final int TIMEOUT = 10000;
    private MediaExtractor mExtractor;
    private MediaCodec mMediaCodec;
    private long mCurrentPosition;//当前帧毫秒时间戳
    private long mDuration;//总时长 毫秒
    private Thread mThread;

    /**
     * Index of the decoder input buffer last dequeued; negative when none was free within the
     * timeout.
     */
    private int mInputBufIndex = 0;

    /**
     * Pending seek target in milliseconds, written by seekTo() on the caller's thread and read by
     * the decode thread.
     */
    private volatile long mSeekTime = 0L;

    /**
     * Set by seekTo() and cleared by the decode thread once the extractor has moved, so each
     * request is applied once.
     */
    private volatile boolean isSeek = false;

    public AudioStreamPlayer(String recordPath, int quantization, float speed) {
        super(recordPath, quantization, speed);
        // Nothing is opened here: setDataSource only records the path, and the media objects are
        // created in prepare().
        setState(PlayerState.STOPPED);
        try {
            setDataSource(recordPath);
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
    }

    private void setDataSource(String path) throws IOException,
            IllegalStateException {
        mFilePath = path;
    }

    /**
     * Sets up the extractor, the decoder and the audio track for the first
     * audio track of the file.
     *
     * @throws IOException if the file or the decoder cannot be opened
     */
    public void prepare() throws IOException {
        // A fresh extractor on every call, because decodeLoop releases the previous one.
        mExtractor = new MediaExtractor();
        mExtractor.setDataSource(mFilePath);
        // Tracks are walked in order and the loop breaks at the first MIME type starting with
        // audio/; if none matches, codec and track stay null and start() releases the extractor.
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            mExtractor.selectTrack(i);
            MediaFormat format = mExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null) {
                // 音频格式信息
                if (mime.startsWith("audio/")) {
                    int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    mChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    // KEY_DURATION is in microseconds; for example 183,500,000 µs becomes 183,500
                    // ms.
                    mDuration = format.getLong(MediaFormat.KEY_DURATION) / 1000;
                    mMediaCodec =
                            MediaCodec.createDecoderByType(mime);
                    //初始化audioTrack
                    int channelConfig = mChannelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO
                            : AudioFormat.CHANNEL_OUT_STEREO;
                    // mQuantization is passed as the AudioFormat encoding, and this minimum size
                    // is reused as Sonic's output chunk size in write().
                    mBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, mQuantization);
                    mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                            channelConfig, mQuantization, mBufferSize, AudioTrack.MODE_STREAM);
                    // The rate the track actually uses is what initSonic() reads, so initSonic()
                    // has to come after both this and mChannelCount.
                    mSampleRate = mAudioTrack.getSampleRate();
                    // With no surface, the decoder hands back raw PCM in its byte buffers.
                    mMediaCodec.configure(format, null, null, 0);
                    initSonic();
                    break;
                }
            }
        }
    }

    @Override
    public void start() {
        // A thread stays referenced until its loop finishes teardown, so a resume() issued while
        // the old loop is still exiting returns here without restarting.
        if (isPlaying() || mThread != null) {
            return;
        }
        try {
            // An IOException is only printed; whether playback goes on is decided by the track
            // check below.
            prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // With no track to play, the extractor that prepare() made is released here.
        if (mAudioTrack == null && mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
        // The track exists only if prepare() found an audio track, so this guards launching the
        // decode thread.
        if (mAudioTrack != null) {
            mThread = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                decodeLoop();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            mThread.setPriority(Thread.MAX_PRIORITY);
            mThread.start();
        }
    }


    /**
     * Runs on the decode thread. It exits on output end of stream, after 50 passes without output,
     * on pause or on stop. It then releases the codec, extractor and track and nulls them, so the
     * next start() prepares everything again.
     */
    private void decodeLoop() {
        if (mAudioTrack != null) {
            mAudioTrack.play();
            mMediaCodec.start();
            // Buffer arrays indexed by the values the dequeue calls return; the output array is
            // refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] codecInputBuffers = mMediaCodec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = mMediaCodec.getOutputBuffers();
            // Each dequeue waits up to 10 ms, given in microseconds.
            final long kTimeOutUs = 10000;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean sawInputEOS = false;
            boolean sawOutputEOS = false;
            int noOutputCounter = 0;
            // Fifty passes in a row with no non-empty output end the loop.
            int noOutputCounterLimit = 50;
            // 如果是暂停，则需要进行定位
            if (isPaused() && mCurrentPosition != 0) {
                // The state is still PAUSED here when start() came from resume(), so the new
                // extractor is moved to the saved position, converted from ms to µs, before the
                // state becomes PLAYING.
                mExtractor.seekTo(mCurrentPosition * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }
            // Must come after the paused check above, because it clears the PAUSED state that
            // check and the loop condition read.
            setState(PlayerState.PLAYING);
            if (mOnPlayerListener != null) {
                mOnPlayerListener.onStarted(this);
            }
            // A pause ends the loop through this condition and keeps mCurrentPosition for the next
            // start to seek to.
            while (!sawOutputEOS && noOutputCounter < noOutputCounterLimit && !isPaused()) {
                if (isStopped()) {
                    // Stopping resets the reported position, so getCurrentPosition() returns 0
                    // afterwards.
                    mCurrentPosition = 0;
                    break;
                }
                // Counted on every pass, so a decoder that never flags the end still stops.
                noOutputCounter++;
                if (!sawInputEOS) {
                    int sampleSize;
                    // seek
                    if (isSeek) {
                        // Seeks are applied only here, before a new input buffer is filled, so a
                        // request made after input end of stream is not acted on.
                        mExtractor.seekTo(mSeekTime * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        isSeek = false;
                    }
                    // A negative index means no input buffer was free in time; that pass is only
                    // logged and goes on to drain output.
                    mInputBufIndex = mMediaCodec.dequeueInputBuffer(kTimeOutUs);
                    // 把数据传给decoder去解码
                    if (mInputBufIndex >= 0) {
                        ByteBuffer dstBuf = codecInputBuffers[mInputBufIndex];
                        // A negative size means the extractor has no more samples.
                        sampleSize = mExtractor.readSampleData(dstBuf, 0);
                        long presentationTimeUs = 0;
                        if (sampleSize < 0) {
                            // With repeat on, end of input rewinds to A instead of ending
                            // playback.
                            if (isRepeat()) {
                                // 通知完成
                                if (mOnPlayerListener != null) {
                                    // Only when a listener is set does B become the full duration,
                                    // which makes later passes loop at the end of the file.
                                    setB((int) mDuration);
                                    mOnPlayerListener.onRepeatCompleted(this);
                                }
                                //  重复播放处理
                                seekTo(getA());
                                // The dequeued buffer goes back to the decoder empty, so none is lost.
                                mMediaCodec.queueInputBuffer(mInputBufIndex, 0, 0, 0, 0);
                                // Skips the queue and advance below, since this buffer has already
                                // been returned.
                                continue;
                            } else {
                                LogUtil.d(TAG, "saw input EOS.");
                                // An empty buffer flagged END_OF_STREAM is queued once and reading
                                // stops, while output keeps draining until the decoder returns the
                                // flag.
                                sawInputEOS = true;
                                sampleSize = 0;
                            }
                        } else {
                            // Position follows the last sample handed to the decoder, not the one
                            // being heard; for example 12,345,000 µs becomes 12,345 ms.
                            presentationTimeUs = mExtractor.getSampleTime();
                            // 毫秒
                            mCurrentPosition = presentationTimeUs / 1000;
                        }
                        mMediaCodec.queueInputBuffer(mInputBufIndex, 0,
                                sampleSize,
                                presentationTimeUs,
                                sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (!sawInputEOS) {
                            mExtractor.advance();
                        }
                    } else {
                        Log.e(TAG, "inputBufIndex " + mInputBufIndex);
                    }
                } // !sawInputEOS
                // decode to PCM and push it to the AudioTrack player
                int res = mMediaCodec.dequeueOutputBuffer(info, kTimeOutUs);
                if (res >= 0) {
                    if (info.size > 0) {
                        // Only non-empty output resets the counter, so empty buffers and status
                        // codes still count toward the limit.
                        noOutputCounter = 0;
                    }
                    // The decoder flags its last buffer once everything queued before the end has
                    // come out.
                    sawOutputEOS = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    int outputBufIndex = res;
                    ByteBuffer buf = codecOutputBuffers[outputBufIndex];
                    // The bytes are copied out so the codec buffer can be released right after
                    // they are written.
                    final byte[] chunk = new byte[info.size];
                    buf.get(chunk);
                    ((Buffer) buf).clear();
                    if (chunk.length > 0) {
                        // In stream mode AudioTrack.write() blocks until the data is queued, which
                        // paces this loop to playback speed.
                        write(chunk, chunk.length);
                        // Compared with the input position, so the jump to A happens once the
                        // decoder has been fed past B.
                        if (isRepeat() && getB() != null && getB() <= mCurrentPosition) {
                            // 已经播放到重复结束时间，回到重复开始时间
                            seekTo(getA());
                        }
                    }
                    // Released without rendering, since no surface was configured.
                    mMediaCodec.releaseOutputBuffer(outputBufIndex, false);
                } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codecOutputBuffers = mMediaCodec.getOutputBuffers();
                    LogUtil.d(TAG, "output buffers have changed.");
                } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat oformat = mMediaCodec.getOutputFormat();
                    LogUtil.d(TAG, "output format has changed to " + oformat);
                } else {
                    LogUtil.d(TAG, "dequeueOutputBuffer returned " + res);
                }
            }
            LogUtil.d(TAG, "stopping...");
            // Discards PCM queued in the track but not yet played, then stops it.
            mAudioTrack.flush();
            mAudioTrack.stop();
            mMediaCodec.stop();
            // stop
            mAudioTrack.release();
            mExtractor.release();
            mMediaCodec.release();
            // Nulling these lets the next start() pass its thread check and rebuild everything
            // through prepare().
            mExtractor = null;
            mAudioTrack = null;
            mMediaCodec = null;
            mThread = null;
            // The state is still PLAYING only when the loop ended on output end of stream or the
            // no-output limit; pause and stop changed it, so they don't report completion.
            if (isPlaying()) {
                // 通知完成
                if (mOnPlayerListener != null) {
                    mOnPlayerListener.onCompleted(this);
                }
            }
        }
    }

    /**
     * Empty: decodeLoop frees the codec, extractor and track when it exits.
     */
    @Override
    public void release() {

    }

    @Override
    public long getCurrentPosition() {
        return mCurrentPosition;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public void pause() {
        // Only the state changes; the decode thread sees it on its next loop check and tears down.
        if (isPlaying()) {
            setState(PlayerState.PAUSED);
        }
    }

    @Override
    public void stop() {
        // A running loop notices this, zeroes the position and exits; with no loop running, only
        // the state changes.
        setState(PlayerState.STOPPED);
    }

    @Override
    public void seekTo(long msec) {
        // The time is written before the flag, and both are volatile, so once the decode thread
        // sees the flag it also reads this time.
        mSeekTime = msec;
        isSeek = true;
    }

    @Override
    public void resume() {
        // Calls start(), whose new decode loop seeks to the saved position because the state is
        // still PAUSED.
        if (isPaused()) {
            start();
        }
    }
}
