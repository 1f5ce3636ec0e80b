package me.openlight.shhy.component;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import me.openlight.shhy.audio.AudioPlayerFactory;
import me.openlight.shhy.audio.BasePlayer;
import me.openlight.shhy.common.CjEvent;
import me.openlight.shhy.common.CjNotification;
import me.openlight.shhy.common.util.LogUtil;

/**
 * This class provides audio playback background service and wraps an audio playback engine.
 */
public class PlayerService extends Service {

	private static final String TAG = PlayerService.class.getSimpleName();

	public static final int PLAYER_STATE_STARTED = 1;
	public static final int PLAYER_STATE_COMPLETED = 2;
	public static final int PLAYER_STATE_REPEAT_COMPLETED = 3;

	private static final int FAST_TIME = 60 * 1000; // 60 seconds.
	private static final int DEFAULT_PAUSED_WAIT_TIME = 3 * 60;

	private BasePlayer mPlayer;
	
	public class PlayerServiceBinder extends Binder {
		public PlayerService getService() {
			return PlayerService.this;
		}
	}

	private static PlayerService mInstance;
	
	private PowerManager.WakeLock mWakeLock;

	private int mPausedWaitTime;

	/**
	 * While paused this ticks once a second. After DEFAULT_PAUSED_WAIT_TIME ticks (180, about
	 * three minutes) playback stops.
	 */
	private Handler mPausedWaitTimeHandler = new Handler() {
		public void handleMessage(Message msg) {
			mPausedWaitTime++;
			if (mPausedWaitTime == DEFAULT_PAUSED_WAIT_TIME) {
				stopPlaying();
			} else {
				mPausedWaitTimeHandler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	};

	private boolean mPausedByPhoneOffhookState;

	static public PlayerService get() {

		return mInstance;
	}
	
	public static class LastPlayingRecordInfo {
		public String path;
		public long id;
		public int itemPosition;
	}

	public LastPlayingRecordInfo mLastPlayingRecordInfo;

	@Override
	public void onCreate() {
		super.onCreate();

		// get() returns this instance only between onCreate and onDestroy; callers must handle
		// null.
		mInstance = this;
	}

	/**
	 * In order to start a playback, provide file path and start type.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// With START_NOT_STICKY the service is not restarted with a null intent after being
		// killed, so this branch is the normal path.
		if(intent != null) {
			Bundle data = intent.getExtras();
			
			String recordingFormat = data .getString("BDL.RECORDING_FORMAT");
			String songPath = data.getString("BDL.SONG_PATH");
			long recordingId = data.getLong("BDL.RECORDING_ID");
			int itemPosition = data.getInt("BDL.ITEM_POSITION");
			float speed = data.getFloat("BDL.SPEED");

			startPlaying(recordingId, recordingFormat, songPath, itemPosition, speed);
		}
		
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {

		return new PlayerServiceBinder();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mInstance = null;
		
		if(mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	/**
	 * start playing
	 * @param recordingFormat
	 * @param recordPath
	 * @param itemPosition
	 */
	synchronized public void startPlaying(long recordingId, String recordingFormat, String recordPath, int itemPosition, float speed) {
	
		LogUtil.i(TAG, "start playing.");
		
		mPausedByPhoneOffhookState = false;

		// Only one engine is kept; the previous one is stopped and released before a new one is
		// made.
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		
		mPlayer = AudioPlayerFactory.create(recordingFormat, recordPath, AudioFormat.ENCODING_PCM_16BIT, speed, new BasePlayer.OnPlayerListener() {

			@Override
			public void onStarted(BasePlayer p) {
				LogUtil.d(TAG, "onAudioPlayerStart");
				
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// A resume or the next record starts again; the lock held until then is let go
				// before a new one is taken.
				if (mWakeLock != null && mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				// A partial wake lock keeps the CPU running during playback; stopSelfInternal
				// releases it.
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				mWakeLock.acquire();

				mLastPlayingRecordInfo = new LastPlayingRecordInfo();
				mLastPlayingRecordInfo.path = recordPath;
				mLastPlayingRecordInfo.id = recordingId;
				mLastPlayingRecordInfo.itemPosition = itemPosition;

				setState(PLAYER_STATE_STARTED);

				CjNotification.showNotificationForPlaying(PlayerService.this);
			}
			
			@Override
			public void onCompleted(BasePlayer p) {
				LogUtil.d(TAG, "onAudioPlayerComplete");
				
				stopSelfInternal();
			}
			
			@Override
			public void onRepeatCompleted(BasePlayer p) {

			}
		});
		
		mPlayer.start();

		// A pending pause countdown from an earlier session must not stop the new one.
		initPausedTime();
	}
	
	private void initPausedTime() {
		mPausedWaitTime = 0;
		mPausedWaitTimeHandler.removeMessages(0);
	}
	
	/**
	 * end player and release audio player.
	 */
	synchronized public void stopPlaying() {
		LogUtil.i(TAG, "stop playing.");
		
		// The engine is stopped but not released here; onDestroy or the next startPlaying releases
		// it.
		if (mPlayer != null) {
			mPlayer.stop();
			stopSelfInternal();
		}

		mPausedByPhoneOffhookState = false;
	}
	
	/**
	 * Stop playing and service.
	 */
	private void stopSelfInternal() {

		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}

		initPausedTime();

		// Set state
		setState(PLAYER_STATE_COMPLETED);

		CjNotification.hide(this);
		
		stopSelf();
	}

	/**
	 * pause playing
	 */
	synchronized public void pausePlaying() {
		
		if (mPlayer != null) {
			mPlayer.pause();
			// Starts the idle countdown handled by mPausedWaitTimeHandler.
			mPausedWaitTimeHandler.sendEmptyMessageDelayed(0, 1000);
		}

		mPausedByPhoneOffhookState = false;
	}

	/**
	 * pause playing when broadcast telephone state offhook.
	 */
	synchronized public void pausePlayingIfPhoneOffhookState() {

		if (mPlayer != null) {
			mPlayer.pause();
			mPausedWaitTimeHandler.sendEmptyMessageDelayed(0, 1000);

			// The flag is set only when a player exists, so isPausedByPhoneOffhookState stays
			// false otherwise.
			mPausedByPhoneOffhookState = true;
		}
	}

	/**
	 * resume playing
	 */
	synchronized public void resumePlaying() {
		CjNotification.showNotificationForPlaying(this);
		
		if (mPlayer != null) {
			mPlayer.resume();
			initPausedTime();
		}

		mPausedByPhoneOffhookState = false;
	}
	
	/**
	 * Get the current position of the playback
	 * @return
	 */
	public long getCurrentPosition() {
		
		// -1 means there is no player.
		return mPlayer == null ? -1 : mPlayer.getCurrentPosition();
	}

	/**
	 * Set current playing position
	 * @param sec Position of time.
	 */
	public void setDuration(long sec) {
		
		if(mPlayer != null) {
			// Seeks rather than changing duration; it uses the same unit that fastRewind shifts by
			// FAST_TIME milliseconds.
			mPlayer.seekTo(sec);
		}
	}
	
	/**
	 * Get duration of the playback
	 */
	public long getDuration() {
		return (mPlayer == null) ? -1 : mPlayer.getDuration();
	}
	
	/**
	 * Rewind  
	 */
	public void fastRewind() {
		if(mPlayer != null) {
			long seek = mPlayer.getCurrentPosition() - FAST_TIME;
			// Rewind is clamped at 0; fast forward passes the sum to seekTo without an upper
			// limit.
			if(seek < 0) {
				seek = 0;
			}
			mPlayer.seekTo(seek);
		}
	}
	
	/**
	 * Fast forward
	 */
	public void fastForward() {
		if(mPlayer != null) {
			long pos = mPlayer.getCurrentPosition() + FAST_TIME;
			mPlayer.seekTo(pos);
		}
	}
	
	/**
	 * Get current playing state
	 * @return is playing then ture, otherwise false 
	 */
	public boolean isPlaying() {

		return mPlayer == null ? false : mPlayer.isPlaying();
	}
	
	/**
	 * state of pause
	 * @return pause state 
	 */
	public boolean isPaused() {

		return (mPlayer != null) ? mPlayer.isPaused() : false;
	}
	
	/**
	 * If pause bt phone receiver then state is ture. 
	 * @return state of pause by phone receiver
	 */
	public boolean isPausedByPhoneOffhookState() {
		
		// Also requires the player to be paused, so a resume by other means cancels the
		// phone-state resume.
		return mPlayer != null && mPlayer.isPaused() && mPausedByPhoneOffhookState;
	}

	/**
	 * Set repeat playing
	 * @param repeat
	 */
	public void setRepeat(boolean repeat) {

		if (mPlayer != null) {
			mPlayer.setRepeat(repeat);
		}
	}

	/**
     * @return Is on repeat?
     */
    public boolean isRepeat() {

    	return mPlayer != null ? mPlayer.isRepeat() : false;
    }
    
    /**
     * set A time
     * @param startTime 
     */
    public void setA(int startTime) {

    	if (mPlayer != null) {
			mPlayer.setA(startTime);
		}
    }
    
    /** 
     * set B time
     * @param endTime
     */
    public void setB(int endTime) {

    	if (mPlayer != null) {
    		mPlayer.setB(endTime);
		}
    }
    
    /**
     * 
     * @return A time
     */
    public Integer getA() {

    	// Returns null without a player, so unboxing the result to int would throw.
    	return mPlayer != null ? mPlayer.getA() : null;
    }
    
    /**
     * 
     * @return B time
     */
    public Integer getB() {

    	return mPlayer != null ? mPlayer.getB() : null;
    }
    
    public BasePlayer getAudioPlayer() {

    	return mPlayer;
    }

    /**
     * Change player state
     * 
     * @param params
     */
    synchronized private void setState(Object... params) {
    	// The first param is one of the PLAYER_STATE_ constants.
    	CjEvent.post(CjEvent.ACTION_PLAYER_STATE_CHANGED, params);
	}
    
    /**
     * @return Get player state
     */
	public synchronized BasePlayer.PlayerState getState() {
		
		return mPlayer != null ? mPlayer.getState() : null;
	}
	
	/**
	 * 
	 * @return last playing record info
	 */
	public LastPlayingRecordInfo getLastPlayingRecordInfo() {
		return mLastPlayingRecordInfo;
	}

	public void setSpeed(float speed) {
		if (mPlayer != null) {
			mPlayer.setSpeed(speed);
		}
	}

	public float getSpeed() {
		// 1f, normal speed, is reported when there is no player.
		return mPlayer != null ? mPlayer.getSpeed() : 1f;
	}
}
