/*
 * An ImageView that is always square, with its height set to its measured width, and that crops
 * images to fill it.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class MyImageView extends ImageView {
	private int childWidthSize;

	/**
	 * This constructor keeps the default scale type, unlike the other two, which set CENTER_CROP.
	 */
	public MyImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}

	public MyImageView(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 设置图片高度等于宽度
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
		// The measured width becomes an EXACTLY spec for both axes. A 300 px wide slot therefore
		// gives a 300 by 300 view, whatever height the parent offered.
		childWidthSize = getMeasuredWidth();
		widthMeasureSpec = View.MeasureSpec
				.makeMeasureSpec(childWidthSize,
						View.MeasureSpec.EXACTLY);
		heightMeasureSpec = View.MeasureSpec
				.makeMeasureSpec(childWidthSize, View.MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
