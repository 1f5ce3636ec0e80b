package me.openlight.shhy.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.openlight.shhy.common.util.LogUtil;

public class NotificationBroadcast extends BroadcastReceiver {
	
	private static final String TAG = NotificationBroadcast.class.getSimpleName();
	public static final String NOTIFICATION_BROADCAST = "chajang.NotificationBroadcast";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String name = intent.getAction();
		LogUtil.d(TAG, "NotificationBroadcast Name : " + name);
		
		if(name.equals(NOTIFICATION_BROADCAST)) {
			// Action codes come from the "noti_action_name" extra; a missing extra gives -1, which
			// matches nothing.
			int action = intent.getIntExtra("noti_action_name", -1);
			// 1: stop recording, 2: pause recording, 3: stop playing
			if(action == 1) {
				stopRecording();
			} else if(action == 2) {
				pauseRecording();
			} else if(action == 3) {
				stopPlaying();
			}
			
		}
	}
	
	/**
	 * stop recording
	 */
	private void stopRecording() {
		// A no-op when the service is not running or is not recording.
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
