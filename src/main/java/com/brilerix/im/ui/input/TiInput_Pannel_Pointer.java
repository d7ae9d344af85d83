/*
 * A page indicator that draws a row of _size dots near the bottom edge, centred horizontally, with
 * the dot at index _selected drawn darker. setSelected triggers a redraw, while setSize only
 * stores the count for the next draw. An index outside 0.._size-1 highlights no dot.
 */
package com.brilerix.im.ui.input;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TiInput_Pannel_Pointer extends LinearLayout
{
	private int _size;
	private int _selected;
	private Paint _paint;

	public TiInput_Pannel_Pointer(Context context)
	{
		this(context, null);
	}

	public TiInput_Pannel_Pointer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_paint = new Paint();
	}

	public void setSize(int size)
	{
		_size = size;
	}

	public void setSelected(int index)
	{
		_selected = index;

		invalidate();
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);

		drawCycle(canvas);
	}

	private void drawCycle(Canvas canvas)
	{
		canvas.save();
		// Translating by the scroll offset keeps the dots fixed in the view when its content
		// scrolls.
		canvas.translate(getScrollX(), getScrollY());

		int size = _size;
		int selected = _selected;
		float density = getContext().getResources().getDisplayMetrics().density;
		// With density 2, gap is 20, sizeWidth is 10 and radius is 5, and dot centres are gap*3/2
		// = 30 px apart. For 4 dots on a width of 400, left = (400 - 120) / 2 = 140, so the
		// centres fall at 150, 180, 210 and 240.
		int gap = (int) (density * 10);
		int sizeWidth = gap/ 2;

		int left = (getWidth() - size * gap * 3 / 2) / 2;
		// The dot centres sit one gap above the bottom edge.
		int top = getHeight() - gap;
		int radius = (int) (sizeWidth * 0.5f);
		_paint.setAntiAlias(true);
		_paint.setStyle(Paint.Style.FILL);

		for (int i = 0; i < size; i++)
		{
			if (selected == i)
			{
				_paint.setColor(0xffA0A0A0);
				canvas.drawCircle(left + sizeWidth + gap * i * 3 / 2, top, radius, _paint);
			}
			else
			{
				_paint.setColor(0xffDDDDDD);
				canvas.drawCircle(left + sizeWidth + gap * i * 3 / 2, top, radius, _paint);
			}
		}
		canvas.restore();
	}
}
