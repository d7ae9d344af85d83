/*
 * Loading overlay that animates while shown and hides itself after 30 seconds. When showing,
 * setVisibility and setVisibilityMail both start an animation and post autoDismiss on the view's
 * Handler. When hiding, they switch to a still frame and remove that callback. While visible it
 * consumes every touch.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilerix.R;

public class Item_Loading extends RelativeLayout {

    /**
     * 30 × 1000 = 30000 ms, the unit postDelayed expects.
     */
    private final long DISMISS_DELAYED = 30 * 1000;

    private ImageView _loadingIv;

    private Handler _handler;

    public Item_Loading(Context context) {
        super(context);

        initView();
    }

    public Item_Loading(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public Item_Loading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        _handler = new Handler();

        LayoutInflater.from(getContext()).inflate(R.layout.item_loading, this, true);
        _loadingIv = (ImageView) findViewById(R.id.item_loading_iv);
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility == VISIBLE) {
            // The resource must be an animation-list, or the cast to AnimationDrawable throws.
            _loadingIv.setImageResource(R.drawable.anim_loading);
            ((AnimationDrawable) _loadingIv.getDrawable()).start();

            // Each VISIBLE call posts another callback, and earlier ones stay queued until they
            // are removed or run.
            _handler.postDelayed(autoDismiss, DISMISS_DELAYED);
        } else {
            _loadingIv.setImageResource(R.drawable.load0001);

            _handler.removeCallbacks(autoDismiss);
        }

        super.setVisibility(visibility);
    }

    public void setVisibilityMail(int visibility) {
        if (visibility == VISIBLE) {
            _loadingIv.setImageResource(R.drawable.anim_mail_loading);
            ((AnimationDrawable) _loadingIv.getDrawable()).start();

            _handler.postDelayed(autoDismiss, DISMISS_DELAYED);
        } else {
            _loadingIv.setImageResource(R.drawable.email0001);

            _handler.removeCallbacks(autoDismiss);
        }

        super.setVisibility(visibility);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true claims every touch, so neither the children nor the views beneath the
        // overlay receive any.
        return true;
    }

    private Runnable autoDismiss = new Runnable() {
        @Override
        public void run() {
            // Calls the superclass directly and skips this class's override, so the animation
            // frame is not reset and no callback is removed.
            Item_Loading.super.setVisibility(GONE);
        }
    };
}
