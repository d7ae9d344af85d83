/*
 * Lets the user enter a server domain, checks it through ProcessNavigator, and opens LoginActivity
 * when the check succeeds. On first launch, tracked in the "welcome" shared preferences, a
 * ViewPager is shown first, and the keyboard opens only once the pager settles on page index 3.
 * The "newaccount" extra shows the toolbar and, on each resume, applies the last navigator saved
 * for that domain; "logoff" shows a toast. A listener registered for broadcast 26 in onCreate
 * finishes the activity and is removed in onDestroy.
 */
package com.brilerix.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiNavigatorDb;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.models.TiNavigatorModel;
import com.brilerix.network.ProcessNavigator;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.adapters.LoginViewPagerAdapter;
import com.brilerix.ui.controls.Item_Loading;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.ui.dialogs.NoticeDialog;
import com.brilerix.utils.Consts;

public class InputDomainActivity extends SwipeBackActivity {

	private EditText _domainEdit;
	private TextView _nextTv;
	private ViewPager _viewPager;
	private Item_Loading _loading;
	private Handler _handler;
	private NoticeDialog _noticeDialog;
	private TiToolbar act_toolbar ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_input_domain);
		TiBroadcast.registerBroadcastListener(26, exitListener);

		initFindView();
		initListener();
		initLoad();
		checkWelcomeShow();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume while the launching Intent carries "newaccount". It loads the last
		// navigator stored for that domain, applies it with setConsts, passes it to
		// insertNavigator, and then sends broadcast 252.
		if (getIntent().hasExtra("newaccount")) {
			String domain = getIntent().getStringExtra("newaccount");
			TiNavigatorModel temp = TiNavigatorDb.getLastNavigator(domain);
			ProcessNavigator.setConsts(temp);
			TiNavigatorDb.insertNavigator(temp, true);
			TiBroadcast.sendRemoteBroadcast(252, null);
		}
	}

	private void initFindView() {
		_domainEdit = (EditText)findViewById(R.id.act_input_domain_input_edit);
		_nextTv = (TextView)findViewById(R.id.act_input_domain_confirm_tv);
		_viewPager = (ViewPager)findViewById(R.id.act_input_domain_viewpager);
		_loading = (Item_Loading)findViewById(R.id.act_input_domain_loading);
		act_toolbar = (TiToolbar) findViewById(R.id.act_toolbar);
	}

	private void initListener() {
		_domainEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keep the domain trimmed and lower case
				String temp = s.toString().trim().toLowerCase();
				// Rewriting the text fires onTextChanged again with the cleaned value, and only
				// that second pass reaches the else branch that enables Next. For example, " Abc"
				// is replaced by "abc" with the cursor moved to its end.
				if (!s.toString().equals(temp)) {
					_domainEdit.setText(temp);
					_domainEdit.setSelection(temp.length());
				}
				else
					_nextTv.setEnabled(s.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		_domainEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		_domainEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL covers the Enter key of a hardware keyboard. When Next is disabled,
				// false is returned so the default handling runs.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
					if (_nextTv.isEnabled()) {
						_nextTv.performClick();
						return true;
					}
				}
				return false;
			}
		});

		_nextTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The domain is handed over only through the static Consts.REGISTER_DOMAIN, which
				// is set before processNavigator runs.
				Consts.REGISTER_DOMAIN = _domainEdit.getText().toString();
				_loading.setVisibility(View.VISIBLE);

				ProcessNavigator.processNavigator(new TiCallback<Boolean>() {
					@Override
					public void process(final Boolean data) {
						// The result is applied through a post to the view, so hiding the spinner,
						// starting LoginActivity or showing the dialog happens on the UI thread.
						_nextTv.post(new Runnable() {
							@Override
							public void run() {
								_loading.setVisibility(View.GONE);
								if (data) {
									Intent intent =  new Intent(v.getContext(), LoginActivity.class);
									v.getContext().startActivity(intent);
								}
								else {
									// Clearing a rejected domain passes through the watcher with
									// empty text, which disables Next until a new domain is typed.
									_domainEdit.setText("");
									showNoticeDialog();
								}
							}
						});
					}
				});
			}
		});
	}

	private void initLoad() {
		if (getIntent().hasExtra("logoff")) {
			BrilerixApplication.getInstance().shortToast(getString(R.string.off_line_forced));
		}
		if (getIntent().hasExtra("newaccount")) {
			act_toolbar.setVisibility(View.VISIBLE);
		}
		else {
			act_toolbar.setVisibility(View.GONE);
		}
	}

	private void checkWelcomeShow() {
		SharedPreferences preferences = getSharedPreferences("welcome", MODE_PRIVATE);
		if (preferences.getBoolean("show", true)) {
			// The flag is cleared as soon as the pager is shown, so later launches skip it even if
			// the user leaves before finishing; commit writes synchronously.
			preferences.edit().putBoolean("show", false).commit();

			_viewPager.setVisibility(View.VISIBLE);
			_viewPager.setAdapter(new LoginViewPagerAdapter(this));
			_viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

				@Override
				public void onPageSelected(int position) {}

				@Override
				public void onPageScrollStateChanged(int state) {
					if (state == ViewPager.SCROLL_STATE_IDLE) {
						// The pager closes only when scrolling settles on page index 3; on any
						// other page it stays visible.
						if (_viewPager.getCurrentItem() == 3) {
							_viewPager.setVisibility(View.GONE);
							showInput();
						}
					}
				}
			});
		}
		else
			showInput();
	}

	private void showNoticeDialog() {
		// The dialog is created on first use and reused after that.
		if (_noticeDialog == null)
			_noticeDialog = new NoticeDialog(this);
		_noticeDialog.setContentText(getString(R.string.dialog_domain_error_text));
		_noticeDialog.setOKButtonText(getString(R.string.ok));
		_noticeDialog.show();
	}

	private void showInput() {
		// Called either right away when no pager is shown or after the pager closes, so the
		// keyboard appears only once the input is visible.
		_domainEdit.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(_domainEdit, InputMethodManager.SHOW_FORCED);
			}
		}, 200);
	}

	private TiBroadcastListener exitListener = new TiBroadcastListener() {
		@Override
		public void receive(TiMessage message) {
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		// Removes the same listener instance registered in onCreate, so this activity stops
		// receiving broadcast 26 once it is destroyed.
		TiBroadcast.unRegisterBroadcastListener(26, exitListener);
		super.onDestroy();
	}
}
