package me.openlight.shhy.ui.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import me.openlight.shhy.common.util.LogUtil;

public class WaveView extends SurfaceView {
	
	private static final int MARGIN = 2;
	
	private float[] mValues;

	private final Paint waveBaseLine = new Paint();

	private final Paint fftDataLine = new Paint();
	
	private boolean initialized;

	private List<Float> mDrawnValues = new ArrayList<Float>();

	/**
	 * Bound to the looper of the thread that creates the view. addValues posts its redraw through it,
	 * so invalidate runs on that thread.
	 */
	Handler handler = new Handler();
	
	int count = 0;
	
	public WaveView(Context context) {
		super(context);
		init();
	}

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public WaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// A SurfaceView skips onDraw unless told otherwise.
		setWillNotDraw(false);
		waveBaseLine.setARGB(255, 128, 255, 128);
		waveBaseLine.setStyle(Style.STROKE);
		waveBaseLine.setStrokeWidth(1);
		waveBaseLine.setStrokeCap(Paint.Cap.ROUND);
		waveBaseLine.setColor(Color.GREEN);

		fftDataLine.setARGB(128, 128, 128, 255);
		fftDataLine.setStyle(Style.STROKE);
		fftDataLine.setStrokeWidth(1);
		fftDataLine.setStrokeCap(Paint.Cap.ROUND);
	}
	
	public void addValues(float[] values) {
		// Each value is inserted at index 0, so the newest comes first and is drawn at the right
		// edge. Values past the left edge, 2 px apiece, are dropped once the view has a width.
		mValues = values;
		for (int i = 0; i < mValues.length; i++) {
			LogUtil.e("XXX","=====> "+mValues[i]);
			mDrawnValues.add(0,mValues[i]);
		}
		while (getWidth() > 0 && mDrawnValues.size() > getWidth() / 2 + 1) {
			mDrawnValues.remove(mDrawnValues.size() - 1);
		}
		count++;
			handler.post(new Runnable() {
				@Override
				public void run() {
					invalidate();
				}
			});
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		final int canvasWidth = getWidth();
		final int canvasHeight = getHeight();
		
		final int upperHalf = canvasHeight / 2;
		
		if( !initialized ) {
		}
		final float y = canvasHeight / 2f;

		// Draw base line
		canvas.drawLine(0, upperHalf, canvasWidth, upperHalf, waveBaseLine);
		
		for (int i = 0; i < mDrawnValues.size(); i++) {
			// Sample i sits 2 px left of sample i-1, so older samples shift left and those past
			// the left edge fall outside the canvas. Dividing by 100 turns a value into a line
			// length in pixels.
			drawCenteredWaveLine(canvas, mDrawnValues.get(i) / 100, canvasWidth - (i * 2), 0, canvasHeight, upperHalf);
		}
	}
	
	private void drawCenteredWaveLine(Canvas canvas, float value, float x, 
			int y, int canvasHeight, int baseLineY) {
		// The line is centred on the baseline: 30 (3000 before scaling) spans 15 px above and 15
		// px below.
		float sy = baseLineY - ((value / 2f));
		float ey = baseLineY + ((value / 2f));
		canvas.drawLine(x, sy, x, ey, waveBaseLine);
	}

	private float drawWaveLine(
			Canvas canvas, double value, float x, float y, int canvasHeight, int margin){
		float radio = (float) (value - 1);
		float prevY = (float)(canvasHeight * -1) * radio / 2f;

		canvas.drawLine(x + margin,y + margin,margin + (1 + x),prevY + margin, waveBaseLine);
		return prevY;
	}

}
