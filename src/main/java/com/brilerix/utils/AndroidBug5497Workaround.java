/*
 * Watches layout passes of an input bar to measure the soft keyboard's height and sizes the bar's
 * surface to that height. assist creates or rebinds one shared instance; init hooks a global
 * layout listener and an attach listener onto the bar, and each layout pass runs
 * possiblyResizeChildOfContent. The measured height lives in a static field shared across
 * instances and bars and is read through getHeight.
 */
package com.brilerix.utils;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.brilerix.im.ui.input.TiInput_Bar;

/**
 * Resizes the input bar's surface when the soft keyboard pops up or hides.
 */
public class AndroidBug5497Workaround {

    /**
     * One shared instance while its bar is attached. assist rebinds it to a new bar, and init
     * removes the listener from the previous one; a detach of its bar clears it.
     */
    private static AndroidBug5497Workaround _workaround;
    /**
     * Later calls reuse the shared instance, so only the newest bar passed in is watched.
     */
    public static void assist(TiInput_Bar input_bar){
        if (_workaround == null) {
            _workaround = new AndroidBug5497Workaround(input_bar);
        } else {
            _workaround.init(input_bar);
        }
    }
    private ViewGroup.LayoutParams frameLayoutParams;

    private TiInput_Bar _input;

    /**
     * Stays 0 until a keyboard is first measured and is kept across bars and rebinds.
     */
    private static int EMOTION_PANNEL_HEIGHT;

    /**
     * usableHeightPrevious starts at 0, so the first layout gives a negative difference and takes
     * the keyboard-hidden path.
     */
    private int usableHeightPrevious, _widthPrevious;
    private ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            possiblyResizeChildOfContent();
        }
    };
    private boolean _wasShared;
    private boolean _detached;
    private View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            // The first attach brings along the listener that init added; only a re-attach after a
            // detach adds it again.
            if (!_detached) {
                return;
            }
            _detached = false;
            // A re-attached instance retakes the shared slot only if it is still empty; otherwise
            // it stays without a layout listener.
            if (_wasShared) {
                if (_workaround != null) {
                    return;
                }
                _workaround = AndroidBug5497Workaround.this;
            }
            v.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            _detached = true;
            if (Build.VERSION.SDK_INT < 16) {
                v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
            } else {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            }
            _wasShared = _workaround == AndroidBug5497Workaround.this;
            if (_wasShared) {
                _workaround = null;
            }
        }
    };

    public AndroidBug5497Workaround(TiInput_Bar input_bar) {
        init(input_bar);
    }
    private void init(TiInput_Bar input_bar){
        // dispose runs first so a rebound instance stops listening to its previous bar. The cached
        // layout params are the surface's own object, so later height writes act on it directly.
        dispose();
        _input = input_bar;
        _widthPrevious = _input.getRootView().getWidth();
        input_bar.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        input_bar.addOnAttachStateChangeListener(attachListener);

        frameLayoutParams = _input.getSurface().getLayoutParams();
    }

    private void possiblyResizeChildOfContent() {
        // A width change, as on rotation, hides both the input and the surface.
        if(_widthPrevious != _input.getRootView().getWidth()){

            _widthPrevious = _input.getRootView().getWidth();
            _input.hideInput();
            _input.hideSurface();
        }
        // Landscape always uses 2/5 of the root height and skips keyboard measuring: a
        // 1080-pixel-high root gives 432.
        if(_input.getRootView().getWidth() > _input.getRootView().getHeight()){

            frameLayoutParams.height = _input.getRootView().getHeight() * 2 / 5;
            return;
        }else if(EMOTION_PANNEL_HEIGHT > 0){
            if(frameLayoutParams.height != EMOTION_PANNEL_HEIGHT){
                frameLayoutParams.height = EMOTION_PANNEL_HEIGHT;
            }
        }else{
            frameLayoutParams.height = _input.getRootView().getHeight() * 2 / 5;
        }
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int heightDit = usableHeightPrevious - usableHeightNow;

            // A drop of more than a tenth of the root height counts as the keyboard opening: from
            // 1800 to 1000 on a 1920-high root the drop is 800, above 192, so 800 becomes the
            // panel height.
            if(heightDit > _input.getRootView().getHeight() / 10){
                if (EMOTION_PANNEL_HEIGHT != heightDit){
                    EMOTION_PANNEL_HEIGHT = heightDit;
                    frameLayoutParams.height = EMOTION_PANNEL_HEIGHT;
                    _input.requestLayout();
                    _input.invalidate();
                }


                _input.showInput();
            }else if (!_input.getSurfacePopup()){
                _input.hideSurface();
                _input.inputSourceHidden();
            }

            usableHeightPrevious = usableHeightNow;
        }
    }

    public static int getHeight(){
        return EMOTION_PANNEL_HEIGHT;
    }

    private int computeUsableHeight() {

        Rect r = new Rect();
        _input.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }
    /**
     * Removes both listeners from the current bar; _input itself stays set.
     */
    public void dispose(){
        if(_input != null){
            _input.removeOnAttachStateChangeListener(attachListener);
            int sdk = Build.VERSION.SDK_INT;
            if (sdk < 16) {
                _input.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
            } else {
                _input.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
            }
        }
    }
}
