/*
 * Collects a phone number and area code, requests an SMS code and, on success, opens
 * InputVerificationCodeActivity with the number, a key and a length. The Next button is enabled
 * only while PhoneNumberEdit reports a usable number. The area code comes from the language
 * setting or from ChooseAreaCodeActivity. A broadcast under code 26 closes the screen, and the
 * listener is removed in onDestroy.
 */
package com.brilerix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.network.ProcessSendSMS;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ui.controls.Item_Loading;
import com.brilerix.ui.controls.PhoneNumberEdit;
import com.brilerix.utils.LanguageConfig;

public class SMSVerificationActivity extends SwipeBackActivity {

    private TextView _areaCodeTv;
    private ImageView _areaCodeIv;
    private PhoneNumberEdit _accountEdit;
    private TextView _nextTv;
    private Item_Loading _loading;

    /**
     * Numeric area code, prefixed to the typed number when the request is sent.
     */
    private int _area_code;

    private static final int REQUEST_CODE_AREA_CODE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smsverification);
        // Registered before the views are set up and removed in onDestroy with the same code.
        TiBroadcast.registerBroadcastListener(26, exitListener);
        initFindView();
        initListener();
        initLoad();
    }

    private void initFindView() {
        _areaCodeTv = (TextView) findViewById(R.id.act_sms_verification_area_code_tv);
        _areaCodeIv = (ImageView) findViewById(R.id.act_sms_verification_choose_area_code_iv);
        _accountEdit = (PhoneNumberEdit) findViewById(R.id.act_sms_verification_password_edit);
        _nextTv = (TextView) findViewById(R.id.act_sms_verification_next_tv);
        _loading = (Item_Loading) findViewById(R.id.act_sms_verification_loading);
        _accountEdit.setHintText(getString(R.string.inputbox_phone_number));
    }

    private void initListener() {
        _areaCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(SMSVerificationActivity.this, ChooseAreaCodeActivity.class);
                startActivityForResult(mIntent, REQUEST_CODE_AREA_CODE);
            }
        });
        _areaCodeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon shares the text's click action, opening the area code chooser.
                _areaCodeTv.performClick();
            }
        });
        _accountEdit.setCheckNumberCallback(new PhoneNumberEdit.CheckNumber() {
            @Override
            public void checkNumber(boolean isAvailable) {
                _nextTv.setEnabled(isAvailable);
            }
        });
        _nextTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSMSRequest();
            }
        });
    }

    private void initLoad() {
        // Language 1 gives 86, every other language gives 1. Only 86 rewrites the label; for 1 the
        // layout's own text stays.
        _area_code = LanguageConfig.getCurrentLanguage() == 1 ? 86 : 1;
        if (_area_code == 86)
            _areaCodeTv.setText("+" + _area_code + " China");
        _accountEdit.showInput();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_AREA_CODE) {
            // Falls back to 86 if the chooser returns no "code". The label shows the code and the
            // returned country name.
            _area_code = data.getIntExtra("code", 86);
            _areaCodeTv.setText("+" + _area_code + " " + data.getStringExtra("country"));
        }
    }

    private void sendSMSRequest() {
        // The area code and the number are joined with no separator, so 86 and "12345" give
        // "8612345".
        final String mobile = _area_code + _accountEdit.getText();
        _loading.setVisibility(View.VISIBLE);
        ProcessSendSMS.SendSMS(mobile, new ProcessSendSMS.SendSMSCallback() {
            @Override
            public void callback(final boolean isOK, final String key, final int length) {
                // Posting through a view runs the UI updates on the main thread, whatever thread
                // the callback arrives on.
                _accountEdit.post(new Runnable() {
                    @Override
                    public void run() {
                        // The loading overlay is hidden on both success and failure.
                        _loading.setVisibility(View.GONE);
                        if (isOK) {
                            InputVerificationCodeActivity.startWithMobileNumber(SMSVerificationActivity.this, mobile, key, length);
                        } else {
                            BrilerixApplication.getInstance().shortToast(getString(R.string.smscode_get_failure));
                        }
                    }
                });
            }
        });
    }

    private TiBroadcastListener exitListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage broadcastMessage) {
            // Any broadcast under code 26 closes this screen, whatever its content.
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        TiBroadcast.unRegisterBroadcastListener(26, exitListener);
        super.onDestroy();
    }
}
