/*
 * Collects a phone number, area code and password, signs the user in through
 * ProcessRegister.checkPassword, then installs the returned LoginInfo and opens the main frame or
 * user-info setup in a fresh task. Text watchers on both fields keep the login button enabled only
 * for a valid mobile number with a password of at least 8 characters. The area code starts from
 * the current language and can be replaced by the result of ChooseAreaCodeActivity. On the first
 * run a welcome pager appears before the phone input, and a listener on broadcast 26 closes the
 * screen while it is alive.
 */
package com.brilerix.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.network.ProcessRegister;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ui.adapters.LoginViewPagerAdapter;
import com.brilerix.ui.controls.Item_Loading;
import com.brilerix.ui.controls.PasswordEditText;
import com.brilerix.ui.controls.PhoneNumberEdit;
import com.brilerix.ui.dialogs.NoticeDialog;
import com.brilerix.utils.Consts;
import com.brilerix.utils.LanguageConfig;

public class LoginActivity extends AppCompatActivity {

    /**
     * Request code matched in onActivityResult to pick up the chosen area code.
     */
    private static final int REQUEST_CODE_AREA_CODE = 100;

    private TextView _domainTv;
    private ViewPager _viewPager;
    private TextView _areaCodeTv;
    private ImageView _areaCodeIv;
    private PhoneNumberEdit _accountEdit;
    private PasswordEditText _passwordEdit;
    private TextView _loginTv;
    private TextView _smsVerificationTv;
    private Item_Loading _loading;

    /**
     * Numeric dialling prefix, for example 86 or 1; it is shown with a leading plus and prepended
     * to the account text when logging in.
     */
    private int _area_code;

    /**
     * Any message on broadcast 26 closes this screen.
     */
    private TiBroadcastListener exitListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage message) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The matching removal is in onDestroy, so the listener lives exactly as long as the
        // activity.
        TiBroadcast.registerBroadcastListener(26, exitListener);
        initFindView();

        initListener();

        initLoad();
    }

    private void initFindView() {
        _domainTv = findViewById(R.id.act_login_domain_tv);
        _viewPager = findViewById(R.id.act_login_viewpager);
        _areaCodeTv = findViewById(R.id.act_login_account_prefix_tv);
        _areaCodeIv = findViewById(R.id.act_login_account_choose_area_code_iv);
        _accountEdit = findViewById(R.id.act_login_account_edit);
        _passwordEdit = findViewById(R.id.act_login_password_edit);
        _loginTv = findViewById(R.id.act_login_bt);
        _smsVerificationTv = findViewById(R.id.act_login_sms_verification_tv);
        _loading = findViewById(R.id.act_login_loading);
        _accountEdit.setHintText(getString(R.string.inputbox_phone_number));
        _passwordEdit.setHintText(getString(R.string.inputbox_enter_password));
    }

    private void initListener() {
        _areaCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(v.getContext(), ChooseAreaCodeActivity.class), REQUEST_CODE_AREA_CODE);
            }
        });

        _areaCodeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon delegates to the prefix text view, so both open the same chooser.
                _areaCodeTv.performClick();
            }
        });

        _accountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rechecked on each edit of either field, so the button follows the current
                // contents of both.
                checkLoginTvEnable();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        _passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkLoginTvEnable();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        _loginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        _smsVerificationTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.getContext().startActivity(new Intent(v.getContext(), SMSVerificationActivity.class));
            }
        });
    }

    private void initLoad() {
        _domainTv.setText(getString(R.string.domain_code) + ": " + Consts.REGISTER_DOMAIN);
        // Language 1 selects 86 and any other value selects 1; the chooser can replace it later.
        _area_code = LanguageConfig.getCurrentLanguage() == 1 ? 86 : 1;
        _areaCodeTv.setText("+" + _area_code);

        checkWelcomeShow();
    }

    private void checkLoginTvEnable() {
        // Both conditions must hold: the phone field's own mobile check and a password of 8 or
        // more characters. For example, a valid number with a 7-character password leaves the
        // button disabled.
        _loginTv.setEnabled(_accountEdit.checkMobileNumber() && _passwordEdit.getText().toString().length() >= 8);
    }

    private void login() {
        // The loading view stays up until one of the posted result runnables hides it.
        _loading.setVisibility(View.VISIBLE);
        // The account is the area code joined to the typed digits as text; for example, area code
        // 1 and 5550100 give 15550100.
        ProcessRegister.checkPassword(_area_code + _accountEdit.getText(), _passwordEdit.getText().toString(), false, new ProcessRegister.RegisterCallback() {
            @Override
            public void callback(LoginInfo loginInfo, final String msg) {
                if (loginInfo != null) {
                    // Before the new session is installed, remote broadcast 255 is sent and the
                    // database is closed. Then the LoginInfo is set and saved, and the Consts path
                    // getters are called with it in place.
                    TiBroadcast.sendRemoteBroadcast(255, new TiMessage((byte) 1));
                    BrilerixApplication.getInstance().closeDb();
                    LoginInfo.setInstance(loginInfo);
                    LoginInfo.saveInstance();
                    Consts.getDataPath();
                    Consts.getUserDataPath();
                    Consts.getUserChatPath();
                    // View work and navigation are posted through the account field so they run on
                    // the main thread, whichever thread delivers the callback.
                    _accountEdit.post(new Runnable() {
                        @Override
                        public void run() {
                            _loading.setVisibility(View.GONE);
                            BrilerixApplication.getInstance().initialized();
                            BrilerixApplication.getInstance().startService();
                            if (LoginInfo.getInstance().isInit(LoginInfo.STEP_USER_INFO_UPDATED)) {
                                Intent mainActivity = new Intent(LoginActivity.this, MainFrameActivity.class);
                                // NEW_TASK with CLEAR_TASK empties the task first, so Back does
                                // not return to login or the launcher.
                                mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(mainActivity);
                                finish();
                            } else {
                                Intent userInfoInitActivity = new Intent(LoginActivity.this, UserInfoInitActivity.class);
                                userInfoInitActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(userInfoInitActivity);
                                finish();
                            }
                        }
                    });
                } else {
                    _accountEdit.post(new Runnable() {
                        @Override
                        public void run() {
                            _loading.setVisibility(View.GONE);
                            // On failure the password is cleared and an error notice is shown,
                            // leaving the phone number in place for another try.
                            _passwordEdit.setText("");
                            NoticeDialog noticeDialog = new NoticeDialog(LoginActivity.this);
                            noticeDialog.setContentText(getString(R.string.dialog_password_error_text));
                            noticeDialog.setOKButtonText(getString(R.string.ok));
                            noticeDialog.show();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results keep the current code, and a result without a code extra falls back to
        // 86.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_AREA_CODE:
                    _area_code = data.getIntExtra("code", 86);
                    _areaCodeTv.setText("+" + _area_code);
                    break;
            }
        }
    }

    private void checkWelcomeShow() {
        SharedPreferences sharedPreferences = getSharedPreferences("welcome", MODE_PRIVATE);
        if (sharedPreferences.getBoolean("show", true)) {
            // The flag is written with commit before the pager is shown, so the walkthrough
            // appears only once even if the user leaves partway.
            sharedPreferences.edit().putBoolean("show", false).commit();
            _viewPager.setVisibility(View.VISIBLE);
            _viewPager.setAdapter(new LoginViewPagerAdapter(this));
            _viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // State 0 is the idle scroll state; the pager hides and the input opens only
                    // once scrolling settles on page index 3.
                    if (state == 0 && _viewPager.getCurrentItem() == 3) {
                        _viewPager.setVisibility(View.GONE);
                        showInput();
                    }
                }

            });
        } else {
            showInput();
        }
    }

    private void showInput() {
        _accountEdit.showInput();
    }

    @Override
    protected void onDestroy() {
        TiBroadcast.unRegisterBroadcastListener(26, exitListener);
        super.onDestroy();
    }

    /**
     * Starts login in a new task and clears that task, so it works from any Context and leaves
     * login as the task's only activity.
     */
    public static void startLoginActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
