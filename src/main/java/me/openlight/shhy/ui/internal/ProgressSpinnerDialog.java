/*
 * Shows a modal spinner with optional text, in a window with no title bar and a transparent
 * background over a dimmed screen. It cannot be cancelled by back or an outside tap, so callers
 * must dismiss it. The spinner and text sit in a LinearLayout whose orientation decides which side
 * of the text gets the padding. Whether the text shows is decided each time show is called.
 */
package me.openlight.shhy.ui.internal;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.openlight.shhy.common.util.LogUtil;

public class ProgressSpinnerDialog extends Dialog {
	
	/**
	 * Values are theme attribute ids passed as the ProgressBar's default style attribute, not
	 * style resources.
	 */
	public static class Style {
		public static final int NORMAL = android.R.attr.progressBarStyle;
		public static final int SMALL = android.R.attr.progressBarStyleSmall;
		public static final int LARGE = android.R.attr.progressBarStyleLarge;
		public static final int INVERSE = android.R.attr.progressBarStyleInverse;
		public static final int SMALL_INVERSE = android.R.attr.progressBarStyleSmallInverse;
		public static final int LARGE_INVERSE = android.R.attr.progressBarStyleLargeInverse;
	}
	
	private final String TAG = ProgressSpinnerDialog.class.getSimpleName();
	
	/**
	 * Gap in pixels between the spinner and the text.
	 */
	private final int DEFAULT_PADDING = 10;

	private ProgressBar mProgress;
	private TextView mTextView;
	private LinearLayout mLayout;
	private Context mContext;
	
	public ProgressSpinnerDialog(Context context) {
		// default normal style
		this(context, Style.NORMAL);
	}
	
	public ProgressSpinnerDialog(Context context, int style) {
		super(context);
		this.mContext = context;

		initialize(style);
	}
	
	private void initialize(int style) {
		
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		
		// Window features must be requested before any content is added, hence this runs before
		// addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setDimBehind(true);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT);
		
		mProgress = new ProgressBar(mContext, null, style);
		mProgress.setLayoutParams(params);
		
		mTextView = new TextView(mContext);
		// Hidden until show finds non-empty text.
		mTextView.setVisibility(View.GONE);
		mTextView.setLayoutParams(params);
		mTextView.setTextColor(Color.WHITE);
		mTextView.setPadding(0, DEFAULT_PADDING, 0, 0);
		
		mLayout = new LinearLayout(mContext);
		mLayout.setGravity(Gravity.CENTER);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.addView(mProgress);
		mLayout.addView(mTextView);
		
		addContentView(mLayout, params);
	}
	
	public void setDimBehind(boolean isDimBehind) {
		if(isDimBehind) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
	}
	
	public void setOrientation(int orientation) {
		// The padding follows the orientation so the gap stays on the side facing the spinner; any
		// value other than HORIZONTAL is treated as vertical.
		if(orientation == LinearLayout.HORIZONTAL) {
			mTextView.setPadding(DEFAULT_PADDING, 0, 0, 0);
		} else {
			mTextView.setPadding(0, DEFAULT_PADDING, 0, 0);
		}
		
		mLayout.setOrientation(orientation);
	}
	
	/**
	 * The text view's visibility is set only here, so text set after show stays hidden until the
	 * next show; any exception from Dialog.show is logged rather than thrown.
	 */
	@Override
	public void show() {
		// If text is empty then hide TextView.
		if(!TextUtils.isEmpty(mTextView.getText()))	mTextView.setVisibility(View.VISIBLE);
		else mTextView.setVisibility(View.GONE);
		
		try {
			
			super.show();
			
		} catch(Exception e) {
			LogUtil.e(TAG, e);
		}
	}

	public void setText(int resid) {
		mTextView.setText(resid);
	}

	public void setText(String text) {
		mTextView.setText(text);
	}
	
	public void setTextColor(int color) {
		mTextView.setTextColor(color);
	}
	
	public void setTextColor(ColorStateList colors) {
		mTextView.setTextColor(colors);
	}
	
	public void setTextSize(float size) {
		mTextView.setTextSize(size);
	}
	
	public void setTextSize(int unit, float size) {
		mTextView.setTextSize(unit, size);
	}
	
	public void setProgressDrawable(Drawable d) {
		mProgress.setProgressDrawable(d);
	}
	
	public void setProgressDrawable(int resId) {
		mProgress.setProgressDrawable(mContext.getResources().getDrawable(resId));
	}
}
