/*
 * A GridView that, when its height is wrap_content, measures itself tall enough for all rows
 * instead of scrolling. It also reports taps that land on empty space, off every item, to an
 * optional listener.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class MyGridView extends GridView {
	private OnTouchInvalidPositionListener mTouchBlankPosListener;

	public void setOnTouchInvalidPositionListener(
			OnTouchInvalidPositionListener listener) {
		mTouchBlankPosListener = listener;
	}

	public MyGridView(Context context) {
		super(context);
	}

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGridView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int expandSpec;
		// Integer.MAX_VALUE >> 2 is 536870911, which fits in the 30 size bits a MeasureSpec leaves
		// beside its two mode bits. AT_MOST with that size lets GridView add up the height of
		// every row.
		if (this.getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
			expandSpec = View.MeasureSpec.makeMeasureSpec(
					Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		} else {
			expandSpec = heightMeasureSpec;
		}
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mTouchBlankPosListener != null) {
			if (!isEnabled()) {
				// A disabled view that is clickable still consumes the touch
				// events, it just doesn't respond to them.
				return isClickable() || isLongClickable();
			}
			// Only the finger-up position is checked, so a press that starts on an item and ends
			// on blank space counts as a blank tap. Returning the listener's result skips the
			// GridView's own handling.
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {

				if (pointToPosition((int) event.getX(), (int) event.getY()) == INVALID_POSITION) {
					return mTouchBlankPosListener.onTouchInvalidPosition();
				}
			}
		}
		return super.onTouchEvent(event);
	}

	public static interface OnTouchInvalidPositionListener {
		/**
		 *
		 * @return Return true if the listener want to consume the touch event.
		 */
		boolean onTouchInvalidPosition();
	}
}
