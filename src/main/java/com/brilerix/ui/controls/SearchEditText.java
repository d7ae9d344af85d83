package com.brilerix.ui.controls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.utils.Consts;

/**
 * Search box with a cancel button. While the box has focus (edit state) the cancel button shows;
 * cancel empties the box, leaves the edit state and then calls the cancel listener. Every change
 * of the text is passed to the textChangedCallback.
 */
public class SearchEditText extends LinearLayout {

    public interface textChangedCallback {
        void textChanged(String text);
    }

    /** The input itself; screens listen to its focus. */
    public EditText _edit;
    private final TextView _cancelTv;
    private textChangedCallback _textChangedCallback;
    private OnClickListener _cancelListener;

    // Shows the cancel button when the input gains focus, without taking the input's own focus
    // listener, which the screens set.
    private final ViewTreeObserver.OnGlobalFocusChangeListener _focusListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            if (newFocus == _edit) {
                _cancelTv.setVisibility(VISIBLE);
            }
        }
    };

    public SearchEditText(Context context) {
        this(context, null);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = Consts.getDensity(context, 8);

        _edit = new EditText(context);
        _edit.setSingleLine(true);
        _edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        _edit.setHint(android.R.string.search_go);
        _edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        _edit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_nor, 0, 0, 0);
        _edit.setCompoundDrawablePadding(padding);
        _edit.setPadding(padding, padding / 2, padding, padding / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(context, R.color.gray_background));
        background.setCornerRadius(Consts.getDensity(context, 4));
        _edit.setBackground(background);
        _edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (_textChangedCallback != null) {
                    _textChangedCallback.textChanged(s.toString());
                }
            }
        });
        addView(_edit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        _cancelTv = new TextView(context);
        _cancelTv.setText(R.string.cancel);
        _cancelTv.setTextColor(ContextCompat.getColor(context, R.color.text_color));
        _cancelTv.setPadding(padding, padding, 0, padding);
        _cancelTv.setVisibility(GONE);
        _cancelTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setRestoreEditState();
                if (_cancelListener != null) {
                    _cancelListener.onClick(v);
                }
            }
        });
        addView(_cancelTv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalFocusChangeListener(_focusListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalFocusChangeListener(_focusListener);
        super.onDetachedFromWindow();
    }

    public void setTextChangedCallback(textChangedCallback callback) {
        _textChangedCallback = callback;
    }

    public void setCancelListener(OnClickListener listener) {
        _cancelListener = listener;
    }

    /** Acts as a tap on the cancel button. */
    public void cancelPerformClick() {
        _cancelTv.performClick();
    }

    /** Normal (not editing) state: no cancel button and no focus; the text is kept. */
    public void setNorState() {
        _cancelTv.setVisibility(GONE);
        _edit.clearFocus();
    }

    /** Leaves the edit state: the text is emptied and the keyboard closed. */
    public void setRestoreEditState() {
        if (_edit.length() > 0) {
            _edit.setText("");
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(_edit.getWindowToken(), 0);
        }
        setNorState();
    }
}
