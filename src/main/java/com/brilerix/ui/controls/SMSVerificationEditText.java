/*
 * Takes digits only and draws its own boxes instead of the normal text. onDraw splits the content
 * width into _maxLength equal slots, drawing a square outline in each and centring the typed digit
 * in it. setMaxLength keeps the LengthFilter and the drawing in step with the digit count.
 * onSelectionChanged pins the selection to the end, so digits can only be added or removed at the
 * end.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * Digit-only input for an SMS code, drawn as one box per digit. It takes at most getMaxLength()
 * digits, and the caret always stays after the last one.
 */
public class SMSVerificationEditText extends AppCompatEditText {

    private static final int DEFAULT_LENGTH = 6;

    private int _maxLength;
    private final Paint _boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _box = new RectF();

    public SMSVerificationEditText(Context context) {
        this(context, null);
    }

    public SMSVerificationEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setCursorVisible(false);
        setLongClickable(false);
        // With no background, only the boxes drawn in onDraw frame the digits.
        setBackground(null);
        _boxPaint.setStyle(Paint.Style.STROKE);
        // A stroke of density pixels is one dp wide.
        _boxPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        setMaxLength(DEFAULT_LENGTH);
    }

    public int getMaxLength() {
        return _maxLength;
    }

    /**
     * Sets how many digits the code has; digits already typed beyond it are dropped.
     */
    public void setMaxLength(int maxLength) {
        // At least one box, which also keeps the divisions in onDraw away from zero.
        _maxLength = Math.max(1, maxLength);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(_maxLength)});
        if (getText() != null && getText().length() > _maxLength) {
            // A LengthFilter only limits new input, so text already longer than the new limit is
            // cut here.
            setText(getText().subSequence(0, _maxLength));
        }
        invalidate();
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        int length = getText() == null ? 0 : getText().length();
        // The selection is reset only when it is elsewhere, because setSelection calls back into
        // this method and would otherwise recurse without end.
        if (selStart != length || selEnd != length) {
            setSelection(length);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The gap is a fifth of a slot. With 300 px of width and 6 boxes, the gap is 10 px and
        // each box is (300 - 50) / 6, about 41.7 px wide.
        float gap = width / (float) _maxLength / 5;
        float boxWidth = (width - gap * (_maxLength - 1)) / _maxLength;
        // Boxes are square, sized by whichever is smaller: the slot width or the content height.
        float boxSize = Math.min(boxWidth, height);
        float top = getPaddingTop() + (height - boxSize) / 2;
        CharSequence text = getText() == null ? "" : getText();
        Paint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Centres glyphs vertically: ascent is negative, so subtracting half of descent plus
        // ascent moves the baseline down from the box centre.
        float baseline = top + boxSize / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
        // Insetting by half the stroke keeps the whole outline inside boxSize.
        float inset = _boxPaint.getStrokeWidth() / 2;
        for (int i = 0; i < _maxLength; i++) {
            float left = getPaddingLeft() + i * (boxWidth + gap) + (boxWidth - boxSize) / 2;
            _box.set(left + inset, top + inset, left + boxSize - inset, top + boxSize - inset);
            // The box waiting for the next digit is drawn in the text colour, the others in the hint colour.
            _boxPaint.setColor(i == text.length() && isFocused() ? getCurrentTextColor() : getCurrentHintTextColor());
            canvas.drawRoundRect(_box, boxSize / 8, boxSize / 8, _boxPaint);
            if (i < text.length()) {
                canvas.drawText(text, i, i + 1, _box.centerX(), baseline, textPaint);
            }
        }
    }
}
