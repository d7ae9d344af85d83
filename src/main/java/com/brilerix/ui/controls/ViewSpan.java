/*
 * A text span that measures a View, reserves its width within a line, and draws it in place of the
 * spanned characters. It grows the line's font metrics when the view is taller than the text.
 */
package com.brilerix.ui.controls;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.view.ViewGroup;

/***
 * 布局添加
 */
public class ViewSpan extends ReplacementSpan {

    protected View view;
    private int maxWidth;

    public ViewSpan(View view, int maxWidth) {
        this.maxWidth = maxWidth;
        this.view = view;
        this.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The view is measured with at most maxWidth horizontally and no height limit, then laid out
     * at the origin, so its getRight and getBottom equal its measured width and height.
     */
    private void prepView() {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        view.layout(0, 0, this.view.getMeasuredWidth(), this.view.getMeasuredHeight());
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        prepView();
        canvas.save();
        // This centres the view vertically in the line. For example, with top 0, bottom 60 and a
        // view 40 tall, transY is 10 and the translation is 60 - 40 - 10 = 10, so the view spans
        // 10 to 50.
        int transY = (bottom - top - view.getBottom()) / 2;

        canvas.translate(x, bottom - view.getBottom() - transY);
        view.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        prepView();
        if (fm != null) {
            int viewHeight = view.getMeasuredHeight();
            int fontMetricsHeight = fm.descent - fm.ascent;
            // Any extra height is split between ascent and descent, with the odd pixel going
            // below. For example, a 50-pixel view with ascent -24 and descent 6 has an extra of
            // 20, giving ascent -34 and descent 16. An extra of 21 would add 10 above and 11
            // below.
            int extraHeight = viewHeight - fontMetricsHeight;
            if (extraHeight > 0) {
                int halfExtra = extraHeight / 2;
                fm.descent = fm.descent + (extraHeight - halfExtra);
                fm.ascent = fm.ascent - halfExtra;
                fm.bottom = fm.bottom + (extraHeight - halfExtra);
                fm.top = fm.top - halfExtra;
            }
        }
        // The view was laid out at x = 0, so its right edge equals its measured width.
        return view.getRight();
    }
}
