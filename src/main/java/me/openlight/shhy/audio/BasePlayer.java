package me.openlight.shhy.audio;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicReference;

import sonic.Sonic;

/**
 * Shared player state. The playback state lives in an atomic reference behind synchronized
 * accessors, so the caller thread and the decode thread see the same value.
 */
public abstract class BasePlayer {

    /**
     * The file path.
     */
    protected String mFilePath;

    protected int mSampleRate;

    protected int mChannelCount;

    /**
     * AudioStreamPlayer passes this to AudioTrack as its encoding argument.
     */
    protected int mQuantization;

    /**
     * Also sets the chunk size used when draining Sonic output in write().
     */
    protected int mBufferSize;

    protected AudioTrack mAudioTrack;

    /**
     * 语速倍速播放
     */
    protected Sonic mSonic;

    protected float mSpeed;

    /**
     * The audio listener.
     */
    protected AudioListener mAudioListener;

    /**
     * The on player listener.
     */
    protected OnPlayerListener mOnPlayerListener;

    /**
     * The current state.
     */
    protected final AtomicReference<PlayerState> mCurrentState =
            new AtomicReference<PlayerState>(PlayerState.STOPPED);

    /**
     * 是否开启重复播放
     */
    private boolean mIsRepeat;

    /**
     * 重复开始播放时间单位毫秒
     */
    private Integer mRepeatStart;

    /**
     * 重复结束播放时间单位毫秒
     */
    private Integer mRepeatEnd;
    /**
     * The on player listener.
     */
    public interface OnPlayerListener {

        /**
         * Called when started.
         *
         * @param player the player
         */
        void onStarted(BasePlayer player);

        /**
         * Called when completed.
         *
         * @param player the player
         */
        void onCompleted(BasePlayer player);

        /**
         * 每次重复结束触发   这个方法不一定准确但是可以用来更新ui
         *
         * @param player
         */
        void onRepeatCompleted(BasePlayer player);
    }

    public interface AudioListener {
        /**
         * Called when the audio is error
         */
        void onError();

        /**
         * Called when the audio is prepared
         */
        void onPrepared();

        /**
         * Called when the audio is running
         */
        void onRunning();

        /**
         * Called when the audio is completion
         */
        void onCompletion();
    }


    public enum PlayerState {
        PLAYING,
        STOPPED,
        PAUSED
    }

    /**
     * Instantiates a new base player.
     *
     * @param recordPath   Audio recording files
     * @param quantization A quantization bits per sample
     * @param speed        倍数
     */
    public BasePlayer(String recordPath, int quantization, float speed) {
        mFilePath = recordPath;
        mQuantization = quantization;
        mSpeed = speed;
    }

    public void setOnPlayerListener(OnPlayerListener onPlayerListener) {
        mOnPlayerListener = onPlayerListener;
    }

    /**
     * Start.
     */

    public abstract void start();


    /**
     * Release.
     */
    public abstract void release();

    /**
     * Gets the current position.
     *
     * @return the current position
     */
    public abstract long getCurrentPosition();

    /**
     * Gets the duration.
     *
     * @return the duration
     */
    public abstract long getDuration();

    /**
     * Pause.
     */
    public abstract void pause();

    /**
     * Stop.
     */
    public abstract void stop();

    /**
     * Seek to.
     *
     * @param msec the msec
     */
    public abstract void seekTo(long msec);

    public abstract void resume();

    public synchronized boolean isPlaying() {
        return mCurrentState.get() == PlayerState.PLAYING;
    }

    public synchronized boolean isStopped() {
        return mCurrentState.get() == PlayerState.STOPPED;
    }

    public synchronized boolean isPaused() {
        return mCurrentState.get() == PlayerState.PAUSED;
    }

    public synchronized void setState(PlayerState playerState) {
        this.mCurrentState.set(playerState);
    }

    public synchronized PlayerState getState() {
        return mCurrentState.get();
    }

    public AudioListener getAudioListener() {
        return mAudioListener;
    }

    /**
     * Turning repeat off clears A and B; turning it on keeps any earlier values.
     */
    public synchronized void setRepeat(boolean repeat) {
        if (!repeat) {// 关闭重复播放，清除起始时间
            mRepeatStart = null;
            mRepeatEnd = null;
        }
        mIsRepeat = repeat;
    }

    public synchronized boolean isRepeat() {
        return mIsRepeat;
    }

    /**
     * A and B are millisecond positions; playback loops from A once the position reaches B.
     */
    public void setA(int repeatStart) {
        mRepeatStart = new Integer(repeatStart);
    }

    public Integer getA() {
        return mRepeatStart;
    }

    public void setB(int repeatEnd) {
        mRepeatEnd = new Integer(repeatEnd);
    }

    public Integer getB() {
        return mRepeatEnd;
    }

    /**
     * 播放数据
     *
     * @param buffer
     * @param length
     */
    protected void write(byte[] buffer, int length) {
        // 语速处理
        if (mSonic != null && mSonic.getSpeed() != 1) {
            // Any speed other than 1 is routed through Sonic, which may return more or fewer bytes
            // than it was given.
            byte[] outBuffer = new byte[mBufferSize];
            mSonic.writeBytesToStream(buffer, length);
            int numWritten = 0;
            // Sonic can hold samples back, so output is read in mBufferSize chunks until none is
            // available.
            do {
                numWritten = mSonic.readBytesFromStream(outBuffer, mBufferSize);
                if (numWritten > 0) {
                    mAudioTrack.write(outBuffer, 0, numWritten);
                }
            } while (numWritten > 0);
        } else {
            // This path is used at speed 1, or before initSonic() has created Sonic.
            mAudioTrack.write(buffer, 0, length);
        }
    }

    public void initSonic() {
        // Needs mSampleRate and mChannelCount set first, so it must run after the track is
        // configured.
        mSonic = new Sonic(mSampleRate, mChannelCount);
        mSonic.setSpeed(mSpeed);
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
        // A speed set before Sonic exists is kept in mSpeed and applied when initSonic() runs.
        if (mSonic != null) {
            mSonic.setSpeed(speed);
        }
    }

    public float getSpeed() {
        return mSpeed;
    }
}
