/*
 * A login password field whose content comes only from the edit_login_password layout, which each
 * constructor inflates into this RelativeLayout. The class adds no behavior of its own.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.brilerix.R;

/**
 * 登录密码组件
 */

public class LoginPasswordEditText extends RelativeLayout {
	public LoginPasswordEditText(Context context) {
        super(context);
        initView();
    }

    public LoginPasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoginPasswordEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.edit_login_password, this, true);
    }
}
