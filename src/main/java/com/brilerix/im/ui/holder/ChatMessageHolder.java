/*
 * Draws one chat row, which can be a centred notice, a message on the peer side, or a message on
 * the self side. The adapter first stores the message with setMessage(TiChatMessage); nothing is
 * drawn until setSelectState, which records the selection flag and then calls the private
 * setMessage() to reset and redraw every part. showTimeStamp must come after that, since the reset
 * hides the stamp. The send state icon spins a shared static animation while a send is under way,
 * or shows a failure picture that offers a resend. Avatar taps use the user id stored as a view
 * tag, and select taps are passed on as a local broadcast.
 */
package com.brilerix.im.ui.holder;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.im.ui.item.Item_Chat_Message;
import com.brilerix.models.TiContactsMap;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ui.activities.ContactInfoActivity;
import com.brilerix.ui.controls.CropCircleTransformation;
import com.brilerix.ui.controls.TiChatMessageDisplay;
import com.brilerix.ui.dialogs.TiDialogConfirm;
import com.brilerix.utils.Consts;

public class ChatMessageHolder
		extends RecyclerView.ViewHolder {
	
	private static final int		HALF_DAY	= 1000 * 60 * 60 * 12;
	private static final int		ONE_DAY		= 1000 * 60 * 60 * 24;
	private static final int		ONE_HOUR	= 1000 * 60 * 60;
	
	/**
	 * One instance is shared by every holder: a full turn around the view's centre every 800 ms at
	 * constant speed, repeating forever.
	 */
	private static final RotateAnimation	animation	= new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	
	static {
		animation.setStartOffset(0);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		animation.setDuration(800);
	}
	
	private TextView		_timeStamp;
	private ImageView		_peerAvatarIv;
	private ImageView		_selfAvatarIv;
	private TextView		_messageNotifyTv;
	private RelativeLayout		_peerLayout;
	private RelativeLayout		_selfLayout;
	private Item_Chat_Message	_peerItem;
	private Item_Chat_Message	_selfItem;
	private ImageView		_selectIv;
	private ImageView		_state;
	private TextView		_peerNameTv;
	
	/**
	 * Must be set before setSelectState or any listener runs, since all of them read it without a
	 * null check.
	 */
	private TiChatMessage		_message;
	/**
	 * Holds -1, 0, 1 or 2 as set by setSelectState; any non-zero value puts the message item into
	 * select mode.
	 */
	private int			_selectState;
	
	public ChatMessageHolder(View itemView) {
		super(itemView);
		initFindView();
	}
	
	/**
	 * The avatar and select listeners are attached once here and stay with the recycled views;
	 * they read _message when clicked, so they act on whatever message is bound at that time.
	 */
	private void initFindView() {
		_selectIv = (ImageView) itemView.findViewById(R.id.holder_chat_message_select_iv);
		_timeStamp = (TextView) itemView.findViewById(R.id.holder_chat_message_timestamp_tv);
		_messageNotifyTv = (TextView) itemView.findViewById(R.id.holder_chat_message_notice_tv);
		_peerAvatarIv = (ImageView) itemView.findViewById(R.id.holder_chat_message_peer_avatar_iv);
		_peerNameTv = (TextView) itemView.findViewById(R.id.holder_chat_message_peer_name_tv);
		_selfAvatarIv = (ImageView) itemView.findViewById(R.id.holder_chat_message_self_avatar_iv);
		_peerLayout = (RelativeLayout) itemView.findViewById(R.id.holder_chat_message_peer_layout);
		_peerItem = (Item_Chat_Message) itemView.findViewById(R.id.holder_chat_message_peer_item);
		_selfLayout = (RelativeLayout) itemView.findViewById(R.id.holder_chat_message_self_layout);
		_selfItem = (Item_Chat_Message) itemView.findViewById(R.id.holder_chat_message_self_item);
		_state = (ImageView) itemView.findViewById(R.id.holder_chat_message_self_state);
		
		_peerItem.setDisplayImageOptions(new TiChatMessageDisplay(Consts.getDensity(BrilerixApplication.getInstance(), 10), TiChatMessageDisplay.SIDE_PEER));
		_selfItem.setDisplayImageOptions(new TiChatMessageDisplay(Consts.getDensity(BrilerixApplication.getInstance(), 10), TiChatMessageDisplay.SIDE_SELF));
		_peerItem.setBackgroundResId(R.drawable.background_chat_message_receive);
		_selfItem.setBackgroundResId(R.drawable.background_chat_message_send_green);
		
		_selfAvatarIv.setOnClickListener(avatarListener);
		_peerAvatarIv.setOnClickListener(avatarListener);
		
		_selectIv.setOnClickListener(selectListener);
	}
	
	/**
	 * Notice rows in selection mode become -1, so the icon is INVISIBLE and still holds its space,
	 * unlike GONE for 0; the final redraw needs _selectState already set, because the message item
	 * reads it.
	 */
	public void setSelectState(int flag) {
		if (flag != 0 && (_message.message.getId() == TiRequestMethod.GroupNotify || _message.message.getId() == TiRequestMethod.Notify)) {
			flag = -1;
		}
		_selectState = flag;
		switch (flag) {
		case -1:
			_selectIv.setVisibility(View.INVISIBLE);
			itemView.setOnClickListener(null);
			break;
		case 2:
			_selectIv.setSelected(true);
			_selectIv.setVisibility(View.VISIBLE);
			setSelectClick();
			break;
		case 1:
			_selectIv.setSelected(false);
			_selectIv.setVisibility(View.VISIBLE);
			setSelectClick();
			break;
		case 0:
			_selectIv.setVisibility(View.GONE);
			itemView.setOnClickListener(null);
			break;
		default:
			break;
		}
		setMessage();
	}
	
	/**
	 * Tapping anywhere on the row runs the icon's click, so it reaches selectListener.
	 */
	private void setSelectClick() {
		itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override public void onClick(View v) {
				_selectIv.performClick();
			}
		});
	}
	
	public void setMessage(TiChatMessage message) {
		_message = message;
	}
	
	/**
	 * If there is no body but header 11 holds -1, the body is set to the recall string, so later
	 * binds of the same message take the body branch.
	 */
	private void setMessage() {
		initAllView();
		if (_message.message.getId() == TiRequestMethod.Notify || _message.message.getId() == TiRequestMethod.GroupNotify || (_message.message.getHeader((byte) 11) != null &&
				_message.message.getHeader((byte) 11).getInt() == -1)) {
			_messageNotifyTv.setVisibility(View.VISIBLE);
			if (null != _message.message.getBody()) {
				_messageNotifyTv.setText(_message.message.getBody().getString());
			} else if (_message.message.getHeader((byte) 11) != null && _message.message.getHeader((byte) 11).getInt() == -1) {
				_message.message.setBody(BrilerixApplication.getInstance().getString(R.string.chat_activity_recall));
				_messageNotifyTv.setText(R.string.chat_activity_recall);
			}
		} else {
			// Any non-zero status draws the self side, and so does a sessionId equal to the user's
			// own id; only status 0 from another session draws the peer side and its name and
			// avatar.
			if (0 != _message.status || _message.sessionId == LoginInfo.getInstance().userId) {
				setSelfItem();
			} else {
				setPeerItem();
				isGroup();
			}
		}
		setMessageState(_message.status);
	}
	
	/**
	 * Holders are recycled, so every part is hidden first; otherwise both sides or an old state
	 * icon from an earlier row could stay visible.
	 */
	private void initAllView() {
		_timeStamp.setVisibility(View.GONE);
		_messageNotifyTv.setVisibility(View.GONE);
		_peerAvatarIv.setVisibility(View.GONE);
		_peerLayout.setVisibility(View.GONE);
		_selfAvatarIv.setVisibility(View.GONE);
		_selfLayout.setVisibility(View.GONE);
		_state.setVisibility(View.GONE);
	}
	
	private void setPeerItem() {
		_peerAvatarIv.setVisibility(View.VISIBLE);
		_peerLayout.setVisibility(View.VISIBLE);
		_peerItem.setSelectState(_selectState != 0);
		_peerItem.setMessage(_message);
	}
	
	private void setSelfItem() {
		_selfAvatarIv.setVisibility(View.VISIBLE);
		_selfLayout.setVisibility(View.VISIBLE);
		_selfItem.setSelectState(_selectState != 0);
		_selfItem.setMessage(_message);
		String avatarUrl = LoginInfo.getInstance().userInfo.getPicUrl();
		Glide.with(itemView.getContext()).load(avatarUrl).centerCrop().placeholder(R.drawable.img_defaulthead_nor).crossFade()
				.bitmapTransform(new CropCircleTransformation(itemView.getContext())).into(_selfAvatarIv);
		// The own user id is stored as a Long because avatarListener casts the tag back to Long.
		_selfAvatarIv.setTag(R.id.tag_first, Long.valueOf(LoginInfo.getInstance().userId));
	}
	
	/**
	 * In group rows the name is the member's non-empty nickname, then the contact name, then the
	 * digits of sourceId; with no member and no contact, sourceId 12345 shows as 12345. The
	 * placeholder member is not saved anywhere.
	 */
	private void isGroup() {
		if (_message.message.getId() == TiRequestMethod.GroupMessage || _message.message.getId() == TiRequestMethod.GroupNotify) {
			_peerNameTv.setVisibility(View.VISIBLE);
			TiGroupMember groupMember = TiGroupDb.getGroupMember(BrilerixApplication.getInstance(), _message.sessionId, _message.sourceId);
			if (null == groupMember) {
				groupMember = new TiGroupMember();
				groupMember.userId = _message.sourceId;
			}
			TiContactInfo contactInfo = TiContactsMap.get(_message.sourceId);
			groupMember.contactInfo = contactInfo;
			String name = null;
			if (null != groupMember.nickName && groupMember.nickName.length() > 0) {
				name = groupMember.nickName;
			} else if (null != contactInfo) {
				name = contactInfo.getName();
			}
			if (null != name) {
				_peerNameTv.setText(name);
			} else {
				_peerNameTv.setText(String.valueOf(_message.sourceId));
			}
			String avatarUrl = "";
			if (null != contactInfo) {
				avatarUrl = contactInfo.getPicUrl();
			}
			Glide.with(itemView.getContext()).load(avatarUrl).centerCrop().placeholder(R.drawable.img_defaulthead_nor).crossFade()
					.bitmapTransform(new CropCircleTransformation(itemView.getContext())).into(_peerAvatarIv);
			_peerAvatarIv.setTag(R.id.tag_first, _message.sourceId);
		} else {
			_peerNameTv.setVisibility(View.GONE);
			// A session id of 0 or below has no contact, so the row keeps the default picture and
			// the avatar tap finds no one.
			TiContactInfo contactInfo = TiContactsMap.get(_message.sessionId);
			String avatarUrl = contactInfo != null ? contactInfo.getPicUrl() : "";
			Glide.with(itemView.getContext()).load(avatarUrl).centerCrop().placeholder(R.drawable.img_defaulthead_nor).crossFade()
					.bitmapTransform(new CropCircleTransformation(itemView.getContext())).into(_peerAvatarIv);
			_peerAvatarIv.setTag(R.id.tag_first, Long.valueOf(contactInfo != null ? contactInfo.userId : _message.sessionId));
		}
	}
	
	/**
	 * Status 1 sent 10 s ago shows the spinner, while status 1 sent 45 s ago fails the 30000 ms
	 * test and falls through to the failure icon; other statuses leave the icon hidden.
	 */
	private void setMessageState(int status) {
		switch (status) {
		case 1:
			if (Math.abs(System.currentTimeMillis() - _message.dateTime) < 30 * 1000) {
				setStateSending();
				break;
			}
			// a message still sending after 30 seconds counts as failed
		case 3:
		case 4:
			setStateSendFailed();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Clears the spinner so the failure picture stays still, and makes a tap on it open the resend
	 * dialog.
	 */
	private void setStateSendFailed() {
		_state.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.pic_sendfailed));
		_state.setAnimation(null);
		_state.setVisibility(View.VISIBLE);
		_state.setOnClickListener(reSendListener);
	}
	
	private void setStateSending() {
		_state.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.chat_ic_wait_default));
		_state.setAnimation(animation);
		_state.startAnimation(animation);
		_state.setVisibility(View.VISIBLE);
	}
	
	public void showTimeStamp(long datetime) {
		_timeStamp.setVisibility(View.VISIBLE);
		_timeStamp.setText(getChatMessageTimeStamp(datetime));
	}
	
	/**
	 * Only the time is shown when the message is within 24 hours and has the same day of month as
	 * now; at 23:00 on the 14th, a message from 01:00 on the 14th shows only the time, but one
	 * from 23:30 on the 13th gets the full date. The pattern is 12-hour with a marker or 24-hour,
	 * following the device setting.
	 */
	private String getChatMessageTimeStamp(long dateTime) {
		long now = System.currentTimeMillis();
		String format = "a hh:mm";
		if (DateFormat.is24HourFormat(BrilerixApplication.getInstance())) {
			format = "kk:mm";
		}

		String nowDay = DateFormat.format("dd", now).toString();
		String day = DateFormat.format("dd", dateTime).toString();
		
		if (now - dateTime <= ONE_DAY && nowDay.equals(day)) {
			return DateFormat.format(format, dateTime).toString();
		} else {
			return DateFormat.format("yyyy年MM月dd日 " + format, dateTime).toString();
		}
	}

	/**
	 * A null tag or a user missing from TiContactsMap does nothing.
	 */
	private View.OnClickListener	avatarListener	= new View.OnClickListener() {
							@Override public void onClick(View v) {
								Long userId = (Long) v.getTag(R.id.tag_first);
								TiContactInfo contactInfo = TiContactsMap.get(userId);
								if (null != contactInfo) {
									ContactInfoActivity.goToContactInfoActivity(v.getContext(), contactInfo);
								}
							}
						};
	
	/**
	 * The selection is not changed here; the session and message ids are sent in a local broadcast
	 * for code elsewhere to act on.
	 */
	private View.OnClickListener	selectListener	= new View.OnClickListener() {
							@Override public void onClick(View v) {
								TiMessage request = new TiMessage((byte) 1);
								request.addHeader((byte) 1, _message.sessionId);
								request.addHeader((byte) 7, _message.messageId);
								TiBroadcast.sendLocalBroadcast(226, request);
							}
						};
	/**
	 * On confirm, the icon goes back to the spinner and a new request with the same method id is
	 * sent. All headers except types 3, 6 and 8 are copied, and the body is copied when present.
	 * Both response handlers are empty, so the icon changes again only when the row is redrawn and
	 * setMessageState reads the status again.
	 */
	private View.OnClickListener	reSendListener	= new View.OnClickListener() {
							@Override public void onClick(View v) {
								TiDialogConfirm dialog = new TiDialogConfirm(v.getContext(), new TiDialogConfirm.TiConfirmCallback() {
									
									@Override public void confirm() {
										setStateSending();
										TiRequest request = new TiRequest(_message.message.getId());
										for (TiHeader header : _message.message.getHeaders()) {
											switch (header.getType()) {
											case 3:
											case 6:
											case 8:
												break;
											default:
												request.addHeader(header);
												break;
											}
										}
										if (null != _message.message.getBody()) {
											request.setBody(_message.message.getBody());
										}
										TiBroadcast broadcast = TiBroadcast.create(request);
										broadcast.setEvent(new TiBroadcastEvent() {
											
											@Override public void responseReceived(TiBroadcast broadcast, TiResponse response) {
											
											}
											
											@Override public void timeOut(TiBroadcast broadcast) {
											
											}
										});
										broadcast.sendRequest();
									}
								});
								dialog.setOnlyContent(v.getContext().getString(R.string.dialog_message_resend_text));
								dialog.setButtonText(v.getContext().getString(R.string.cancel), v.getContext().getString(R.string.resend));
								dialog.show();
							}
						};
}
