package me.openlight.shhy.audio;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The base recorder.
 */
public abstract class BaseRecorder {
    /**
     * Failed with a common message.
     */
    public static final int FAILED_COMMON = 1;

    /**
     * Failed caused by no usable space when recording.
     */
    public static final int FAILED_NO_SPACE = 2;

    @IntDef({FAILED_COMMON, FAILED_NO_SPACE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface FailCode {
    }


    /**
     * The on record listener.
     */
    public interface OnRecordListener {
        /**
         * 开始录音
         * @param recorder
         */
        void onStarted(BaseRecorder recorder);

        /**
         * 录音完成 如果是取消录音也会响应
         * @param recorder
         */
        void onCompleted(BaseRecorder recorder);
    }

    /**
     * The on completion listener.
     */
    public interface OnCompletionListener {
        /**
         * 完成volume数据处理
         *
         * @param wavPath
         * @param maxAmplitude
         * @param audioLengthMillis
         */
        void onCompletion(String wavPath, int maxAmplitude, int audioLengthMillis);
    }

    /**
     * The enum Recorder state.
     */
    public enum RecorderState {

        /**
         * 正在录音
         */
        RECORDING,
        /**
         * 停止录音
         */
        STOPPING,
        /**
         * 停止状态
         */
        STOPPED,
        /**
         * 暂停录音
         */
        PAUSING,
        /**
         * 已经暂停
         */
        PAUSED,
        /**
         * 正在取消
         */
        CANCELING,
        /**
         * 已经取消
         */
        CANCELED,
        /**
         * 静音无声
         */
        SILENT,
        /**
         * 录音失败
         */
        FAILED;
    }

    /**
     * The record file path.
     */
    protected String mFilePath;

    /**
     * 采样率
     */
    protected int mSamplingRate;

    /**
     * 比特率
     */
    protected int mBitRate;

    /**
     * 通道数
     */
    protected int mChannelCount;

    /**
     * 位数
     */
    protected int mQuantization;

    /**
     * Stored as given at construction or through setGain(); this class does not apply it to
     * samples.
     */
    protected float mGain;

    /**
     * The silent threshold.
     */
    protected short mSilentThreshold;

    /**
     * The max amplitude.
     */
    protected short mMaxAmplitude;

    /**
     * The auto stop enabled.
     */
    protected boolean mAutoStopEnabled;

    /**
     * The duration of auto stop recording.
     */
    protected int mAutoStopSeconds;


    /**
     * The on record listener.
     */
    protected OnRecordListener mOnRecordListener;

    /**
     * The current state.
     */
    protected final AtomicReference<RecorderState> mCurrentState =
            new AtomicReference<RecorderState>(RecorderState.STOPPED);

    /**
     * The fail code.
     */
    protected int mFailCode;

    /**
     * Private and never assigned in this class, so getRecordingState() returns its default of 0.
     */
    private int mRecordingState;

    /**
     * Leaves the path and format fields at their defaults (null or 0); setFilePath() can supply
     * the path later.
     */
    public BaseRecorder(){

    }

    /**
     * The values are stored without validation; the factory passes them straight through.
     */
    public BaseRecorder(String filePath, int samplingRate, int bitRate, int channelCount, int quantization, float gain){
        mFilePath = filePath;
        mSamplingRate = samplingRate;
        mBitRate = bitRate;
        mChannelCount = channelCount;
        mQuantization = quantization;
        mGain = gain;
    }

    /**
     * Starts recording.
     */
    public abstract void startRecording();

    /**
     * Pauses recording.
     */
    public abstract void pauseRecording();

    /**
     * Stops recording.
     */
    public abstract void stopRecording();

    /**
     * Cancels recording.
     */
    public abstract void cancelRecording();

    /**
     * Resumes recording.
     */
    public abstract void resumeRecording();

    /**
     * Gets the max amplitude from last calling.
     *
     * @return the max amplitude
     */
    public abstract int getMaxAmplitude();

    /**
     * Gets the current size of recording.
     *
     * @return the size of recording
     */
    public abstract long getCurrentSize();

    /**
     * Gets the current duration of recording.
     *
     * @return the duration of recording
     */
    public abstract int getCurrentDuration();

    public void setOnRecordListener(OnRecordListener onRecordListener) {
        mOnRecordListener = onRecordListener;
    }

    public int getRecordingState(){
        return mRecordingState;
    }

    /**
     * 设置文件路径
     * @param filePath
     */
    public void setFilePath(String filePath){
        this.mFilePath = filePath;
    }

    public String getFilePath(){
        return this.mFilePath;
    }

    public void setGain(float gain){
        mGain = gain;
    }

    public float getGain(){
        return mGain;
    }

    public int getSamplingRate(){
        return mSamplingRate;
    }

    public int getBitRate(){
        return mBitRate;
    }

    public int getChannelCount(){
        return mChannelCount;
    }

    public int getQuantization(){
        return mQuantization;
    }

    /**
     * The silence threshold and auto-stop settings are only stored here; nothing in this class
     * reads them.
     */
    public void setSilentThreshold(short silentThreshold) {
        mSilentThreshold = silentThreshold;
    }

    public short getSilentThreshold() {
        return mSilentThreshold;
    }

    public void setAutoStopEnabled(boolean autoStopEnabled) {
        mAutoStopEnabled = autoStopEnabled;
    }

    public boolean getAutoStopEnabled() {
        return mAutoStopEnabled;
    }

    public void setAutoStopSeconds(int autoStopSeconds) {
        mAutoStopSeconds = autoStopSeconds;
    }

    public int getAutoStopSeconds() {
        return mAutoStopSeconds;
    }

    /**
     * Each predicate matches exactly one state. A PAUSING or STOPPING recorder therefore reports
     * neither isRecording() nor isPaused().
     */
    public synchronized boolean isRecording() {
        return mCurrentState.get() == RecorderState.RECORDING;
    }

    public synchronized boolean isStopped() {
        return mCurrentState.get() == RecorderState.STOPPED;
    }

    public synchronized boolean isStopping(){
        return mCurrentState.get() == RecorderState.STOPPING;
    }

    public synchronized boolean isCanceling(){
        return mCurrentState.get() == RecorderState.CANCELING;
    }

    public synchronized boolean isCanceled(){
        return mCurrentState.get() == RecorderState.CANCELED;
    }

    public synchronized boolean isFailed(){
        return mCurrentState.get() == RecorderState.FAILED;
    }

    public synchronized boolean isPaused() {
        return mCurrentState.get() == RecorderState.PAUSED;
    }

    public synchronized boolean isSilent() {
        return mCurrentState.get() == RecorderState.SILENT;
    }

    /**
     * Overwrites the state with no transition check, so any state may follow any other.
     */
    public synchronized void setState(RecorderState recorderState) {
        this.mCurrentState.set(recorderState);
    }

    public synchronized RecorderState getState() {
        return mCurrentState.get();
    }

    /**
     * Kept separate from the state: setting FAILED does not record a code, and setting a code does
     * not change the state.
     */
    public void setFailCode(int failCode){
        this.mFailCode = failCode;
    }

    public int getFailCode(){
        return mFailCode;
    }
}
