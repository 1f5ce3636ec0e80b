/*
 * Builds the player for a recording format: AAC files get an AudioStreamPlayer and WAV files a
 * WavPlayer, with the listener attached before return. Any other format, including null, yields
 * null.
 */
package me.openlight.shhy.audio;

import android.text.TextUtils;

import me.openlight.shhy.common.Constants;

public class AudioPlayerFactory {

    public static BasePlayer create(String format, String recordPath, int quantization, float speed, BasePlayer.OnPlayerListener onPlayerListener) {
        BasePlayer audioStreamPlayer = null;
        if (TextUtils.equals(format, Constants.RECORDING_FORMAT_AAC)) {
            audioStreamPlayer = new AudioStreamPlayer(recordPath, quantization, speed);
        } else if (TextUtils.equals(format, Constants.RECORDING_FORMAT_WAV)) {
            audioStreamPlayer = new WavPlayer(recordPath, quantization, speed);
        }
        // Unrecognised formats leave the player null, so the listener is skipped and callers must
        // check the result.
        if (audioStreamPlayer != null) {
            audioStreamPlayer.setOnPlayerListener(onPlayerListener);
        }
        return audioStreamPlayer;
    }
}
