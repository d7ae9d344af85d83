/*
 * Asks the logged-in user for their password and reports through a callback whether
 * ProcessRegister accepted it. onCreate finds the views, wires the listeners and requests the
 * keyboard after a short delay. The close icon delegates to cancel, which hides the keyboard and
 * dismisses without invoking the callback. Confirm sends the LoginInfo mobile number with the
 * typed password. The reply is posted to the password field's thread, where the keyboard is
 * hidden, the dialog dismissed and the callback told true only if a user came back.
 */
package com.brilerix.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.network.ProcessRegister;
import com.brilerix.ui.controls.PasswordEditText;

public class PasswordInputDialog extends AlertDialog {
    private Context _context;

    /**
     * Invoked only from the checkPassword reply, never on cancel or close.
     */
    private callback _callback;

    private ImageView _closeIv;
    private PasswordEditText _pwdEdit;
    private TextView _cancelTv, _confirmTv;

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            charSequence.length();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    public PasswordInputDialog(Context context, callback resultCallback) {
        super(context, R.style.TiDialogGlobal);
        _context = context;
        _callback = resultCallback;

        setCanceledOnTouchOutside(false);
        setCancelable(false);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // 250dp in pixels; density 2.0 gives 500 px.
        int width = (int) (250 * context.getResources().getDisplayMetrics().density);
        layoutParams.width = width;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.dimAmount = 0.3f;//Dimness
        getWindow().setAttributes(layoutParams);
        // AlertDialog can block the soft keyboard through this flag; clearing it lets the password
        // field receive keyboard input.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // make edittext could input correct: before use alertdialog,set a edittext
        setView(new EditText(getContext()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_check_password);

        initFindView();
        initListener();
        initLoad();
    }

    private void initFindView() {
        _closeIv = (ImageView) findViewById(R.id.dialog_check_password_close_iv);
        _pwdEdit = (PasswordEditText) findViewById(R.id.dialog_check_password_input_edit);
        _cancelTv = (TextView) findViewById(R.id.dialog_check_password_left_tv);
        _confirmTv = (TextView) findViewById(R.id.dialog_check_password_right_tv);
    }

    private void initListener() {
        _closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses the cancel handler so hiding the keyboard and dismissing stay in one
                // place.
                _cancelTv.performClick();
            }
        });
        _pwdEdit.addTextChangedListener(textWatcher);

        // cancel button
        _cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard before dismissing, while the dialog's decor view still has
                // its window token.
                setIsShowKeyboard(false);
                dismiss();
            }
        });

        // confirm button
        _confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPassword();
            }
        });
    }

    private void initLoad() {
        setIsShowKeyboard(true);
    }

    private void checkPassword() {
        // String concatenation turns mobileNo into a String whatever its field type; the text is
        // sent as typed, untrimmed.
        ProcessRegister.checkPassword("" + LoginInfo.getInstance().mobileNo, _pwdEdit.getText().toString(), true, new ProcessRegister.RegisterCallback() {
            @Override
            public void callback(final LoginInfo user, final String message) {
                // Posting through the view runs the handling on its UI thread, whichever thread
                // ProcessRegister calls back on.
                _pwdEdit.post(new Runnable() {
                    @Override
                    public void run() {
                        setIsShowKeyboard(false);
                        dismiss();
                        // The message is ignored; only a null versus non-null user decides
                        // isCorrect.
                        if (user != null)
                            _callback.callback(true);
                        else
                            _callback.callback(false);
                    }
                });
            }
        });
    }

    public interface callback {
        void callback(boolean isCorrect);
    }

    public void setIsShowKeyboard(boolean isShow) {
        if (isShow) {
            // The 200 ms delay issues the request after the dialog window has been laid out and
            // can take focus.
            _pwdEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager)
                            getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED keeps the keyboard up until it is explicitly hidden, which is
                    // why cancel and confirm both hide it.
                    inputManager.showSoftInput(_pwdEdit, InputMethodManager.SHOW_FORCED);
                }
            }, 200);
        } else {
            //隐藏键盘
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard using the decor view's window token, so it works no matter which
            // view has focus.
            imm.hideSoftInputFromWindow(PasswordInputDialog.this.getWindow().getDecorView().getWindowToken(), 0);
        }
    }
}
