/*
 * Draws a two-state switch whose track colour and knob position both follow one progress value
 * from 0 to 1. setChecked sets that value at once when the state is unchanged, the view is
 * detached or it has no width yet. Otherwise it animates the value over 200 ms and redraws on each
 * frame. onDraw reads the value to blend the track colour and to place the knob, and onMeasure
 * asks for 51 x 31 dp plus padding.
 */
package com.brilerix.ui.controls;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch drawn as a rounded track with a round knob. A tap toggles it; the knob slides to
 * the new side and the track turns green when on.
 */
public class TiSwitchButton extends CompoundButton {

    private static final int ON_COLOR = Color.rgb(0x4C, 0xD9, 0x64);
    private static final int OFF_COLOR = Color.rgb(0xE5, 0xE5, 0xE5);

    // 0 = off, 1 = on; between while sliding. Not initialised here: CompoundButton's constructor
    // already calls setChecked.
    private float _progress;
    private ValueAnimator _animator;
    private Paint _paint;
    private RectF _rect;

    public TiSwitchButton(Context context) {
        this(context, null);
    }

    public TiSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _rect = new RectF();
        setClickable(true);
        setButtonDrawable(null);
        setBackground(null);
    }

    @Override
    public void setChecked(boolean checked) {
        // Must be read before super.setChecked, which updates isChecked().
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        float target = checked ? 1f : 0f;
        // Stops an earlier slide, so two animators never write _progress at once; the new one
        // starts from wherever that one stopped.
        if (_animator != null) {
            _animator.cancel();
        }
        // During construction, before layout or when the state is unchanged, the knob jumps
        // instead of sliding.
        if (!changed || !isAttachedToWindow() || getWidth() == 0) {
            _progress = target;
            invalidate();
            return;
        }
        _animator = ValueAnimator.ofFloat(_progress, target);
        _animator.setDuration(200);
        _animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                _progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        _animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (51 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) (31 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Capping the height at width / 1.6 keeps the track's proportion: at 51 x 31 dp, 51 / 1.6
        // = 31.875, so the full 31 dp height is used.
        float height = Math.min(getHeight() - getPaddingTop() - getPaddingBottom(), width / 1.6f);
        float left = getPaddingLeft();
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - height) / 2;
        float radius = height / 2;
        _rect.set(left, top, left + width, top + height);
        _paint.setStyle(Paint.Style.FILL);
        _paint.setColor(blend(OFF_COLOR, ON_COLOR, _progress));
        // Applied after setColor because setColor resets the alpha; the knob's own
        // setColor(Color.WHITE) draws it opaque again.
        if (!isEnabled()) {
            _paint.setAlpha(0x80);
        }
        canvas.drawRoundRect(_rect, radius, radius, _paint);

        float inset = height / 16;
        float knobRadius = radius - inset;
        // The knob centre moves from left + radius at 0 to left + width - radius at 1. For
        // example, width 102 and height 62 move it from left + 31 to left + 71.
        float cx = left + radius + (width - height) * _progress;
        _paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + radius, knobRadius, _paint);
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeWidth(inset / 2);
        _paint.setColor(Color.argb(0x30, 0, 0, 0));
        canvas.drawCircle(cx, top + radius, knobRadius, _paint);
    }

    private static int blend(int from, int to, float ratio) {
        // Interpolates each channel linearly: halfway between red 0xE5 (229) and 0x4C (76) gives
        // 229 - 76.5 = 152.5, truncated to 152.
        return Color.rgb((int) (Color.red(from) + (Color.red(to) - Color.red(from)) * ratio),
                (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * ratio),
                (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * ratio));
    }
}
