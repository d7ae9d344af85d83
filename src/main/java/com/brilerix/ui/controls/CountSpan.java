/*
 * A ViewSpan built on a new TextView that shows a count as "+N", e.g. 3 gives "+3". The text size
 * is set in pixels, and setCount updates both the public text field and the view.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 显示数量的 Span
 */
public class CountSpan extends ViewSpan {

    // - Global variables
    // --------------------------------------------------------------------------
    public String text = "";

    // - Constructors
    // --------------------------------------------------------------------------
    public CountSpan(int count, Context context, int color, int textSize, int maxWidth) {
        super(new TextView(context), maxWidth);
        // 获取到View
        TextView textView = (TextView) this.view;
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        setCount(count);
    }

    // - Public methods
    // --------------------------------------------------------------------------
    public void setCount(int count) {
        // text is kept in step with the view's label so callers can read it.
        this.text = "+" + count;
        ((TextView) this.view).setText(this.text);
    }
}
