/*
 * Carries out the buttons of the app's notification. A broadcast with the matching action holds an
 * int code. The code is sent to the recorder or player service found through its static get(), and
 * an unknown code is ignored.
 */
package me.openlight.shhy.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.openlight.shhy.common.CjNotification;
import me.openlight.shhy.common.util.LogUtil;

public class NotificationBroadcast extends BroadcastReceiver {
	
	private static final String TAG = NotificationBroadcast.class.getSimpleName();
	public static final String NOTIFICATION_BROADCAST = "chajang.NotificationBroadcast";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String name = intent.getAction();
		LogUtil.d(TAG, "NotificationBroadcast Name : " + name);
		
		if(name.equals(NOTIFICATION_BROADCAST)) {
			// -1 is the default when the extra is missing.
			int action = intent.getIntExtra(CjNotification.NOTI_ACTION_NAME, -1);
			// 1: stop recording, 2: pause recording, 3: stop playing
			if(action == CjNotification.NOTI_ACTION_RECORDING_STOP) {
				stopRecording();
			} else if(action == CjNotification.NOTI_ACTION_RECORDING_PAUSE) {
				pauseRecording();
			} else if(action == CjNotification.NOTI_ACTION_PLAYING_STOP) {
				stopPlaying();
			}
			
		}
	}
	
	/**
	 * stop recording
	 */
	private void stopRecording() {
		// get() is null when the service isn't running; a stop is only sent while recording.
		if(RecorderService.get() != null) {
			if(RecorderService.get().isRecording()) {
				RecorderService.get().stopRecording();
			}
		}
	}
	
	/**
	 * stop playing
	 */
	private void stopPlaying() {
		// No isPlaying() check here: stopPlaying() also ends a paused player and its service.
		if(PlayerService.get() != null) {
			PlayerService.get().stopPlaying();
		}
	}

	/**
	 * pause recording
	 */
	private void pauseRecording() {
		if(RecorderService.get() != null) {
			if(RecorderService.get().isRecording()) {
				RecorderService.get().pauseRecording();
			}
		}
	}
}
