/*
 * Callbacks an AudioStreamPlayer raises on start, stop, pause, buffering, completion and error,
 * plus duration and current time as int values.
 */
package me.openlight.shhy.audio;

public interface OnAudioStreamInterface {
    void onAudioPlayerStart(AudioStreamPlayer streamPlayer);
    void onAudioPlayerStop(AudioStreamPlayer streamPlayer);
    void onAudioPlayerDuration(int duration);
    void onAudioPlayerCurrentTime(int currentTime);
    void onAudioPlayerError(AudioStreamPlayer streamPlayer);
    void onAudioPlayerPause(AudioStreamPlayer streamPlayer);
    void onAudioPlayerBuffering(AudioStreamPlayer streamPlayer);
    void onAudioPlayerComplete(AudioStreamPlayer streamPlayer);
}
