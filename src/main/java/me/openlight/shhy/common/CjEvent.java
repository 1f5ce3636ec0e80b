/*
 * Wraps an integer action code and an optional payload into an event posted on the default
 * greenrobot EventBus. Senders call the static post methods. Subscribers switch on getAction and
 * cast getData according to that action. Because the constructors are private, instances only come
 * from post. The codes are grouped loosely by area but are not contiguous.
 */
package me.openlight.shhy.common;

import de.greenrobot.event.EventBus;

public class CjEvent {
    /**
     * Codes only need to be distinct, not ordered, because subscribers tell events apart by this
     * number alone, so a new code must not reuse any value already declared here.
     */
    public static final int ACTION_DEFAULT = 0;
    public static final int ACTION_RECORDING_FORMAT_CHANGED = 1;
    public static final int ACTION_SAMPLING_RATE_CHANGED = 2;
    public static final int ACTION_CHANNEL_CHANGED = 3;
    public static final int ACTION_FILE_NAME_PREFIX_CHANGED = 4;
    public static final int ACTION_CHANGE_NAME = 5;
    public static final int ACTION_CHANGE_NOISE_SUPPRESSOR = 6;
    public static final int ACTION_RECORD_DELETED = 7;
    public static final int ACTION_AUTO_STOP_MINUTES = 8;
    public static final int ACTION_GAIN_CHANGED = 9;
    public static final int ACTION_RECORDING_COMPLETE = 10;
    public static final int ACTION_RECORDING_CANCEL = 11;
    public static final int ACTION_PLAYING_COMPLETE = 12;
    public static final int ACTION_BIT_RATE_CHANGED = 13;
    public static final int ACTION_FOLDER_CREATED = 14;
    public static final int ACTION_MORE_BUTTON_CLICK = 15;
    public static final int ACTION_SPEED_CHANGED = 16;
    public static final int ACTION_CHANGE_TITLE = 20;

    // ***************************************
    // RECORDING INFO --> recorder status info 액션
    // ***************************************
    public static final int ACTION_RECORDING_STATUS_INFO = 21;
    
    public static final int ACTION_AD_CHANGED = 200; 
    public static final int ACTION_KEEP_SCREEN_ON_CHANGED = 201;
    public static final int ACTION_LEFT_HANDER_CHANGED = 202;
    public static final int ACTION_LOCALIZATION_CHANGED = 203;
    public static final int ACTION_SHOW_NOTIFICATION_CHANGED = 204;
    public static final int ACTION_PASSCODE_LOCK_CHANGED = 205;
    public static final int ACTION_FILE_NAME_DATETIME_SUFFIX_CHANGED = 206;

    public static final int ACTION_RECORD_MOVED = 40;

    public static final int ACTION_FOLDER_SELECTED = 70;
    public static final int ACTION_FOLDER_DELETED = 71;

    public static final int ACTION_FOLDER_NAME_CHANGED = 150;
    public static final int ACTION_PRESET_CREATED = 72;
    public static final int ACTION_PRESET_DELETED = 73;
    public static final int ACTION_PRESET_ADD = 74;
    public static final int ACTION_PRESET_MODIFIED = 75;
    public static final int ACTION_PRESET_SELECTED = 76;


    public static final int ACTION_STOP_PLAYING = 60;

    public static final int ACTION_PAUSE_RECORDING = 51;

    // **********************
    // playing state
    // **********************
    public static final int ACTION_PLAYING_RUNNING = 101;
    public static final int ACTION_PLAYER_STATE_CHANGED = 102;
    public static final int ACTION_PLAYING_STATE_CHANGED = 103;

    // **********************
    // recording state
    // **********************
    public static final int ACTION_RECORDER_STATE_CHANGED = 104;

    /**
     * Fixed at construction and read by subscribers to pick a handler.
     */
    private int action;
    /**
     * May be null; its type depends on the action.
     */
    private Object data;

    /**
     * Action-only event with a null payload.
     */
    private CjEvent(int action) {
        this(action, null);
    }

    /**
     * Payload-only event, tagged ACTION_DEFAULT (0).
     */
    private CjEvent(Object data) {
        this(ACTION_DEFAULT, data);
    }

    private CjEvent(int action, Object data) {
        this.action = action;
        this.data = data;
    }

    public int getAction() {
        return action;
    }

    public Object getData() {
        return this.data;
    }

    /**
     * Sends a null payload, so subscribers of such actions must not rely on getData.
     */
    public static void post(int action) {
        post(action, null);
    }

    public static void post(int action, Object data) {
        // Every post goes through EventBus.getDefault(), so only subscribers registered on that
        // default instance receive these events.
        EventBus.getDefault().post(new CjEvent(action, data));
    }
}
