package com.brilerix.im.ui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;

public class Item_Message_Reminder extends RelativeLayout {
	private TextView _counterTextView;
	private static final String MORE = "99+";

	public Item_Message_Reminder(Context context) {
		super(context);
		initFindView();
	}

	public Item_Message_Reminder(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFindView();
	}

	private void initFindView() {
		LayoutInflater.from(getContext()).inflate(R.layout.item_message_reminder, this);
		_counterTextView = (TextView) this.findViewById(R.id.message_reminder_textview);
	}

	public void setReminderCount(int reminderCount) {
		if (reminderCount > 99) {
			_counterTextView.setText(MORE);
		} else {
			_counterTextView.setText(String.valueOf(reminderCount));
		}
		if (reminderCount <= 0) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
		}
	}
}
