/*
 * Checks an SMS verification code for a phone number and logs the user in with it.
 * startWithMobileNumber passes the number, the key from the SMS request and the expected code
 * length, and each successful resend replaces the key that checkCode sends. Confirm is enabled
 * only when the input reaches its maximum length, and a 30-second CountDownTimer keeps resend
 * disabled after each send. A successful login stores the session and moves on to
 * SetPasswordActivity or UserInfoInitActivity; a wrong code clears the input and shows a dialog.
 */
package com.brilerix.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.network.ProcessRegister;
import com.brilerix.network.ProcessSendSMS;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ui.controls.Item_Loading;
import com.brilerix.ui.controls.SMSVerificationEditText;
import com.brilerix.ui.dialogs.NoticeDialog;
import com.brilerix.utils.Consts;

public class InputVerificationCodeActivity extends SwipeBackActivity {

	public static final String MOBILE_NUMBER = "mobile_number";
	public static final String MOBILE_KEY = "mobile_key";
	public static final String CODE_LENGTH = "code_length";
	private SMSVerificationEditText _inputEdit;
	private TextView _confirmTv, _resendTv;
	private Item_Loading _loading;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it from network callbacks run
	 * on the UI thread.
	 */
	Handler _handler;

	private String mobileNumber, key;

	/**
	 * Sets the three extras that onCreate reads; if an Intent lacks CODE_LENGTH, initLoad falls
	 * back to 6.
	 */
	public static void startWithMobileNumber(Context context, String mobileNumber, String key, int codeLength) {
		Intent i = new Intent(context, InputVerificationCodeActivity.class);
		i.putExtra(MOBILE_NUMBER, mobileNumber);
		i.putExtra(MOBILE_KEY, key);
		i.putExtra(CODE_LENGTH, codeLength);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_input_verification_code);
		TiBroadcast.registerBroadcastListener(26, exitListener);

		_handler = new Handler();

		initIntent();
		initFindView();
		initListener();
		initLoad();
	}

	private void initIntent() {
		mobileNumber = getIntent().getStringExtra(MOBILE_NUMBER);
		key = getIntent().getStringExtra(MOBILE_KEY);
	}

	private void initFindView() {
		_inputEdit = (SMSVerificationEditText)findViewById(R.id.act_input_verification_code_input_edit);
		_confirmTv = (TextView)findViewById(R.id.act_input_verification_code_confirm_tv);
		_resendTv = (TextView)findViewById(R.id.act_input_verification_code_resend_tv);
		_loading = (Item_Loading)findViewById(R.id.act_input_verification_code_loading);
	}

	private void initListener() {
		_inputEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Example: with a maximum of 6, confirm is enabled at exactly 6 characters and
				// disabled again as soon as one is deleted.
				_confirmTv.setEnabled(s.length() == _inputEdit.getMaxLength());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		_confirmTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkCode();
			}
		});

		_resendTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCode();
			}
		});
	}

	private void initLoad() {
		// The maximum length is set before any edit reaches the watcher. Confirm is disabled here
		// because the watcher only fires on later edits.
		_inputEdit.setMaxLength(getIntent().getIntExtra(CODE_LENGTH, 6));
		showInput();
		_confirmTv.setEnabled(false);
		// Resend stays disabled until the timer's onFinish, 30 seconds later.
		timer.start();
		_resendTv.setEnabled(false);
	}

	private void showInput() {
		_inputEdit.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(_inputEdit, InputMethodManager.SHOW_FORCED);
			}
		}, 200);
	}

	private void getCode() {
		_resendTv.setText(getString(R.string.sending));
		_loading.setVisibility(View.VISIBLE);
		ProcessSendSMS.SendSMS(mobileNumber, new ProcessSendSMS.SendSMSCallback() {
			@Override
			public void callback(final boolean isOK, final String smsKey, final int length) {
				_handler.post(new Runnable() {
					@Override
					public void run() {
						_loading.setVisibility(View.GONE);
						if (isOK) {
							// The new key and code length replace the old ones, so checkCode sends
							// the key from this latest request.
							key = smsKey;
							timer.start();
							_resendTv.setEnabled(false);
							_inputEdit.setMaxLength(length);
						}
						else {
							// On failure, resend is still enabled from the click, so the user can
							// try again at once.
							_resendTv.setText(getString(R.string.resend));
							BrilerixApplication.getInstance().shortToast(getString(R.string.smscode_get_failure));
						}
					}
				});
			}
		});
	}

	private void checkCode() {
		final String smscode = _inputEdit.getText().toString();
		_loading.setVisibility(View.VISIBLE);
		ProcessRegister.loginWithSMSCode(mobileNumber, smscode, key, new ProcessRegister.RegisterCallback() {
			@Override
			public void callback(LoginInfo loginInfo, String errorMsg) {
				// Only the view work is posted to _handler; the session steps before the post run
				// on the callback's own thread.
				if(loginInfo != null) {
					// Sequence: broadcast 255 is sent and the database is closed before the new
					// LoginInfo is installed and saved, and then the Consts path getters are
					// called.
					TiBroadcast.sendRemoteBroadcast(255, new TiMessage((byte)1));
					BrilerixApplication.getInstance().closeDb();
					LoginInfo.setInstance(loginInfo);
					LoginInfo.saveInstance();
					Consts.getDataPath();
					Consts.getUserDataPath();
					Consts.getUserChatPath();
					_handler.post(new Runnable() {
						@Override
						public void run() {
							_loading.setVisibility(View.GONE);
							BrilerixApplication.getInstance().initialized();
							BrilerixApplication.getInstance().startService();

							// isInit(STEP_USER_INFO_UPDATED) leads to SetPasswordActivity with "skip". Otherwise
							// UserInfoInitActivity starts in a new task that replaces the current
							// one.
							if (LoginInfo.getInstance().isInit(LoginInfo.STEP_USER_INFO_UPDATED)) {
								Intent intent = new Intent(InputVerificationCodeActivity.this, SetPasswordActivity.class);
								intent.putExtra("skip", true);
								startActivity(intent);
							}
							else {
								Intent intent;
								intent = new Intent(InputVerificationCodeActivity.this, UserInfoInitActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							}
						}
					});
				}
				else {
					_handler.post(new Runnable() {
						@Override
						public void run() {
							_loading.setVisibility(View.GONE);
							// Clearing the input disables confirm through the watcher.
							_inputEdit.setText("");
							NoticeDialog dialog = new NoticeDialog(InputVerificationCodeActivity.this);
							dialog.setContentText(getString(R.string.dialog_smscode_error_text));
							dialog.setOKButtonText(getString(R.string.ok));
							dialog.show();
						}
					});
				}
			}
		});
	}

	/**
	 * Counts down 30 s with 1 s ticks, and integer division sets the seconds shown; for example,
	 * 29500 ms remaining shows (29). As a field it exists before onCreate, but it is only started
	 * after the views are found.
	 */
	private CountDownTimer timer = new CountDownTimer(30000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			_resendTv.setText(getString(R.string.has_been_sent) + " ("+ millisUntilFinished/1000 + ")");
		}

		@Override
		public void onFinish() {
			_resendTv.setEnabled(true);
			_resendTv.setText(getString(R.string.resend));
		}
	};

	private TiBroadcastListener exitListener = new TiBroadcastListener() {
		@Override
		public void receive(TiMessage message) {
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		TiBroadcast.unRegisterBroadcastListener(26, exitListener);
		// Cancelling stops any pending ticks from writing to _resendTv after the activity is
		// destroyed.
		timer.cancel();
		super.onDestroy();
	}
}
