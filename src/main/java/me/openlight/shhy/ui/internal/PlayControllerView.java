/*
 * A compound player control that inflates its own layout and routes the clicks of the buttons it
 * finds to its own onClick. Play, pause, speed, previous, next, rewind and fast-forward presses go
 * to listeners set by the host. Repeat, A-B and pin presses are handled here: they update the
 * PlayProgressBar's markers and the PlayerService singleton's repeat flag and A/B positions
 * together, then restyle the repeat and A-B buttons from the service state. The host drives the
 * display through setProgress, setMax, the text setters and onPlayStateChanged. Every constructor
 * runs init first, so the child views exist before any of these calls.
 */
package me.openlight.shhy.ui.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import me.openlight.shhy.R;
import me.openlight.shhy.audio.BasePlayer;
import me.openlight.shhy.component.PlayerService;

public class PlayControllerView extends LinearLayout implements View.OnClickListener {
    private Context mContext;
    private PlayProgressBar mPlayerProgressBar;
    private TextView mCurrentPositionTxt;
    private TextView mTotalDurationTxt;
    private TextView mCurrentPlayingRecordNameTxt;
    private ImageView mPlayBtn;
    private ImageView mPauseBtn;
    private TextView mRepeatTxt;
    private TextView mABTxt;
    private TextView mAddPinTxt;
    private TextView mLeftPinTxt;
    private TextView mRightPinTxt;
    private TextView mRemovePinTxt;
    private TextView mSpeedTxt;
    private PlayControllerView.OnRepeatListener mOnRepeatListener;
    private PlayControllerView.OnPinObserverListener mOnPinObserverListener;
    private PlayControllerView.OnSpeedObserverListener mOnSpeedObserverListener;
    /**
     * Each host-supplied click listener starts as null. While a listener is null, a press on its
     * button does nothing.
     */
    private View.OnClickListener mOnSpeedClickListener;
    private View.OnClickListener mOnPlayClickListener;
    private View.OnClickListener mOnPauseClickListener;
    private View.OnClickListener mOnPreviousClickListener;
    private View.OnClickListener mOnNextClickListener;
    private View.OnClickListener mOnRewClickListener;
    private View.OnClickListener mOnFfClickListener;

    /**
     * These are the last positions captured as A and B by the A-B button. Each value is also
     * pushed to the progress bar and the service at the moment it is captured.
     */
    private int mStartPosition;
    private int mEndPosition;

    public PlayControllerView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public PlayControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PlayControllerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mContext = context;
        View v = LayoutInflater.from(mContext).inflate(R.layout.view_play_controller, null);
        // inflate was given no root, so the inflated view has no layout params of its own: full
        // width, height wrapping its content.
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(v);

        // These lookups go through the inflated view v directly.
        mPlayerProgressBar = (PlayProgressBar) v.findViewById(R.id.playControlView);
        mCurrentPositionTxt = (TextView) v.findViewById(R.id.currentPosition);
        mTotalDurationTxt = (TextView) v.findViewById(R.id.totalDuration);

        mCurrentPlayingRecordNameTxt = (TextView) v.findViewById(R.id.currentPlayingRecordName);
        mPlayBtn = (ImageView) v.findViewById(R.id.play);
        mPauseBtn = (ImageView) v.findViewById(R.id.pause);

        mPlayBtn.setOnClickListener(this);
        mPauseBtn.setOnClickListener(this);
        v.findViewById(R.id.previousRecord).setOnClickListener(this);
        v.findViewById(R.id.nextRecord).setOnClickListener(this);
        v.findViewById(R.id.rew).setOnClickListener(this);
        v.findViewById(R.id.ff).setOnClickListener(this);

        // These lookups go through this view rather than v. They still find the children because v
        // was added as a child just above. If these lines were moved before addView, the lookups
        // would return null and the setOnClickListener calls below would throw.
        mRepeatTxt = (TextView) findViewById(R.id.repeat);
        mABTxt = (TextView) findViewById(R.id.a_b);
        mAddPinTxt = (TextView) findViewById(R.id.addPin);
        mLeftPinTxt = (TextView) findViewById(R.id.leftPin);
        mRightPinTxt = (TextView) findViewById(R.id.rightPin);
        mRemovePinTxt = (TextView) findViewById(R.id.removePin);
        mSpeedTxt = (TextView) findViewById(R.id.speed);

        mRepeatTxt.setOnClickListener(this);
        mABTxt.setOnClickListener(this);
        mAddPinTxt.setOnClickListener(this);
        mLeftPinTxt.setOnClickListener(this);
        mRightPinTxt.setOnClickListener(this);
        mRemovePinTxt.setOnClickListener(this);
        mSpeedTxt.setOnClickListener(this);

    }

    /**
     * Sets both time labels back to "00:00" and hides the record name, since null counts as empty.
     * The progress bar is reset to its own initial state.
     */
    public void reset() {
        setCurrentPositionText("00:00");
        setTotalDurationText("00:00");
        setCurrentPlayingRecordNameText(null);
        mPlayerProgressBar.reset();
    }

    public void setProgress(int position) {
        mPlayerProgressBar.setProgress(position);
    }

    public void setMax(int position) {
        mPlayerProgressBar.setMax(position);
    }

    public void setCurrentPositionText(String text) {
        mCurrentPositionTxt.setText(text);
    }

    public void setTotalDurationText(String text) {
        mTotalDurationTxt.setText(text);
    }

    /**
     * Only PLAYING shows the pause button. Every other state shows play. After each call, exactly
     * one of the two buttons is visible and enabled, and the other is gone and disabled.
     */
    public void onPlayStateChanged(BasePlayer.PlayerState playerState) {
        if (playerState == BasePlayer.PlayerState.PLAYING) {
            mPlayBtn.setEnabled(false);
            mPlayBtn.setVisibility(GONE);
            mPauseBtn.setEnabled(true);
            mPauseBtn.setVisibility(VISIBLE);
        } else {
            mPlayBtn.setEnabled(true);
            mPlayBtn.setVisibility(VISIBLE);
            mPauseBtn.setEnabled(false);
            mPauseBtn.setVisibility(GONE);

        }
    }

    /**
     * Null or empty text clears any stale name and removes the label from the layout with GONE.
     * Any other text shows the label again.
     */
    public void setCurrentPlayingRecordNameText(String text) {
        if (TextUtils.isEmpty(text)) {
            mCurrentPlayingRecordNameTxt.setText("");
            mCurrentPlayingRecordNameTxt.setVisibility(GONE);
        } else {
            mCurrentPlayingRecordNameTxt.setText(text);
            mCurrentPlayingRecordNameTxt.setVisibility(VISIBLE);
        }
    }

    public void setPins(List<Integer> positionList) {
        mPlayerProgressBar.setPinPositionList(positionList);
    }

    public void setB(int position) {
        mPlayerProgressBar.setB(position);
    }

    @Override
    public void onClick(View v) {
        // Only the repeat and A-B branches fetch the service. If PlayerService.get() returns null,
        // those two buttons do nothing at all, not even restyling.
        PlayerService playerService = null;
        switch (v.getId()) {
            case R.id.play:
                if (mOnPlayClickListener != null)
                    mOnPlayClickListener.onClick(v);
                break;
            case R.id.pause:
                if (mOnPauseClickListener != null)
                    mOnPauseClickListener.onClick(v);
                break;
            case R.id.speed:
                if (mOnSpeedClickListener != null)
                    mOnSpeedClickListener.onClick(v);
                break;
            case R.id.repeat:
                playerService = PlayerService.get();
                if (playerService != null) {
                    // When repeat is off, the progress bar chooses the range through
                    // startRepeating. Its start and end become the service's A and B, and repeat
                    // is turned on. When repeat is already on, the else branch only stops
                    // repeating on the bar.
                    if (!playerService.isRepeat()) {
                        PlayProgressBar.RepeatInfo repeatInfo = mPlayerProgressBar.startRepeating();
                        playerService.setRepeat(true);
                        playerService.setA(repeatInfo.getStartPosition());
                        playerService.setB(repeatInfo.getEndPosition());
                    } else {
                        mPlayerProgressBar.stopRepeating();
                    }
                    onRepeatInternal();
                }
                break;
            case R.id.a_b:
                playerService = PlayerService.get();
                if (playerService != null) {
                    // Each press moves the A-B state one step, decided by which markers the bar
                    // holds. Example: a press at position 10 sets A to 10 and turns repeat on.
                    // onRepeatInternal then leaves the backgrounds unchanged, because the
                    // service's B is still null. A press at 25 sets B to 25, and both buttons get
                    // the accent background. A third press stops repeating and turns repeat off,
                    // which restores the default backgrounds.
                    if (mPlayerProgressBar.getA() == null && mPlayerProgressBar.getB() == null) {
                        mStartPosition = mPlayerProgressBar.getCurrentPosition();
                        mPlayerProgressBar.setA(mStartPosition);
                        playerService.setRepeat(true);
                        playerService.setA(mStartPosition);
                    } else if (mPlayerProgressBar.getA() != null && mPlayerProgressBar.getB() == null) {
                        mEndPosition = mPlayerProgressBar.getCurrentPosition();
                        mPlayerProgressBar.setB(mEndPosition);
                        playerService.setB(mEndPosition);
                    } else if (mPlayerProgressBar.getA() != null && mPlayerProgressBar.getB() != null) {
                        mPlayerProgressBar.stopRepeating();
                        playerService.setRepeat(false);
                    } else {
                        mEndPosition = mPlayerProgressBar.getCurrentPosition();
                        mPlayerProgressBar.setB(mEndPosition);
                        playerService.setB(mEndPosition);
                    }
                    onRepeatInternal();
                    // The pin list is reported after every A-B press, so observers also see any
                    // change that setting or stopping A/B made to the bar's pins.
                    if (mOnPinObserverListener != null) {
                        mOnPinObserverListener.onChanged(mPlayerProgressBar.getPinList());
                    }
                }
                break;
            case R.id.addPin:
                // The pin is placed at the bar's current position. Observers then receive the
                // bar's whole pin list, not just the new pin.
                mPlayerProgressBar.addPin(mPlayerProgressBar.getCurrentPosition());
                if (mOnPinObserverListener != null) {
                    mOnPinObserverListener.onChanged(mPlayerProgressBar.getPinList());
                }
                break;
            case R.id.leftPin:
                // leftPin returns null when the bar has no pin to move to, and then nothing is
                // reported. Otherwise the pin's position goes to the repeat listener's onComplete.
                // The rightPin branch below works the same way.
                Integer leftPinPosition = mPlayerProgressBar.leftPin();
                if (leftPinPosition != null && mOnRepeatListener != null) {
                    mOnRepeatListener.onComplete(leftPinPosition);
                }
                break;
            case R.id.rightPin:
                Integer rightPinPosition = mPlayerProgressBar.rightPin();
                if (rightPinPosition != null && mOnRepeatListener != null) {
                    mOnRepeatListener.onComplete(rightPinPosition);
                }
                break;
            case R.id.removePin:
                // Observers get the pin list after removal, whether or not a pin was actually
                // removed.
                mPlayerProgressBar.removePin();
                if (mOnPinObserverListener != null) {
                    mOnPinObserverListener.onChanged(mPlayerProgressBar.getPinList());
                }
                break;
            case R.id.rew:
                if (mOnRewClickListener != null) {
                    mOnRewClickListener.onClick(v);
                }
                break;
            case R.id.previousRecord:
                if (mOnPreviousClickListener != null) {
                    mOnPreviousClickListener.onClick(v);
                }
                break;
            case R.id.nextRecord:
                if (mOnNextClickListener != null) {
                    mOnNextClickListener.onClick(v);
                }
                break;
            case R.id.ff:
                if (mOnFfClickListener != null) {
                    mOnFfClickListener.onClick(v);
                }
                break;

        }
    }

    public void setOnRepeatListener(PlayControllerView.OnRepeatListener onRepeatListener) {
        this.mOnRepeatListener = onRepeatListener;
    }

    public void setOnPinObserverListener(PlayControllerView.OnPinObserverListener onPinObserverListener) {
        mOnPinObserverListener = onPinObserverListener;
    }

    public void setOnSpeedObserverListener(PlayControllerView.OnSpeedObserverListener onSpeedObserverListener) {
        this.mOnSpeedObserverListener = onSpeedObserverListener;
    }

    public void setOnSpeedClickListener(View.OnClickListener speedClickListener) {
        mOnSpeedClickListener = speedClickListener;
    }

    /**
     * The listener is handed to the progress bar rather than stored here. If the bar is null, the
     * call has no effect.
     */
    public void setOnProgressBarChangeListener(PlayProgressBar.OnProgressBarChangeListener onProgressBarChangeListener) {
        if (mPlayerProgressBar != null) {
            mPlayerProgressBar.setOnProgressBarChangeListener(onProgressBarChangeListener);
        }
    }

    public void setOnPlayClickListener(View.OnClickListener onPlayClickListener) {
        this.mOnPlayClickListener = onPlayClickListener;
    }

    public void setOnPauseClickListener(View.OnClickListener onPauseClickListener) {
        this.mOnPauseClickListener = onPauseClickListener;
    }

    public void setOnPreviousClickListener(View.OnClickListener onPreviousClickListener) {
        this.mOnPreviousClickListener = onPreviousClickListener;
    }

    public void setOnNextClickListener(View.OnClickListener onNextClickListener) {
        this.mOnNextClickListener = onNextClickListener;
    }

    public void setOnRewClickListener(View.OnClickListener onRewClickListener) {
        this.mOnRewClickListener = onRewClickListener;
    }

    public void setOnFfClickListener(View.OnClickListener onFfClickListener) {
        this.mOnFfClickListener = onFfClickListener;
    }

    /**
     * The label is parsed from its second character onward, so the first character is treated as a
     * prefix. For example, setSpeed(1.5f) writes "x1.5", and this method reads it back as 1.5.
     * Before the first setSpeed call, the label's text from the layout is parsed instead. Text
     * that is not a prefix followed by a number makes parseFloat throw NumberFormatException.
     */
    public float getSpeed() {
        String speed = mSpeedTxt.getText().toString();
        return Float.parseFloat(speed.substring(1, speed.length()));
    }

    /**
     * The observer is notified on every call, even when the speed has not changed.
     */
    public void setSpeed(float speed) {
        mSpeedTxt.setText("x" + speed);
        if (mOnSpeedObserverListener != null) {
            mOnSpeedObserverListener.onChanged(speed);
        }
    }

    /**
     * Only the progress bar is updated. The service's repeat state and the button backgrounds are
     * left untouched, unlike the repeat and A-B presses.
     */
    public void setRepeatInfo(boolean isRepeat, Integer a, Integer b) {
        mPlayerProgressBar.setRepeatInfo(isRepeat, a, b);
    }

    /**
     * The buttons get the accent background only while the service is repeating and holds both A
     * and B. The default background is used whenever repeat is off. Repeating with only one end
     * set leaves the current backgrounds as they are.
     */
    private void onRepeatInternal() {
        PlayerService playerService = PlayerService.get();
        if (playerService != null) {
            if (playerService.isRepeat() && (playerService.getA() != null && playerService.getB() != null)) {
                mRepeatTxt.setBackgroundResource(R.drawable.shape_rounded_corner_accent_color);
                mABTxt.setBackgroundResource(R.drawable.shape_rounded_corner_accent_color);
            } else if (!playerService.isRepeat()) {
                mRepeatTxt.setBackgroundResource(R.drawable.selector_action_background_2);
                mABTxt.setBackgroundResource(R.drawable.selector_action_background_2);
            }
            // Padding is reapplied after the background change, because setBackgroundResource can
            // replace a view's padding with the new drawable's padding. This keeps both buttons
            // the same size after restyling.
            int padding = getResources().getDimensionPixelSize(R.dimen.margin_4);
            mRepeatTxt.setPadding(padding, padding, padding, padding);
            mABTxt.setPadding(padding, padding, padding, padding);
        }
    }

    /**
     * Receives the bar's full pin list after an add-pin, remove-pin or A-B press.
     */
    public interface OnPinObserverListener {
        void onChanged(List<Integer> positionList);
    }

    /**
     * Receives the position of the pin chosen by the left-pin or right-pin button.
     */
    public interface OnRepeatListener {
        void onComplete(int position);
    }

    /**
     * Receives the value passed to setSpeed, after the label has been updated.
     */
    public interface OnSpeedObserverListener {
        void onChanged(float speed);
    }
}
