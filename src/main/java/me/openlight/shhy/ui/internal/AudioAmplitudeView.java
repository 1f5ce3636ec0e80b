/*
 * Draws a horizontal level meter for an audio amplitude and, in silent mode, a draggable marker
 * above it that sets a threshold. setValue scales the amplitude against mMax to a 0 to 100
 * percentage that fills the bar in up to four color bands, with gaps in the background color
 * cutting it into blocks. The marker bitmap's width insets the bar by half on each side so the
 * marker can center on either end. Touch drags the marker and on release reports its position as
 * an amplitude; setSilentValue does the reverse, and before the first measure it keeps the value
 * until onMeasure knows the bar width.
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

import me.openlight.shhy.R;

public class AudioAmplitudeView extends View {
    private static final String TAG = AudioAmplitudeView.class.getSimpleName();

    /**
     * Fallback in pixels when the barHeight attribute is not set.
     */
    private static final int DEFAULT_BAR_HEIGHT = 30;
    private static final int DEFAULT_BLOCK_WIDTH = 10;
    /**
     * Number of blocks the bar is split into; onDraw uses 100 / mBlockCount as the percent per
     * block, so 10 gives 10 percent each.
     */
    private static final int DEFAULT_BLOCK_COUNT = 10;
    /**
     * Amplitude that fills the whole bar when the max attribute is absent; both onDraw and the
     * silent value conversions divide by mMax.
     */
    private static final int DEFAULT_MAX_AMPLITUDE = 15000;

    /**
     * Background color, used both for the empty bar and for the gaps cut between blocks.
     */
    private Paint mPaint0;
    private Paint mPaint1;
    private Paint mPaint2;
    private Paint mPaint3;
    private Paint mPaint4;
    private Paint mSilentPaint;
    /**
     * Marker image; its width sets the bar's inset and its height sets the bar's top y in onDraw.
     */
    private Bitmap mSilentBitmap;

    private int mValue;//current amplitude
    private int mMax;

    private boolean mIsSilentMode;

    /**
     * Set in onMeasure: the bar runs from half the marker width to that plus mBarWidth, so the
     * marker can center on either end without leaving the view.
     */
    private int mBarWidth;
    private int mBarHeight;
    private int mBarStartX;
    private int mBarEndX;

    private int mSilentWidth;
    private int mSilentValue;
    private OnSilentPositionChangeListener mListener;
    private float mPreviousX, mCurrentX;
    private int mBlockCount;

    /**
     * Marker center x, assigned only through setTouchX, which clamps it to the range from
     * mBarStartX to mBarEndX; its start value of 0 is clamped by the call in onMeasure.
     */
    private float mTouchX;


    /**
     * Set only from outside through setSilent; when true while silent mode is on, onDraw paints
     * every band in the silent color.
     */
    private boolean mSilent;

    /**
     * Hold a setSilentValue call made before the first measure, while the bar width is still 0;
     * onMeasure replays it once the width is known.
     */
    private short mSilentValuePending;
    private boolean mIsSilentPending, mIsSilentModePending;

    public AudioAmplitudeView(Context context) {
        super(context);
        init(null, 0);
    }

    public AudioAmplitudeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public AudioAmplitudeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {

        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AudioAmplitudeView, defStyle, 0);

        //Silent Bitmap
        BitmapDrawable silentBitmapDrawable = (BitmapDrawable) a.getDrawable(R.styleable.AudioAmplitudeView_silentDrawable);
        // The silentDrawable attribute must be set and must resolve to a BitmapDrawable, since its
        // bitmap's width and height drive the bar layout.
        mSilentBitmap = silentBitmapDrawable.getBitmap();
        mSilentWidth = mSilentBitmap.getWidth();

        //Level 1
        mPaint1 = new Paint();
        mPaint1.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint1.setStyle(Paint.Style.FILL);
        mPaint1.setColor(a.getColor(R.styleable.AudioAmplitudeView_audioSignalPaint1Color, Color.WHITE));
        //Level 2
        mPaint2 = new Paint();
        mPaint2.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint2.setStyle(Paint.Style.FILL);
        mPaint2.setColor(a.getColor(R.styleable.AudioAmplitudeView_audioSignalPaint2Color, Color.WHITE));
        //Level 3
        mPaint3 = new Paint();
        mPaint3.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint3.setStyle(Paint.Style.FILL);
        mPaint3.setColor(a.getColor(R.styleable.AudioAmplitudeView_audioSignalPaint3Color, Color.WHITE));
        //Level 4
        mPaint4 = new Paint();
        mPaint4.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint4.setStyle(Paint.Style.FILL);
        mPaint4.setColor(a.getColor(R.styleable.AudioAmplitudeView_audioSignalPaint4Color, Color.WHITE));
        //Silent
        mSilentPaint = new Paint();
        mSilentPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mSilentPaint.setStyle(Paint.Style.FILL);
        mSilentPaint.setColor(a.getColor(R.styleable.AudioAmplitudeView_audioSignalPaintSilentMarkColor, Color.WHITE));
        //Background
        mPaint0 = new Paint();
        mPaint0.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint0.setStyle(Paint.Style.FILL);
        mPaint0.setColor(a.getColor(R.styleable.AudioAmplitudeView_audioSignalPaint0Color, Color.WHITE));

        // An mMax of 0 or less makes onDraw draw nothing at all.
        mMax = a.getInteger(R.styleable.AudioAmplitudeView_max, DEFAULT_MAX_AMPLITUDE);
        mBlockCount = DEFAULT_BLOCK_COUNT;

        mBarHeight = a.getDimensionPixelSize(R.styleable.AudioAmplitudeView_barHeight, DEFAULT_BAR_HEIGHT);
        a.recycle();
    }

    //-----------------------------------------------------------------------------------
    public void setValue(int value) {
        // An amplitude above mMax is drawn as a full bar, because onDraw caps the percentage at
        // 100.
        mValue = value;
        invalidate();
    }

    public void setEnabledSilent(boolean isEnabled) {
        mIsSilentMode = isEnabled;
        invalidate();
    }

    public boolean isEnabledSilent() {
        return mIsSilentMode;
    }

    public void setOnSilentPositionChangeListener(OnSilentPositionChangeListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = true;
        // Outside silent mode touches get the default View handling; in silent mode down, move and
        // up are all consumed to drag the marker.
        if (!mIsSilentMode) {
            consumed = super.onTouchEvent(event);
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setTouchX(event.getX());
                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                setTouchX(event.getX());
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mCurrentX = event.getX();
                setTouchX(mCurrentX);

                if (mListener != null) {
                    // Converts the marker position back to an amplitude. Example: mBarStartX 20,
                    // mBarWidth 400, mMax 15000 and a release at 220 give 50 percent, reported as
                    // 7500; the short cast keeps results in range only while mMax is at most
                    // 32767.
                    double percentage = (mTouchX - mBarStartX) * 100.0 / mBarWidth;
                    mListener.onSilentPositionChange((short) ((mMax * percentage) / 100.0));
                }
            } else {
                consumed = super.onTouchEvent(event);
            }
        }
        return consumed;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example: a measured width of 500 with a 40-pixel marker gives mBarStartX 20, mBarWidth
        // 460 and mBarEndX 480.
        mBarWidth = getMeasuredWidth() - mSilentWidth;
        mBarStartX = mSilentWidth / 2;
        mBarEndX = mBarStartX + mBarWidth;

        // Clamps the marker again after the bounds change, so a position from an earlier size
        // stays on the bar.
        setTouchX(mTouchX);

        // A silent value set before the first measure is applied here once the bar width is
        // positive.
        if (mIsSilentPending && isUiDrew()) {
            setSilentValue(mSilentValuePending, mIsSilentModePending);
            mIsSilentPending = false;
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mMax > 0) {
            if (mIsSilentMode) {
                // The marker is centered on mTouchX at the top; the bar starts below it, at the
                // bitmap's height.
                canvas.drawBitmap(mSilentBitmap, mTouchX - mSilentWidth / 2, 0, null);
            }

            int y = mSilentBitmap.getHeight();
            // Integer percentage of mMax, capped at 100. Example: mValue 6000 with mMax 15000
            // gives 40.
            int value = Math.min(mValue * 100 / mMax, 100);

            // Band boundaries at 40, 70 and 90 percent of the bar width; realAmplitude is the
            // length that is filled.
            int amplitude1 = (mBarWidth * 40) / 100;
            int amplitude2 = (mBarWidth * 70) / 100;
            int amplitude3 = (mBarWidth * 90) / 100;
            int amplitude0 = (mBarWidth * 10) / 100;
            int realAmplitude = (mBarWidth * value) / 100;

            canvas.drawRect(mBarStartX, y, mBarEndX, mBarHeight + y, mPaint0);

            Paint p1, p2, p3, p4;
            if (mIsSilentMode && mSilent) {
                p1 = mSilentPaint;
                p2 = mSilentPaint;
                p3 = mSilentPaint;
                p4 = mSilentPaint;
            } else {
                p1 = mPaint1;
                p2 = mPaint2;
                p3 = mPaint3;
                p4 = mPaint4;
            }

            // Each band below the value is filled up to its boundary and the last one only up to
            // realAmplitude. Example: value 75 paints p1 up to 40 percent, p2 up to 70 and p3 from
            // 70 to 75.
            if (value < 40) {
                canvas.drawRect(mBarStartX, y, mBarStartX + realAmplitude, mBarHeight + y, p1);
            } else if (value < 70) {
                canvas.drawRect(mBarStartX, y, mBarStartX + amplitude1, mBarHeight + y, p1);
                canvas.drawRect(mBarStartX + amplitude1, y, mBarStartX + realAmplitude, mBarHeight + y, p2);
            } else if (value < 90) {
                canvas.drawRect(mBarStartX, y, mBarStartX + amplitude1, mBarHeight + y, p1);
                canvas.drawRect(mBarStartX + amplitude1, y, mBarStartX + amplitude2, mBarHeight + y, p2);
                canvas.drawRect(mBarStartX + amplitude2, y, mBarStartX + realAmplitude, mBarHeight + y, p3);
            } else {
                canvas.drawRect(mBarStartX, y, mBarStartX + amplitude1, mBarHeight + y, p1);
                canvas.drawRect(mBarStartX + amplitude1, y, mBarStartX + amplitude2, mBarHeight + y, p2);
                canvas.drawRect(mBarStartX + amplitude2, y, mBarStartX + amplitude3, mBarHeight + y, p3);
                canvas.drawRect(mBarStartX + amplitude3, y, mBarStartX + realAmplitude, mBarHeight + y, p4);
            }

            // Number of block gaps cut into the filled part. Example: with 10 blocks and value 75,
            // qty is 7 and gaps are drawn at 10 through 70 percent; the break at i == mBlockCount
            // keeps a gap off the bar's right end at 100.
            final int qty = value / (100 / mBlockCount);
            for (int i = 1; i <= qty; ++i) {
                if (i == mBlockCount)
                    break;
                int paddingLeft = (mBarWidth * i * (100 / mBlockCount)) / 100;
                // Each gap is 10 pixels wide, centered on a block boundary and painted in the
                // background color.
                canvas.drawRect(mBarStartX + paddingLeft - 5, y, mBarStartX + paddingLeft + 5, mBarHeight + y, mPaint0);
            }
        }
    }

    //--------------------------------------------------------------------------------
    private void setTouchX(float x) {
        // Before the first measure both bounds are 0, so any x becomes 0.
        if (x < mBarStartX) {
            x = mBarStartX;
        } else if (x > mBarEndX) {
            x = mBarEndX;
        }
        mTouchX = x;
        invalidate();
    }

    //--------------------------------------------------------------------------------
    public void setSilentValue(short value, boolean silent) {
        // isUiDrew is true only after onMeasure has set a positive mBarWidth.
        if (!isUiDrew()) {
            mIsSilentPending = true;
            mSilentValuePending = value;
            mIsSilentModePending = silent;
        } else {
            float percentage = silentAmplitudeToPercentage(value);
            // Example: value 7500 with mMax 15000 is 50 percent, so with mBarStartX 20 and
            // mBarWidth 460 the marker goes to 250.
            float x = mBarStartX + ((mBarWidth * percentage) / 100);
            mIsSilentMode = silent;

            setTouchX(x);
        }
    }

    private float silentAmplitudeToPercentage(short value) {
        // Float division, so an mMax of 0 does not throw here.
        return (value * 100f) / mMax;
    }

    /**
     * Receives the marker's position as an amplitude on the 0 to mMax scale, once per touch
     * release.
     */
    public static interface OnSilentPositionChangeListener {
        void onSilentPositionChange(short value);
    }

    private boolean isUiDrew() {
        return mBarWidth > 0;
    }

    /**
     * Does not invalidate; the new color appears on the next redraw, such as the one setValue
     * triggers.
     */
    public void setSilent(boolean silent) {
        mSilent = silent;
    }
}
