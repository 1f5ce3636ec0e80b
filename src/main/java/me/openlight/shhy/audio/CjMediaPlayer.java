/*
 * Plays a recorded file through one lazily created MediaPlayer and forwards prepare, start,
 * completion and error events to the BasePlayer's audio listener. start() resets the player and
 * prepares it asynchronously, and playback begins in the prepared callback. The other controls act
 * only while a player exists; after release() clears it they do nothing.
 */
package me.openlight.shhy.audio;

import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

import me.openlight.shhy.App;
import me.openlight.shhy.common.util.LogUtil;

public class CjMediaPlayer extends BasePlayer implements MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = CjMediaPlayer.class.getSimpleName();
    private MediaPlayer mPlayer;

    public CjMediaPlayer(String recordPath, int quantization, float speedRate) {
        super(recordPath, quantization, speedRate);
    }

    @Override
    public void start() {
        try {
            // The player is reused across start calls; reset returns it to idle so a data source
            // can be set again.
            if (mPlayer == null) mPlayer = new MediaPlayer();

            mPlayer.reset();
            mPlayer.setDataSource(mFilePath);
            mPlayer.setWakeMode(App.get(), PowerManager.PARTIAL_WAKE_LOCK);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // onPrepared, the actual start and onRunning are reported in that order from
                    // the prepared callback.
                    if (getAudioListener() != null) getAudioListener().onPrepared();
                    mp.start();
                    if (getAudioListener() != null) getAudioListener().onRunning();
                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {

                    if (getAudioListener() != null) getAudioListener().onCompletion();
                }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogUtil.e(TAG, "OnErrorListener [what=" + what + ", extra=" + extra + "]");
                    // For error code -38 the player is reset and prepared again from the same
                    // file, which restarts playback through the prepared callback.
                    if (what == -38) {
                        try {
                            mp.reset();
                            mp.setDataSource(mFilePath);
                            mp.prepareAsync();
                        } catch (Exception e) {
                            LogUtil.e(TAG, "Exception : ", e);
                        }
                    }
                    // Returning true marks the error handled, so the completion listener is not
                    // called for it.
                    return true;
                }
            });
            mPlayer.prepareAsync();
        } catch (IOException e) {
            // Failures to set the source or prepare are only logged; the listener is not told.
            LogUtil.e(TAG, "IOException", e);
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "IllegalStateException", e);
        }
    }

    @Override
    public void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    @Override
    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public boolean isPlaying() {
        // Without a player, queries report not playing, and position and duration 0.
        return mPlayer != null ? mPlayer.isPlaying() : false;
    }

    @Override
    public void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    @Override
    public void resume() {
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        return mPlayer != null ? mPlayer.getDuration() : 0;
    }

    @Override
    public void seekTo(long msec) {
        // MediaPlayer.seekTo takes int milliseconds, hence the cast.
        if (mPlayer != null) mPlayer.seekTo((int) msec);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }
}
