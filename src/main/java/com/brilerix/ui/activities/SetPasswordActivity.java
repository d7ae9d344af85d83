/*
 * Lets the logged-in user set a password, typed twice, for the mobile number held in LoginInfo.
 * onCreate reads the skip extra, then runs initFindView, initListener and initLoad in that order,
 * since the later two use the views the first assigns. Text watchers on both fields enable the
 * confirm button once both fields are non-empty. The button runs setPassword, which checks length
 * and equality before sending the new password through ProcessRegister. The skip flag decides
 * whether the toolbar's right text is usable and whether success also restarts MainFrameActivity.
 */
package com.brilerix.ui.activities;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.network.ProcessRegister;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.controls.Item_Loading;
import com.brilerix.ui.controls.PasswordEditText;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.ui.dialogs.NoticeDialog;

public class SetPasswordActivity extends SwipeBackActivity
{
    /**
     * Shown with a leading plus. Concatenating with an empty string turns mobileNo into text
     * whatever its type.
     */
    private String _number;
    /**
     * Read from the boolean extra "skip", which defaults to false when absent.
     */
    private boolean _skip;

    private TiToolbar _toolbar;
    private TextView _numberTv;
    private PasswordEditText _inputEdit, _reinputEdit;
    private TextView _confirmTv;
    private NoticeDialog _noticeDialog;
    private Item_Loading _loading;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);

        _number = LoginInfo.getInstance().mobileNo + "";
        _skip = getIntent().getBooleanExtra("skip", false);

        if(_skip)
        {
            // Only in skip mode is local broadcast 26 sent, with no payload.
            TiBroadcast.sendLocalBroadcast(26, null);
        }

        initFindView();
        initListener();
        initLoad();
    }

    private void initFindView()
    {
        _toolbar = (TiToolbar) findViewById(R.id.act_set_password_toolbar);
        _toolbar.setMode(3);

        _numberTv = (TextView) findViewById(R.id.act_set_password_mobile_number_tv);
        _inputEdit = (PasswordEditText) findViewById(R.id.act_set_password_input_edit);
        _reinputEdit = (PasswordEditText) findViewById(R.id.act_set_password_reinput_edit);
        _confirmTv = (TextView) findViewById(R.id.act_set_password_confirm_tv);
        // Starts disabled; checkPasswordValidity is the only place that turns it on.
        _confirmTv.setEnabled(false);
        _loading = (Item_Loading) findViewById(R.id.act_set_password_loading);
    }

    private void initListener()
    {
        // The right toolbar text leaves without setting a password. initLoad clears and disables
        // it when skip is false, so only skip mode can reach this listener.
        _toolbar.setToolbarRightTvClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyBoard();
                goToMainFrameActivity();
            }
        });

        _confirmTv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyBoard();
                setPassword();
            }
        });

        // Both fields run the same check, so editing either one re-evaluates the confirm button.
        _inputEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                checkPasswordValidity();
            }

            @Override
            public void afterTextChanged(Editable s)
            {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}
        });

        _reinputEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                checkPasswordValidity();
            }

            @Override
            public void afterTextChanged(Editable s)
            {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}
        });
    }

    private void initLoad()
    {
        _numberTv.setText("+" + _number);

        if(!_skip)
        {
            _toolbar.setRightText("");
            _toolbar.setToolbarRightTvEnable(false);
        }

        // The keyboard is requested for the first field without waiting for a tap.
        showKeyBoard(_inputEdit);

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // getRunningTasks(1) returns the foreground task first, and baseActivity is the activity
        // at the root of that task.
        ComponentName cn = am.getRunningTasks(1).get(0).baseActivity;

        // When the task was not started from MainFrameActivity, the back arrow on the left is
        // hidden.
        if(!cn.getClassName().equals("com.brilerix.ui.activities.MainFrameActivity"))
        {
            _toolbar.setToolbarLeftIvVisibilty(View.GONE);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    private void hideKeyBoard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard for this window is dismissed
        // whichever field has focus.
        inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
    private void showKeyBoard(final EditText edit)
    {
        // The 500 ms delay lets the window and field be shown before the request. SHOW_FORCED
        // keeps the keyboard up until it is hidden explicitly.
        edit.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
            }
        }, 500);
    }

    private void checkPasswordValidity()
    {
        // Only emptiness is checked here; the length and match rules are left to setPassword.
        _confirmTv.setEnabled(_inputEdit.length() > 0 && _reinputEdit.length() > 0);
    }

    private void setPassword()
    {
        // Each field must hold 8 to 16 characters inclusive. A 7-character or 17-character entry
        // in either field shows the length notice and sends nothing.
        if(_inputEdit.length() < 8 || _inputEdit.length() > 16 || _reinputEdit.length() < 8
           || _reinputEdit.length() > 16)
        {
            showNoticeDialog(getString(R.string.dialog_password_length_error_text));
        }
        else
        {
            // Contents are compared as strings: "password1" against "password2" shows the mismatch
            // notice and sends nothing.
            if(!_inputEdit.getText().toString().equals(_reinputEdit.getText().toString()))
            {
                showNoticeDialog(getString(R.string.dialog_password_error_text));
            }
            else
            {
                // The loading view stays up until the callback runs, then is hidden on success and
                // failure alike.
                _loading.setVisibility(View.VISIBLE);

                ProcessRegister
                        .setPassword(_reinputEdit.getText().toString(), new TiCallback<Boolean>()
                        {
                            @Override
                            public void process(final Boolean aBoolean)
                            {
                                // Posting through the field's handler moves result handling onto
                                // the UI thread, whatever thread process is called on.
                                _inputEdit.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        _loading.setVisibility(View.GONE);

                                        if(aBoolean)
                                        {
                                            // In skip mode, MainFrameActivity is started in a
                                            // cleared task before this screen finishes. Otherwise
                                            // finish just returns to the previous screen.
                                            if(_skip)
                                                goToMainFrameActivity();
                                            BrilerixApplication.getInstance()
                                                            .shortToast(getString(R.string.set_password_success));
                                            finish();
                                        }
                                        else
                                            BrilerixApplication.getInstance()
                                                            .shortToast(getString(R.string.set_password_failure));
                                    }
                                });
                            }
                        });
            }
        }
    }

    private void showNoticeDialog(String text)
    {
        // One NoticeDialog is created lazily and reused, with its text replaced on each call.
        if(_noticeDialog == null)
        {
            _noticeDialog = new NoticeDialog(this);
        }

        _noticeDialog.setContentText(text);
        _noticeDialog.show();
    }

    private void goToMainFrameActivity()
    {
        Intent intent = new Intent(this, MainFrameActivity.class);
        // CLEAR_TASK with NEW_TASK removes the current task's activities, so MainFrameActivity
        // becomes the root.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
