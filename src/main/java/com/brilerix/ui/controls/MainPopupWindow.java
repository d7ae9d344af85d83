/*
 * The action-bar menu of the chat list, offering new chat, new email, a cloud entry and the
 * transfer list. show drops the window below an anchor view and dims the host Activity's window to
 * 0.8 alpha. The dismiss listener restores full alpha, so every way of closing the window, by a
 * menu tap or an outside touch, undoes the dimming. One click listener dispatches on the tapped
 * view's id and dismisses the window afterward. _context must be an Activity, since both the
 * dimming and the restore cast it.
 */
package com.brilerix.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.models.TiContactsMap;
import com.brilerix.ui.activities.MultipleChoiceActivity;
import com.brilerix.ui.activities.NewEmailActivity;
import com.brilerix.ui.activities.TransmissionActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 聊天列表ActionBar右侧点击出显示的弹出框
 */
public class MainPopupWindow extends PopupWindow {

	private final TextView newChatTv;
	private final TextView newEmailTv;
	private final TextView newCloudTv;
	private final TextView transmissionTv;

	private OnDismissListener dismissListener = new OnDismissListener() {
		@Override
		public void onDismiss() {
			setAlpha(false);
		}
	};

	private Context _context;
    private View.OnClickListener popWindowListener = new View.OnClickListener() {

		@SuppressWarnings("static-access")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.popwindow_chat_list_new_chat_tv:
                // chioces refers to TiContactsMap.List itself, so the loop removes the logged-in
                // user from that shared list. The break right after remove is needed: continuing a
                // for-each over an ArrayList after a removal throws
                // ConcurrentModificationException.
                ArrayList<TiContactInfo> chioces = TiContactsMap.List;
                for(TiContactInfo info : chioces){
                    if(info.userId == LoginInfo.getInstance().userId){
                        chioces.remove(info);
                        break;
                    }
                }

                // The current user is passed as already selected, so the new group includes its
                // creator even though the creator was taken out of the choices.
                HashMap<Long , TiContactInfo> selected = new HashMap<>();
                selected.put(LoginInfo.getInstance().userId, LoginInfo.getInstance().userInfo);

				MultipleChoiceActivity.goToMultipleChoiceActivity(_context,
						MultipleChoiceActivity.STATE_CREATE_GROUP,
						-1,
						chioces,
						new LinkedHashMap<Long, TiChatListModel>(),
                        selected);
				break;
			case R.id.popwindow_chat_list_new_email_tv:
				Intent intentNewEmail = new Intent(_context,
						NewEmailActivity.class);
				intentNewEmail.putExtra("MAIN_ACTIVITY", true);
				_context.startActivity(intentNewEmail);
				break;
			// The cloud entry starts nothing. The tap still closes the menu, because dismiss runs
			// after the switch.
			case R.id.popwindow_chat_list_new_cloud_tv:
				break;
			case R.id.popwindow_chat_list_transmission_tv:
				Intent intent = new Intent(_context, TransmissionActivity.class);
				_context.startActivity(intent);
				break;

			}
			dismiss();

		}
	};

	public MainPopupWindow(Context context) {
		_context = context;
		View view = LayoutInflater.from(_context).inflate(
				R.layout.popupwindow_chat_list, null);
		newChatTv = (TextView) view
				.findViewById(R.id.popwindow_chat_list_new_chat_tv);
		newEmailTv = (TextView) view
				.findViewById(R.id.popwindow_chat_list_new_email_tv);
		newCloudTv = (TextView) view
				.findViewById(R.id.popwindow_chat_list_new_cloud_tv);
		transmissionTv = (TextView) view
				.findViewById(R.id.popwindow_chat_list_transmission_tv);
		newChatTv.setOnClickListener(popWindowListener);
		newEmailTv.setOnClickListener(popWindowListener);
		newCloudTv.setOnClickListener(popWindowListener);
		transmissionTv.setOnClickListener(popWindowListener);
		setOnDismissListener(dismissListener);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new BitmapDrawable());
	}

	/**
	 * true sets the window alpha to 0.8 and false sets it back to 1. Both branches read the
	 * attributes, change them and write them back, because changes to the LayoutParams take effect
	 * only through setAttributes.
	 */
	private void setAlpha(boolean flag) {
		if (flag) {
			WindowManager.LayoutParams params = ((Activity) _context)
					.getWindow().getAttributes();
			params.alpha = 0.8f;
			((Activity) _context).getWindow().setAttributes(params);
		} else {
			WindowManager.LayoutParams params = ((Activity) _context)
					.getWindow().getAttributes();
			params.alpha = 1f;
			((Activity) _context).getWindow().setAttributes(params);
		}
	}

	public void show(View v) {
		showAsDropDown(v, 0, 0);
		setAlpha(true);
	}
}
