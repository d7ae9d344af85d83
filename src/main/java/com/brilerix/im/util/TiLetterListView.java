/*
 * Draws 27 equal rows and maps the finger's height on the view to one of them; _choose holds the
 * highlighted row from touch-down until release, and the listener is told only when the row
 * changes.
 */
package com.brilerix.im.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Index bar of the contact list: the letters A to Z and '#' (names that start with no letter),
 * top to bottom. Touching or sliding over it reports each letter the finger reaches.
 */
public class TiLetterListView extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(char letter);
    }

    private static final char[] LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".toCharArray();

    private OnTouchingLetterChangedListener _listener;
    /**
     * -1 means no finger is on the bar; any other value is an index into LETTERS.
     */
    private int _choose = -1;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TiLetterListView(Context context) {
        this(context, null);
    }

    public TiLetterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        _listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float rowHeight = (float) getHeight() / LETTERS.length;
        // A view 540 px high gives 20 px rows and a 16 px candidate size, which is then capped at
        // 12 scaled pixels.
        _paint.setTextSize(Math.min(rowHeight * 0.8f, 12 * getResources().getDisplayMetrics().scaledDensity));
        if (_choose >= 0) {
            canvas.drawColor(Color.argb(0x20, 0, 0, 0));
        }
        for (int i = 0; i < LETTERS.length; i++) {
            _paint.setColor(i == _choose ? Color.rgb(0x3C, 0x8C, 0xE7) : Color.rgb(0x66, 0x66, 0x66));
            _paint.setFakeBoldText(i == _choose);
            // Ascent is negative and descent positive, so subtracting half their sum centres the
            // glyph in its row.
            float baseline = rowHeight * i + rowHeight / 2 - (_paint.descent() + _paint.ascent()) / 2;
            canvas.drawText(String.valueOf(LETTERS[i]), getWidth() / 2f, baseline, _paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a height of 540 and y at 270, 270 / 540 * 27 = 13.5, truncated to 13, which is 'N';
        // a y past the bottom gives 27 or more.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Skips out-of-range rows and repeats of the current one, so the listener hears
                // each letter once per visit.
                if (index != _choose && index >= 0 && index < LETTERS.length) {
                    _choose = index;
                    if (_listener != null) {
                        _listener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clears the highlight and the background tint when the finger lifts or the
                // gesture is cancelled.
                _choose = -1;
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
