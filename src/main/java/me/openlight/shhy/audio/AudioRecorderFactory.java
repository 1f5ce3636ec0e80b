/*
 * Builds a recorder for a recording format. AAC and WAV both produce a CjAudioRecorder with
 * identical parameters; they differ only in the encoder handed to it, which is built around the
 * recorder itself. The record listener is attached in both branches, and an unrecognised or null
 * format returns null.
 */
package me.openlight.shhy.audio;

import android.text.TextUtils;

import me.openlight.shhy.audio.aac.AacEncoder;
import me.openlight.shhy.audio.wav.WavEncoder;
import me.openlight.shhy.common.Constants;

public class AudioRecorderFactory {

    public static BaseRecorder create(String format, String filePath, int samplingRate,
                                      int bitRate, int channelCount, int quantization, float gain,
                                      BaseRecorder.OnRecordListener onRecordListener) throws IllegalArgumentException {
        BaseRecorder recorder = null;

        if (TextUtils.equals(format, Constants.RECORDING_FORMAT_AAC)) {
            CjAudioRecorder cj = new CjAudioRecorder(filePath, samplingRate, bitRate, channelCount, quantization, gain);
            // The encoder takes the recorder it belongs to, so the recorder has to exist before
            // its encoder is created.
            cj.setEncoder(new AacEncoder(cj));
            cj.setOnRecordListener(onRecordListener);
            recorder = cj;
        } else if (TextUtils.equals(format, Constants.RECORDING_FORMAT_WAV)) {
            CjAudioRecorder cj = new CjAudioRecorder(filePath, samplingRate, bitRate, channelCount, quantization, gain);
            cj.setEncoder(new WavEncoder(cj));
            cj.setOnRecordListener(onRecordListener);
            recorder = cj;
        }

        // An unknown format falls through both branches, so null comes back without an exception.
        return recorder;
    }
}
