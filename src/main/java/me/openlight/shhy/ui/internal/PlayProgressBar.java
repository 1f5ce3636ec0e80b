/*
 * Draws a horizontal playback bar with a progress fill, a round tap marker, pin bitmaps at chosen
 * positions and a translucent A-B repeat band, and turns touches into positions. Positions are in
 * the units of mMax and are mapped to pixels across the bar by positionToPixel and
 * pixelToPosition, which need onMeasure to have run first. Touches move the marker and report to
 * an OnProgressBarChangeListener, while leftPin, rightPin and removePin walk or edit the pin list
 * through a single selected pin. startRepeating and setA/setB fill the shared RepeatInfo that
 * onDraw reads to paint the band.
 */
package me.openlight.shhy.ui.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.openlight.shhy.R;
import me.openlight.shhy.common.util.AndroidUtil;
import me.openlight.shhy.common.util.LogUtil;
import me.openlight.shhy.component.PlayerService;

/**
 * Player Control ProgressBar.
 */
public class PlayProgressBar extends View {
    /**
     * Width in pixels asked of resolveSize when the parent gives no exact width.
     */
    private static final int DEFAULT_VIEW_SIZE = 200;
    private static final String TAG = PlayProgressBar.class
            .getSimpleName();

    /**
     * Bar thickness in pixels; A_B_MARGIN takes the same value, so the repeat band sticks out one
     * bar height above and below the bar.
     */
    private int DEFAULT_BAR_HEIGHT;
    /**
     * Radius of the circle drawTap paints at the current position.
     */
    private int PROGRESS_TAP_HEIGHT;
    private int A_B_MARGIN;
    /**
     * Raw x of the last touch in view pixels, drawn directly while mActionDown is true.
     */
    private int mTouchX;
    private int mProgressWidth;
    private int mMax;
    /**
     * Current position in the same units as mMax, not in pixels.
     */
    private int mPosition;
    private boolean mActionDown;
    private Paint mProgressPaint;
    private Paint mRepeatPaint;
    private Paint mBarBackgroundPaint;


    // pin icon width;
    private int mBitmapWidth;
    // pin icon bottom padding;
    private int mBottomPadding;

    private int mStartY;
    private int mBarWidth;
    private int mBarStartX;
    private int mBarEndX;

    /**
     * Bitmap for unselected pins; its width sets how much of the view's width is left over for the
     * bar.
     */
    private Bitmap mPin;
    private Bitmap mSelectedPin;

    private List<Integer> mPinPositionList;
    /**
     * Null means no pin is selected, which changes how leftPin and rightPin search.
     */
    private Integer mSelectedPinPosition;

    private OnProgressBarChangeListener mListener;

    private RepeatInfo mRepeatInfo;
    public PlayProgressBar(Context context) {
        super(context);
        init(null, 0);
    }

    public PlayProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public PlayProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }


    /**
     * init view
     *
     * @param attrs
     * @param defStyle
     */
    private void init(AttributeSet attrs, int defStyle) {
        try {
            // Bar height, bottom padding and tap radius come from dimension resources passed
            // through AndroidUtil.dpToPixel.
            DEFAULT_BAR_HEIGHT = AndroidUtil.dpToPixel(getContext(),getResources().getDimension(R.dimen.margin_1));
            A_B_MARGIN = DEFAULT_BAR_HEIGHT;
            PROGRESS_TAP_HEIGHT = AndroidUtil.dpToPixel(getContext(),getResources().getDimension(R.dimen.progress_tap_height));
            mBottomPadding = AndroidUtil.dpToPixel(getContext(),getResources().getDimension(R.dimen.margin_2));
            // Created before the styled attributes are read, so a failure there still leaves a
            // usable RepeatInfo.
            mRepeatInfo = new RepeatInfo();
            // Both pins must be bitmap drawables for the casts below.
            final TypedArray typedArray =
                    getContext().obtainStyledAttributes(attrs, R.styleable.PlayProgressBar, defStyle, 0);
            BitmapDrawable bd = (BitmapDrawable)typedArray.getDrawable(R.styleable.PlayProgressBar_pin);
            mPin = bd.getBitmap();
            mBitmapWidth = mPin.getWidth();

            bd = (BitmapDrawable)typedArray.getDrawable(R.styleable.PlayProgressBar_selectedPin);
            mSelectedPin = bd.getBitmap();

            mProgressPaint = new Paint();
            mProgressPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            mProgressPaint.setStyle(Paint.Style.FILL);
            mProgressPaint.setColor(typedArray.getColor(R.styleable.PlayProgressBar_progressColor, Color.WHITE));

            mRepeatPaint = new Paint();
            mRepeatPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            mRepeatPaint.setStyle(Paint.Style.FILL);
            mRepeatPaint.setColor(typedArray.getColor(R.styleable.PlayProgressBar_repeatColor, Color.WHITE));
            // An alpha of 100 out of 255 keeps the repeat band see-through over the bar and the
            // marker.
            mRepeatPaint.setAlpha(100);


            mBarBackgroundPaint = new Paint();
            mBarBackgroundPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            mBarBackgroundPaint.setStyle(Paint.Style.FILL);
            mBarBackgroundPaint.setColor(typedArray.getColor(R.styleable.PlayProgressBar_barBackgroundColor, Color.WHITE));

            typedArray.recycle();
            // Any exception above is only logged, so a bad attribute leaves this list and the
            // paints after the failing step unset.
            mPinPositionList = new ArrayList<Integer>();
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
    }

    /**
     * DOWN only records x and sets mActionDown, so the fill follows the finger while mPosition is
     * left alone; MOVE and UP convert x into mPosition. The listener hears onKeepTrackingTouch on
     * DOWN and MOVE and onStopTrackingTouch on UP.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mActionDown = true;
            mTouchX = (int) event.getX();
            invalidate();
            if (mListener != null) {
                mListener.onKeepTrackingTouch(this);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            mTouchX = (int) event.getX();
            mPosition = (int) (pixelToPosition(mTouchX));
            invalidate();
            if (mListener != null) {
                mListener.onKeepTrackingTouch(this);
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            mActionDown = false;
            mTouchX = (int) event.getX();
            mPosition = (int) (pixelToPosition(mTouchX));
            invalidate();
            if (mListener != null) {
                mListener.onStopTrackingTouch(this);
            }
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a 200 px width and 20 px pins, the bar runs from x=10 to x=190, so a pin centred on
        // either end still fits inside the view.
        final int width = resolveSize(DEFAULT_VIEW_SIZE, widthMeasureSpec);
        /*
         *        bitmap        bar       bitmap
         *          |------------------------|
         *          |                           |
         */
        mBarWidth = width - mBitmapWidth;
        mBarStartX = (mBitmapWidth / 2);
        mBarEndX = mBarStartX + mBarWidth;
        // Pins are drawn from y=0, so the bar starts just below them.
        mStartY = mPin.getHeight();

        mProgressWidth = mBarEndX - mBarStartX;
        // The height stacks the pin row, the bar, the band margin under the bar and the bottom
        // padding.
        setMeasuredDimension(width,mStartY + DEFAULT_BAR_HEIGHT+ A_B_MARGIN + mBottomPadding);
    }

    public void reset(){
        // Setting max to 0 makes onDraw draw only the empty bar and the marker at its left end.
        setMax(0);
        setProgress(0);
        mPinPositionList.clear();
        mRepeatInfo.reset();
        mActionDown = false;
        mTouchX = 0;
        invalidate();
    }

    /**
     * set Max.
     *
     * @param max
     */
    public void setMax(int max) {
        mMax = max;
    }

    /**
     * add pin.
     *
     * @param pin
     */
    public void addPin(int pin) {
        // A duplicate returns early, before the sort and without moving the selection.
        for (Integer pos: mPinPositionList) {
            if (pos != null && pos == pin) {
                return;
            }
        }
        mPinPositionList.add(pin);
        // leftPin, rightPin and startRepeating scan in list order and count on it being sorted.
        Collections.sort(mPinPositionList);
        // A newly added pin becomes the selected one.
        mSelectedPinPosition = pin;
        invalidate();
    }
    /**
     * set all pin list
     * @param pinList
     */
    public void setPinPositionList(List<Integer> pinList) {
        // The given pins are copied in their given order, without sorting; a null list empties the
        // pins and skips the redraw.
        mPinPositionList.clear();
        if (pinList != null) {
            if (pinList != null && pinList.size() > 0 && pinList.get(0) != null) {
                // The first pin is selected; an empty list keeps the previous selection.
                mSelectedPinPosition = pinList.get(0);
            }
            for (Integer pin: pinList) {
                mPinPositionList.add(pin);
            }
            invalidate();
        }
    }
    /**
     * move to left pin.
     */
    public Integer leftPin () {
        Integer prevPin = null;

        // With no selection it looks back from mPosition and includes a pin at exactly mPosition;
        // with a selection it looks strictly before it. For pins [10, 30, 50] with 30 selected the
        // result is 10; with 10 selected nothing lies before it and the fallback below picks 10
        // again.
        if (mSelectedPinPosition == null) {
            /**
             * if you don't selected pin, select the more small position pin.
             */
            for (int i = (mPinPositionList.size()-1); i >= 0; i--) {
                Integer pos = mPinPositionList.get(i);
                if (pos != null && pos <= mPosition) {
                    prevPin = pos;
                    break;
                }
            }
        } else {
            /**
             * Selected Pin.
             * move to more small Pin position.
             */
            for (int i = (mPinPositionList.size()-1); i >= 0; i--) {
                Integer pos = mPinPositionList.get(i);
                if (pos != null && pos < mSelectedPinPosition){
                    prevPin = pos;
                    break;
                }
            }
        }

        // When nothing lies to the left, the first pin is taken, so the selection stops at the
        // leftmost pin.
        if (prevPin == null && mPinPositionList.size() > 0 && mPinPositionList.get(0) != null) {
            prevPin = mPinPositionList.get(0);
        }
        if (prevPin != null) {
            /* move to selected pin. */
            mSelectedPinPosition = prevPin;
            // Moving to a pin also moves playback progress there.
            setProgress(mSelectedPinPosition);
        }
        invalidate();
        return prevPin;
    }
    /**
     * move to right pin.
     */
    public Integer rightPin () {


        Integer nextPin = null;
        // Mirrors leftPin: without a selection it takes the first pin at or after mPosition,
        // otherwise the first pin after the selected one.
        if (mSelectedPinPosition == null) {
            for (int i = 0; i < mPinPositionList.size(); i++) {
                Integer pos = mPinPositionList.get(i);
                if (pos != null && pos >= mPosition) {
                    nextPin = pos;
                    break;
                }
            }
        } else {
            for (int i = 0; i < mPinPositionList.size(); i++) {
                Integer pos = mPinPositionList.get(i);
                if (pos != null && pos > mSelectedPinPosition) {
                    nextPin = pos;
                    break;
                }
            }
        }
        // When nothing lies to the right, the last pin is taken, so the selection stops at the
        // rightmost pin.
        if (nextPin == null && mPinPositionList.size() > 0 &&
                mPinPositionList.get(mPinPositionList.size()-1) != null) {
            nextPin = mPinPositionList.get(mPinPositionList.size()-1);
        }
        if (nextPin != null) {
            mSelectedPinPosition = nextPin;
            setProgress(nextPin);
        }
        invalidate();
        return nextPin;
    }

    /**
     * select pin remove.
     *
     */
    public void removePin() {
        // Pins stay fixed while a repeat is active.
        if (mSelectedPinPosition == null || isRepeating()) {
            return;
        }
        for (int i = 0; i < mPinPositionList.size(); i++) {
            Integer pos = mPinPositionList.get(i);
            // Compared by int value, since two equal Integer objects need not be the same
            // instance.
            if (pos != null && pos.intValue() == mSelectedPinPosition.intValue()) {
                mPinPositionList.remove(i);
                break;
            }
        }
        // The selection moves to the first remaining pin; if none remain it keeps the removed
        // value.
        if (mPinPositionList.size() > 0 && mPinPositionList.get(0) != null) {
            mSelectedPinPosition = mPinPositionList.get(0);
        }
        invalidate();
    }
    /**
     * getPinList
     * @return
     */
    public List<Integer> getPinList() {
        // The live internal list is returned, so changes made by callers show on the next draw and
        // are not sorted.
        return mPinPositionList;
    }
    /**
     * set progress.
     *
     * @param progress
     */
    public void setProgress(int progress) {
        mPosition = progress;
        invalidate();
    }

    /**
     * get current position.
     * @return
     */
    public int getCurrentPosition() {
        return mPosition;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(mBarStartX, mStartY, mBarEndX, mStartY + DEFAULT_BAR_HEIGHT, mBarBackgroundPaint);
        // Pins and the repeat band are skipped while mMax is 0 because positionToPixel divides by
        // it.
        if (mMax == 0) {
            drawTap(canvas, mBarStartX);
        } else {
            if (mActionDown) {
                canvas.drawRect(mBarStartX, mStartY, mTouchX, mStartY + DEFAULT_BAR_HEIGHT, mProgressPaint);
                drawTap(canvas, mTouchX);
            } else {
                canvas.drawRect(mBarStartX, mStartY, positionToPixel(mPosition), mStartY + DEFAULT_BAR_HEIGHT, mProgressPaint);
                drawTap(canvas, (int)(positionToPixel(mPosition)));
            }

            /* draw all pin. */
            for (Integer pins : mPinPositionList) {
                // Pins at 0 and at mMax are not drawn, because the bar's ends already mark them.
                if (pins != null && pins != 0 && pins != mMax) {
                    canvas.drawBitmap(getPin(pins),
                            positionToPixel(pins)-(mBitmapWidth/2), 0, null);
                }
            }
            /* draw repeat start and end pin. */
            Integer start = mRepeatInfo.getStartPosition();
            // The band needs a start; with no end yet it stretches to the current position, so it
            // grows during playback.
            if (start != null) {
                if (start != 0) {
                    canvas.drawBitmap(getPin(start),
                    positionToPixel(start) - (mBitmapWidth / 2), 0, null);
                }

                Integer end = mRepeatInfo.getEndPosition();
                if (end != null) {
                    // An end pin is hidden when it sits at mMax.
                    if (end != mMax) {
                        canvas.drawBitmap(getPin(end),
                                positionToPixel(end) - (mBitmapWidth / 2), 0, null);
                    }

                    canvas.drawRect(positionToPixel(start), mStartY - A_B_MARGIN,
                            positionToPixel(end),
                            mStartY + DEFAULT_BAR_HEIGHT + A_B_MARGIN, mRepeatPaint);
                } else {
                    canvas.drawRect(positionToPixel(start), mStartY - A_B_MARGIN,
                            positionToPixel(mPosition),
                            mStartY + DEFAULT_BAR_HEIGHT + A_B_MARGIN, mRepeatPaint);
                }
            }
        }

    }

    /**
     * get bitmap.
     * if selected, use the selected pin bitmap.
     * @param position
     * @return
     */
    private Bitmap getPin(Integer position) {
        if (mSelectedPinPosition != null && position != null &&
                mSelectedPinPosition.intValue() == position.intValue()) {
            return mSelectedPin;
        } else {
            return mPin;
        }
    }
    /**
     * start progress repeat.
     *
     * @return
     */
    public RepeatInfo startRepeating() {
        // Repeat is switched on in the player before the range is worked out.
        PlayerService.get().setRepeat(true);
        Integer start = null, end = null;

        // No pins repeats the whole track, 0 to mMax. One pin splits the track: pin 40 at position
        // 10 gives 0..40, and at position 50 gives 40..mMax.
        if (mPinPositionList.size() == 0) {
            start = 0;
            end = mMax;
        } else if (mPinPositionList.size() == 1){
            if (mPinPositionList.get(0) != null && mPinPositionList.get(0) > mPosition) {
                start = 0;
                end = mPinPositionList.get(0);
            } else {
                start = mPinPositionList.get(0);
                end = mMax;
            }
        }else {
            /* find start position. */
            for (Integer pins: mPinPositionList) {
                // End is the first pin in list order past mPosition, and start is the largest pin
                // at or before it. For pins [10, 30, 50] at position 35, start goes 10 then 30 and
                // end becomes 50, giving 30..50.
                if (pins != null) {
                    if (end == null && pins > mPosition){
                        end = pins;
                    }
                    if (start == null) {
                        if (pins <= mPosition) {
                            start = pins;
                        }
                    } else if (pins <= mPosition && start < pins) {
                        start = pins;
                    }
                    if (start != null && end != null) {
                        break;
                    }
                }
            }
            // Missing bounds fall back to the track's start and end.
            if (start == null) {
                start = 0;
            }
            if (end == null) {
                end = mMax;
            }
        }
        if (start != null) {
            mRepeatInfo.setStartPosition(start);
        }
        if (end != null) {
            mRepeatInfo.setEndPosition(end);
        }
        // No redraw is asked for here; the band shows on the next invalidate.
        mRepeatInfo.setRepeatable(true);

        // The shared instance is returned, so later resets or edits change what the caller holds.
        return mRepeatInfo;
    }




    /**
     * stop progress repeat.
     */
    public void stopRepeating() {
        PlayerService.get().getAudioPlayer().setRepeat(false);
        // Clearing start and end removes the band and pin markers on the next draw.
        mRepeatInfo.reset();
        invalidate();
    }

    /**
     * set repeat info.
     * @param repeatable
     * @param start
     * @param end
     */
    public void setRepeatInfo(boolean repeatable, Integer start, Integer end) {
        // start and end must not be null, because the setters take int and unboxing null throws.
        mRepeatInfo.setRepeatable(repeatable);
        mRepeatInfo.setStartPosition(start);
        mRepeatInfo.setEndPosition(end);
    }
    /**
     * @see  RepeatInfo
     * class RepeatInfo.
     */
    public class RepeatInfo {
        /**
         * One instance lives per bar; null start or end means that bound is unset.
         */
        private boolean mRepeatable;

        private Integer mStartPosition;

        private Integer mEndPosition;

        public boolean isRepeatable() {
            return mRepeatable;
        }

        public void setRepeatable(boolean repeatable) {
            this.mRepeatable = repeatable;
        }

        public Integer getStartPosition() {
            return mStartPosition;
        }

        public void setStartPosition(int startPosition) {
            this.mStartPosition = new Integer(startPosition);
        }

        public Integer getEndPosition() {
            return mEndPosition;
        }

        public void setEndPosition(int endPosition) {
            this.mEndPosition = new Integer(endPosition);
        }

        public void reset() {
            mRepeatable = false;
            mStartPosition = null;
            mEndPosition = null;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("RepeatInfo{");
            sb.append("mRepeatable=").append(mRepeatable);
            sb.append(", mStartPosition=").append(mStartPosition);
            sb.append(", mEndPosition=").append(mEndPosition);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Reports the repeatable flag, which startRepeating sets and reset clears.
     */
    public boolean isRepeating() {
        return mRepeatInfo.isRepeatable();
    }

    public void setOnProgressBarChangeListener(OnProgressBarChangeListener listener) {
        this.mListener = listener;
    }

    public interface OnProgressBarChangeListener {

        void onKeepTrackingTouch(PlayProgressBar progressBar);

        void onStopTrackingTouch(PlayProgressBar progressBar);

    }

    /**
     * The product is worked out in long. For a 400 px bar starting at 10 with mMax 200, position
     * 50 gives 400*50/200+10 = 110.
     */
    private long positionToPixel(long position) {
        return (mProgressWidth * position / mMax) +mBarStartX;
    }

    /**
     * Inverse of positionToPixel with integer division: x=110 gives (110-10)*200/400 = 50.
     */
    private long pixelToPosition(long x) {
        return ((x - mBarStartX) * mMax / mProgressWidth);
    }
    private void drawTap(Canvas canvas, int x) {
        // The circle is centred on the bar's vertical middle at the given x.
        canvas.drawCircle(x,
                (mStartY + (DEFAULT_BAR_HEIGHT /2)),
                PROGRESS_TAP_HEIGHT,
                mProgressPaint);
    }

    /**
     * Setting A also adds it as a pin, which selects it.
     */
    public void setA(int a) {
        mRepeatInfo.setStartPosition(a);
        addPin(a);
    }

    /**
     * Setting B also adds it as a pin, which selects it.
     */
    public void setB(int b) {
        mRepeatInfo.setEndPosition(b);
        addPin(b);
    }

    public Integer getA() {
        return mRepeatInfo.getStartPosition();
    }

    public Integer getB() {
        return mRepeatInfo.getEndPosition();
    }


}
