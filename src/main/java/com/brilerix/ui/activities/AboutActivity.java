/*
 * Shows the about screen: onCreate inflates the layout, looks up the version text view, then fills
 * it with the string Consts.getVersionString builds for this context.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.utils.Consts;

/**
 * 类说明：关于
 */
public class AboutActivity extends SwipeBackActivity {
	/**
	 * 显示版本
	 */
	private TextView _appVersionTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		initFindView();
		initListener();
		loadData();
	}

	private void initFindView() {
		_appVersionTv = (TextView) findViewById(R.id.act_about_version_tv);
	}

	private void initListener() {

	}

	/**
	 * Runs after initFindView, so _appVersionTv is already bound here.
	 */
	private void loadData() {
		String content = Consts.getVersionString(this);
		_appVersionTv.setText(content);
	}
}
