/*
 * Shows a confirm/cancel dialog with a title and content, shown either as read-only text or in an
 * editable field depending on the state passed in. The configuration setters only store values,
 * and initFindView applies them during onCreate, so they must be called before the first show.
 * Confirm runs the callback, then dismisses and hides the keyboard. Cancel only dismisses, and
 * close uses a custom listener if one was set or else dismisses. getEditText reads the edit field
 * and works only after onCreate.
 */
package com.brilerix.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.R;

public class TiDialogConfirm extends AlertDialog {
    /**
     * Any state other than STATE_CONTENT_TEXT_VIEW falls into the else branch in initFindView and
     * is treated as edit mode.
     */
    public static final int STATE_CONTENT_TEXT_VIEW = 0;
    public static final int STATE_CONTENT_EDIT_VIEW = 1;

    private Context _context;

    private TiConfirmCallback _callback;
    /**
     * Read once in initListener; setting it after onCreate does not rewire the close icon.
     */
    private View.OnClickListener _closeClickListener;

    private int _state;

    private String _titleText, _contentText;
    private String _cancelText, _confirmText;

    private ImageView _closeIv;
    private TextView _titleTv, _cancelLeftTv, _confirmRightTv, _contentTv;

    // content edittext
    private EditText _contentEdit;

    //hide title
    private boolean _hideTitle;

    public interface TiConfirmCallback {
        void confirm();
    }

    /**
     * Defaults to the read-only text content mode.
     */
    public TiDialogConfirm(Context context, TiConfirmCallback callback) {
        super(context, R.style.TiDialogGlobal);
        init(context, callback, STATE_CONTENT_TEXT_VIEW);
    }

    public TiDialogConfirm(Context context, TiConfirmCallback callback, int state) {
        super(context, R.style.TiDialogGlobal);
        init(context, callback, state);
    }

    private void init(Context context, TiConfirmCallback callback, int state) {
        _context = context;
        _callback = callback;
        _state = state;

        setCanceledOnTouchOutside(false);
        // The back key cancels the dialog, but a tap outside does not.
        setCancelable(true);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // 300dp in pixels; density 1.5 gives 450 px.
        int width = (int) (300 * context.getResources().getDisplayMetrics().density);
        layoutParams.width = width;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.dimAmount = 0.3f;//Dimness
        getWindow().setAttributes(layoutParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);

        initFindView();
        initListener();
    }

    private void initFindView() {
        _closeIv = (ImageView) findViewById(R.id.dialog_confirm_close_iv);
        _titleTv = (TextView) findViewById(R.id.dialog_confirm_title_tv);
        _contentTv = (TextView) findViewById(R.id.dialog_confirm_content_tv);
        _contentEdit = (EditText) findViewById(R.id.dialog_confirm_content_edit);
        _cancelLeftTv = (TextView) findViewById(R.id.dialog_confirm_left_tv);
        _confirmRightTv = (TextView) findViewById(R.id.dialog_confirm_right_tv);

        // If setDialogContent was never called, _titleText is null and the title shows empty.
        _titleTv.setText(_titleText);
        if (_hideTitle) { // only show content text view
            _titleTv.setVisibility(View.GONE);
            // Without a title, the content is enlarged to 16sp and recoloured to text_color so it
            // stands on its own.
            _contentTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
            _contentTv.setTextColor(ContextCompat.getColor(_context,R.color.text_color));
        }
        // Only the view matching the state gets the text; the other keeps whatever the layout
        // holds.
        if (_state == STATE_CONTENT_TEXT_VIEW)
            _contentTv.setText(_contentText);
        else {
            _contentEdit.setText(_contentText);
            // In edit mode, focus and the keyboard are requested as soon as the views exist.
            setIsShowKeyboard(true);
        }

        // Both texts are needed; if only one is given, both buttons keep their layout text.
        if (_cancelText != null && _confirmText != null) {
            _cancelLeftTv.setText(_cancelText);
            _confirmRightTv.setText(_confirmText);
        }
    }

    private void initListener() {
        // cancel button
        _cancelLeftTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // confirm button
        _confirmRightTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs first, so it can still read getEditText before the dialog is
                // dismissed and the keyboard hidden.
                _callback.confirm();
                dismiss();
                setIsShowKeyboard(false);
            }
        });
        if (_closeClickListener != null)
            _closeIv.setOnClickListener(_closeClickListener);
        else
            _closeIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
    }

    /**
     * Stored only; takes effect only if called before onCreate.
     */
    public void setDialogContent(String title, String content) {
        _titleText = title;
        _contentText = content;
    }

    public void setOnlyContent(String content) {
        _contentText = content;
        // The title text is not cleared, only hidden.
        _hideTitle = true;
    }

    public void setButtonText(String cancel, String confirm) {
        _cancelText = cancel;
        _confirmText = confirm;
    }

    public String getEditText() {
        // Throws if called before onCreate, since _contentEdit is found there.
        return _contentEdit.getText().toString();
    }

    public void setCloseClickListener(View.OnClickListener listener) {
        _closeClickListener = listener;
    }

    public void setIsShowKeyboard(boolean isShow) {
        if (isShow) {
            // Focus is taken immediately, and the keyboard request is delayed 200 ms so the window
            // can be ready for it.
            _contentEdit.setFocusable(true);
            _contentEdit.requestFocus();
            _contentEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager)
                            getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.showSoftInput(_contentEdit, InputMethodManager.SHOW_FORCED);
                }
            }, 200);
        } else {
            //隐藏键盘
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the decor view's token, so the keyboard hides regardless of which view has
            // focus.
            imm.hideSoftInputFromWindow(TiDialogConfirm.this.getWindow().getDecorView().getWindowToken(), 0);
        }
    }
}
