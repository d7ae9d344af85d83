package com.brilerix.im.ui.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.ticommon.tiutil.TiDateFormatter;

public class Item_Chat_List extends RelativeLayout {
	private TiChatListModel _model;

	public Item_Chat_List(Context context) {
		super(context);
		init();
	}

	public ImageView avatar;
	public ImageView groupMark;
	public TextView name;
	public TextView message;
	public TextView date;
	private ImageView status;
	private Item_Message_Reminder reminder;
	private View mutePoint;

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.item_chat_list, this);
		avatar = (ImageView) this.findViewById(R.id.item_chatlist_avatar_img);
		groupMark = (ImageView) this.findViewById(R.id.item_chatlist_avatar_group_mark);
		name = (TextView) this.findViewById(R.id.item_chatlist_name_tv);
		status = (ImageView)findViewById(R.id.item_chatlist_message_status_iv);
		message = (TextView) this.findViewById(R.id.item_chatlist_message_tv);
		date = (TextView) this.findViewById(R.id.item_chatlist_date_tv);
		this.reminder = (Item_Message_Reminder) findViewById(R.id.item_chatlist_reminder);
		this.mutePoint = findViewById(R.id.item_chatlist_mute_point);
	}

	/**
	 *
	 * @param status message status code: 1 shows the sending icon, 3 and 4 the failed icon
	 */
	public void setStatus(Integer status) {
		this.status.setVisibility(View.GONE);
		if (status != null) {
			if (status == 1) {
				this.status.setVisibility(View.VISIBLE);
				this.status.setImageResource(R.drawable.chat_ic_sending_default);
			} else if (status == 3 || status == 4) {
				this.status.setVisibility(View.VISIBLE);
				this.status.setImageResource(R.drawable.chat_ic_failsend_default);
			}
		}
	}

	public void setGroupMark(int visible) {
		this.groupMark.setVisibility(visible);
	}

	public void setIsTop(boolean isTop) {
		this.setSelected(isTop);
	}

	public void setReminderCount(int count) {
		this.reminder.setReminderCount(count);
	}

	public void setMute(boolean mute){
		if(mute){
			Drawable drawable= ContextCompat.getDrawable(getContext(),R.drawable.list_ic_mute_nor);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			name.setCompoundDrawables(null, null, drawable, null);
		}else{
			name.setCompoundDrawables(null, null, null, null);
		}
	}

	public void setMutePoint(int visible) {
		this.mutePoint.setVisibility(visible);
	}

	public void name(String name) {
		this.name.setText(name);
	}

	public void message(String message) {
		this.message.setText(message);
	}

	private final long ONE_DAY = 1000 * 60 * 60 * 24;
	private final String TODAY_FORMAT = "HH:mm";
	private final String LONG_TIME_FORMAT = "dd/MM/yyyy";

	public void setTime(long time) {
		long now = System.currentTimeMillis();
		long diff = now - time;
		String dateString = null;
		if (Math.abs(diff) < ONE_DAY && TiDateFormatter.format(now, "dd").equals(TiDateFormatter.format(time, "dd"))) {
			dateString = TiDateFormatter.format(time, TODAY_FORMAT);
		} else if (diff < ONE_DAY * 2
				&& TiDateFormatter.format(now - ONE_DAY, "dd").equals(TiDateFormatter.format(time, "dd"))) {
			dateString = getContext().getString(R.string.date_yesterday);
		} else {
			dateString = TiDateFormatter.format(time, LONG_TIME_FORMAT);
		}
		date.setText(dateString);
	}
}
