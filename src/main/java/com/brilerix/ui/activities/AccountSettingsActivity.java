/*
 * Shows one mail account's address, nickname and signature, and opens ManageEditActivity to edit
 * the nickname or signature. The address arrives as the address intent extra; onResume rereads the
 * stored account each time the screen returns, so edits made elsewhere appear without extra
 * wiring. Account data lives in per-user shared preferences keyed by address.
 */
package com.brilerix.ui.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.models.TiMailAccount;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.utils.Consts;

/**
 * 类说明 邮箱设置
 */
public class AccountSettingsActivity extends SwipeBackActivity {
	/** 邮箱地址 */
	private TextView act_manage_accounts_content_tv;
	/** 昵称 */
	private TextView act_personalset_name_content;
	/** 签名 */
	private TextView act_manage_signature_content_tv;
	/** 昵称布局 */
	private RelativeLayout act_manage_nickname_rl;
	/**签名布局 */
	private RelativeLayout act_manage_signature_rl;
	/**邮箱地址*/
	private String _address;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_settings);
		act_manage_accounts_content_tv = (TextView) findViewById(R.id.act_account_settings_content_tv);
		act_personalset_name_content = (TextView) findViewById(R.id.act_personalset_name_content);
		act_manage_signature_content_tv = (TextView) findViewById(R.id.act_manage_signature_content_tv);
		act_manage_nickname_rl = (RelativeLayout) findViewById(R.id.act_manage_nickname_rl);
		act_manage_signature_rl = (RelativeLayout) findViewById(R.id.act_manage_signature_rl);
		// May be null when the extra is absent; onResume then skips the refresh, while the click
		// handlers still pass it on.
		_address = getIntent().getStringExtra("address");
		act_manage_nickname_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				// 跳转到编辑界面
				ManageEditActivity.gotoManageEditActivity(AccountSettingsActivity.this,
						getString(R.string.email_nikname), _address,
						act_personalset_name_content.getText().toString());
			}
		});
		act_manage_signature_rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转到编辑界面
				ManageEditActivity.gotoManageEditActivity(AccountSettingsActivity.this,
						getString(R.string.email_signture), _address,
						act_manage_signature_content_tv.getText().toString());
			}
		});
	}
	
	/** 每次回到界面时刷新显示 */
	@Override
	protected void onResume() {
		super.onResume();
		// Each field is set only when its stored value is non-null, so a missing nickname or
		// signature keeps whatever the text view showed before.
		if (null != _address) {
			act_manage_accounts_content_tv.setText(_address);
			TiMailAccount mailAccount = getMailAccount();
			if (null != mailAccount) {
				if (null != mailAccount.nickName)
					act_personalset_name_content.setText(mailAccount.nickName);
				if (null != mailAccount.signature)
					act_manage_signature_content_tv.setText(mailAccount.signature);
			}
		}
	}

	/**
	 * 获取邮箱帐户信息
	 * 
	 * @return
	 */
	private TiMailAccount getMailAccount() {
		// The preferences file is per user: REGISTER_DOMAIN, an underscore, then the current
		// userId, e.g. domain d and user 7 give d_7.
		String spName = Consts.REGISTER_DOMAIN + "_"
				+ LoginInfo.getInstance().userId;
		SharedPreferences sp = AccountSettingsActivity.this.getSharedPreferences(
				spName, Context.MODE_PRIVATE);
		String json = sp.getString(_address, "");
		// The stored value is a hex string; it is turned into bytes and deserialized into a
		// TiMailAccount, which onResume null-checks.
		return TiObjectConverter.getObject(TiMailAccount.class, TiHelperHex.getBytes(json));
	}
}
