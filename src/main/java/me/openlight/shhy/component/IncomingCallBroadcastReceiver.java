/*
 * Keeps recording and playback out of phone calls. Each phone-state broadcast reaches the running
 * recorder and player services through their static get(), which returns null when a service isn't
 * running. Ringing or off-hook pauses whatever is active. Idle resumes only what was paused this
 * way.
 */
package me.openlight.shhy.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import me.openlight.shhy.common.util.LogUtil;

public class IncomingCallBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = IncomingCallBroadcastReceiver.class.getSimpleName();
	
	/**
	 * Static, so it outlasts each receiver instance; a broadcast repeating the last state, such as
	 * a second RINGING, changes nothing.
	 */
	private static String mLastState;

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.d(TAG, "onReceive()");
		
		RecorderService recorderService = RecorderService.get();
		PlayerService playerService = PlayerService.get();

		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (!TextUtils.equals(state, mLastState)) {
			mLastState = state;
			if (TextUtils.equals(TelephonyManager.EXTRA_STATE_IDLE, state)) {
				// Resumes only what the service reports as paused by the phone state, so a pause
				// the user chose stays paused.
				if (recorderService != null && recorderService.isPausedByPhoneOffhookState()) {
					recorderService.resumeRecording();
				}
				if (playerService != null && playerService.isPausedByPhoneOffhookState()) {
					playerService.resumePlaying();
				}
			}
			else if (TextUtils.equals(TelephonyManager.EXTRA_STATE_OFFHOOK, state) || TextUtils.equals(TelephonyManager.EXTRA_STATE_RINGING, state)) {
				if (recorderService != null && recorderService.isRecording()) {
					recorderService.pauseRecordingIfPhoneOffhookState();
				}
				if (playerService != null && playerService.isPlaying()) {
					playerService.pausePlayingIfPhoneOffhookState();
				}
			}
		}
	}
}
