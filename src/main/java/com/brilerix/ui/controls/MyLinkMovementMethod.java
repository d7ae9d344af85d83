/*
 * A LinkMovementMethod variant that fires a ClickableSpan only on a tap, not at the end of a drag,
 * and leaves scrolling to Touch.
 */
package com.brilerix.ui.controls;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.brilerix.utils.Consts;

/**
 * methodnote 文本滑动解决
 */
public class MyLinkMovementMethod extends LinkMovementMethod{


	/**
	 * The finger-down position. Both fields are set together on ACTION_DOWN and cleared together
	 * once the finger moves past the threshold. Null means the gesture has become a drag.
	 */
	private Integer touch_x;
	private Integer touch_y;

	@Override
	public boolean onTouchEvent(TextView widget,
                                Spannable buffer, MotionEvent event) {

		int action = event.getAction();

		if (action == MotionEvent.ACTION_UP) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Converts the touch point from view coordinates to layout coordinates by removing
			// padding and adding scroll. This makes the character offset found below match the
			// text drawn under the finger.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			ClickableSpan[] link = buffer.getSpans(off, off,
					ClickableSpan.class);

			if (link.length != 0 && touch_x != null && touch_y != null) {// 移动过位置时该值已被删除
				link[0].onClick(widget);
			}
		} else if (action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			touch_x = x;
			touch_y = y;
		} else if (action == MotionEvent.ACTION_MOVE) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			if (touch_x != null || touch_y != null) {
				// The threshold is the value Consts.getDensity returns for 10, and each axis is
				// checked on its own.
				if ((Math.abs(touch_x - x) > Consts.getDensity(widget.getContext(), 10))
						|| (Math.abs(touch_y - y) > Consts.getDensity(widget.getContext(), 10))) {// 移动距离大于10就认为是移动
					touch_x = null;
					touch_y = null;
				}
			}
		}
		// Every event, including a tap on a link, is also passed to Touch.onTouchEvent, which does
		// the scrolling. The base LinkMovementMethod handling is never called.
		return Touch.onTouchEvent(widget, buffer, event);
	}
}
