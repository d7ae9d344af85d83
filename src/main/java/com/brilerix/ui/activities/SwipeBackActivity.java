/*
 * Wraps each screen's window content in a frame so that a drag from the left edge slides the
 * content right and closes the screen once the content leaves it. After onCreate, onPostCreate
 * moves the decor view's first child into SwipeBackLayout. ViewDragHelper then gets that layout's
 * touch events, captures the content only through an edge drag, and reports each new position to
 * its callback. The shared _left offset drives the dim strip in drawChild and is applied again in
 * onLayout. The settle animation advances one frame at a time in computeScroll until the content
 * rests at 0 or at the full width, where finish is called.
 */
package com.brilerix.ui.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Base of the app's screens: dragging from the left edge slides the screen to the right, and
 * letting go past a third of the width (or with a fling) closes it.
 */
public class SwipeBackActivity extends AppCompatActivity {

    // The window content is moved into the swipe layout once onCreate has built it.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        View content = decor.getChildAt(0);
        // A null child leaves nothing to wrap, and an existing SwipeBackLayout means the content
        // was already moved, so a repeated onPostCreate does not nest a second layout.
        if (content == null || content instanceof SwipeBackLayout) {
            return;
        }
        // The content must leave the decor first, because a view can have only one parent when
        // SwipeBackLayout adds it.
        decor.removeView(content);
        decor.addView(new SwipeBackLayout(this, content));
    }

    private class SwipeBackLayout extends FrameLayout {
        private final View _content;
        private final ViewDragHelper _dragHelper;
        private int _left;

        SwipeBackLayout(Context context, View content) {
            super(context);
            _content = content;
            addView(content);
            _dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
                @Override
                public boolean tryCaptureView(View child, int pointerId) {
                    // Touches on the content never start a drag by themselves; only
                    // onEdgeDragStarted captures it, so every drag begins at the left edge.
                    return false;
                }

                @Override
                public void onEdgeDragStarted(int edgeFlags, int pointerId) {
                    _dragHelper.captureChildView(_content, pointerId);
                }

                @Override
                public int getViewHorizontalDragRange(View child) {
                    return getWidth();
                }

                @Override
                public int clampViewPositionHorizontal(View child, int left, int dx) {
                    // Keeps the content between 0 and the width: in a 1080 px layout, a drag to
                    // -40 stays at 0 and a drag to 1200 stops at 1080.
                    return Math.max(0, Math.min(left, getWidth()));
                }

                @Override
                public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                    _left = left;
                    invalidate();
                    // Reaching the full width means the content is entirely off screen.
                    // isFinishing stops repeated finish calls while more position callbacks
                    // arrive, and the zero transitions skip a second slide animation.
                    if (left >= getWidth() && !isFinishing()) {
                        finish();
                        overridePendingTransition(0, 0);
                    }
                }

                @Override
                public void onViewReleased(View releasedChild, float xvel, float yvel) {
                    // For a width of 1080 the threshold is 360. Released at 400 px, the content
                    // settles closed; released at 300 px, it returns to 0 unless its rightward
                    // speed beats the helper's minimum.
                    boolean close = xvel > _dragHelper.getMinVelocity() || _left > getWidth() / 3;
                    _dragHelper.settleCapturedViewAt(close ? getWidth() : 0, 0);
                    invalidate();
                }
            });
            _dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return _dragHelper.shouldInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            _dragHelper.processTouchEvent(event);
            // Returning true keeps the later events of the gesture coming, and the helper needs
            // them to follow the drag.
            return true;
        }

        @Override
        public void computeScroll() {
            // continueSettling moves the content one step, and posting another frame repeats it
            // until the settle started in onViewReleased ends.
            if (_dragHelper.continueSettling(true)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }

        // A relayout during a drag keeps the content where the finger put it.
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            ViewCompat.offsetLeftAndRight(_content, _left);
        }

        // The uncovered strip is dimmed, less as the screen slides away.
        @Override
        protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
            boolean result = super.drawChild(canvas, child, drawingTime);
            if (_left > 0 && getWidth() > 0) {
                // Alpha falls from 0x99 at offset 0 to 0 at the full width; at 270 of 1080 px it
                // is 0x99 times 0.75, truncated to 114.
                int alpha = (int) (0x99 * (1f - (float) _left / getWidth()));
                canvas.save();
                canvas.clipRect(0, 0, _left, getHeight());
                canvas.drawColor(Color.argb(alpha, 0, 0, 0));
                canvas.restore();
            }
            return result;
        }
    }
}
