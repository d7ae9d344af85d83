/*
 * Draws a ring arc that starts at the top and fills clockwise as progress goes from 0 to 100. It
 * uses one stroked, anti-aliased paint whose width and color callers may change. setProgress
 * stores the value and requests a redraw, and onDraw rebuilds the arc bounds from the current view
 * size on each draw.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.brilerix.R;

public class TiProgressCircle extends View {

    private int strokeWidth = 5;
    private int progress = 0;
    /**
     * Built before the view has a size, so it starts empty; onDraw replaces it on every draw.
     */
    private RectF rectF = new RectF(0, 0, this.getWidth(), this.getHeight());
    private Paint paint = new Paint();
    public TiProgressCircle(Context context) {
        super(context);
        paint.setColor(ContextCompat.getColor(context, R.color.tabbar_text_press));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
    }
    public TiProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.tabbar_text_press));
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
    }
    public void setProgress(int value){
        // Values above 100 are clamped to 100, but values below 0 are stored as given.
        if(value >=100){
            progress = 100;
        } else {
            progress = value;
        }
        this.postInvalidate();
    }
    public void setStrokeWidth(int width){
        this.strokeWidth = width;
        // No redraw is requested here, so the new width appears on the next draw.
        this.paint.setStrokeWidth(strokeWidth);
    }
    public void setStrokeColor(int color){
        this.paint.setColor(color);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by half the stroke so the line is not clipped at the view edges; with integer
        // division, a width of 5 insets by 2.
        rectF = new RectF(strokeWidth/2,strokeWidth/2,this.getWidth() - strokeWidth/2,this.getHeight() - strokeWidth/2);
        // The start angle of -90 degrees is the top. The sweep uses integer math, so progress 25
        // gives 25*360/100 = 90 degrees.
        canvas.drawArc(rectF,-90, progress *360 /100,false,paint);
    }
}
