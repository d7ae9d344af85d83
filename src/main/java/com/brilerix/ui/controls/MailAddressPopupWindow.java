/*
 * A drop-down that lists the logged-in user's main email addresses as radio buttons and preselects
 * the one matching the given address. It passes the picked address to the callback, then dismisses
 * itself.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.brilerix.R;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;

/**
 * 新建邮件，点击昵称显示的弹出框
 */
public class MailAddressPopupWindow extends PopupWindow {
	private Context _context;
	private ArrayList<String> _list;
	private TiRadioButtonGroup buttonGroup;
	private TiCallback<String> _callback;
	/**
	 * The radio group reports an index into _list. That is the same list given to setRadioArray,
	 * so the index maps straight back to an address.
	 */
	private TiCallback<Integer> buttonGroupCallback = new TiCallback<Integer>() {
		@Override
		public void process(Integer index) {
			_callback.process(_list.get(index));
			dismiss();
		}
	};

	public MailAddressPopupWindow(Context context , String mail , TiCallback<String> callback) {
		_context = context;
		_callback = callback;

        _list = LoginInfo.getInstance().userInfo.mainEmail;

		View view = LayoutInflater.from(_context).inflate(R.layout.popupwindow_newemail, null);
		buttonGroup = (TiRadioButtonGroup)view.findViewById(R.id.popupwindow_rbg);
		buttonGroup.setRadioArray(_list , buttonGroupCallback);


        // There is no break, so select is called for every match and the last matching address is
        // selected last. If nothing matches, no address is preselected.
        for (int i=0 ; i<_list.size() ; i++){
			if (_list.get(i).equals(mail)){
				buttonGroup.select(i);
			}
		}

		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new BitmapDrawable());
		WindowManager.LayoutParams wl = new WindowManager.LayoutParams();
		wl.alpha = 0.6f;
	}

	public void show(View v) {
		showAsDropDown(v, 0,0);
	}
}
