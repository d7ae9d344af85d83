/*
 * A WebView that wraps the input connection of its soft keyboard so a registered listener can take
 * over backspace. Both a DEL key-down and a one-character deleteSurroundingText request reach the
 * listener. With no listener set, input passes through unchanged.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.webkit.WebView;

public class TiWebView extends WebView {

    /**
     * While this is null, backspace keys go to the page as usual.
     */
    private OnDeleteKeytListener deleteKeyListener;

    public TiWebView(Context context) {
        super(context);
    }

    public TiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TiWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        // A null connection means there is nothing to edit, so it is returned as it is instead of
        // being wrapped.
        if (ic == null) {
            return ic;
        }
        return new myInputConnection(ic, true);
    }

    /**
     * Passing null here turns interception off again.
     */
    public void OnDeleteKeytListener(OnDeleteKeytListener onDeleteKeytListener) {
        deleteKeyListener = onDeleteKeytListener;
    }

    public interface OnDeleteKeytListener {
        void onDeleteClick();
    }

    private class myInputConnection extends InputConnectionWrapper {
        public myInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only the key-down of DEL is used, and only when a listener is set. The matching
            // key-up, and every other key, go to the wrapped connection.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    if (deleteKeyListener != null) {
                        deleteKeyListener.onDeleteClick();
                        return true;
                    }
                }
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Some keyboards send backspace as a request to delete one character before the cursor
            // rather than as a key event. That request is turned into a DEL down and up pair so it
            // reaches sendKeyEvent above. Because && short-circuits, the up event is not sent if
            // the down event returns false.
            if (beforeLength == 1 && afterLength == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

        @Override
        public boolean finishComposingText() {
            return super.finishComposingText();
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
}
