/*
 * A top banner that reports the progress of sending a mail, driven entirely by setState with a
 * status constant and the mail's random key. SENDING shows the bar with a Cancel link and
 * remembers the key. The Cancel link switches to CANCEL_SENDING and asks MailWorker to cancel that
 * key. Final states swap the icon and text and schedule the bar to hide after three seconds
 * through the Handler, and a new SENDING clears any hide still pending. One static rotation
 * animation spins the wait icon while a cancel is in progress.
 */
package com.brilerix.ui.controls;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.network.MailWorker;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.utils.FileUtils;

/**
 * 顶部弹出框
 * 
 */

public class Item_Top_Toast extends RelativeLayout {
	public static int SENDNOTNET = -1;
	public static int SENDING = 0;
	public static int SENT_SUCCESSFULLY = 1;
	public static int CANCEL_SENDING = 2;
	public static int CANCEL_SAVEDRAFT = 3;
	public static int SENT_FAILURE_SAVEDRAFT = 4;
	public static int SENT_FAILURE_OVERSIZE = 5;

	/**
	 * Holds the delayed hide runnables. SENDING removes them, so a hide scheduled for the previous
	 * mail cannot close the banner of the new one.
	 */
	private Handler _handler;

	public Item_Top_Toast(Context context) {
		super(context);
		initView();
	}

	public Item_Top_Toast(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public Item_Top_Toast(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private ImageView item_toast_iv;
	private TextView item_toast_content_tv;
	private TextView item_toast_right_tv;
	private RelativeLayout item_toast_rl;
	private String _randomKey;

	private void initView() {
		_handler = new Handler();
		LayoutInflater.from(getContext()).inflate(R.layout.item_top_toast,
				this, true);
		item_toast_iv = (ImageView) findViewById(R.id.item_toast_iv);
		item_toast_content_tv = (TextView) findViewById(R.id.item_toast_content_tv);
		item_toast_right_tv = (TextView) findViewById(R.id.item_toast_right_tv);
		item_toast_rl = (RelativeLayout) findViewById(R.id.item_toast_rl);

		item_toast_right_tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The banner switches to the cancelling state before the request goes out. The
				// callback ignores the response, so any later state has to come from a separate
				// setState call.
				setState(CANCEL_SENDING, 0 , _randomKey);
				MailWorker.cancelSendMail(_randomKey, new TiCallback<TiResponse>() {
					@Override
					public void process(TiResponse res) {
					}
				});
			}

		});
	}

	/**
	 * Shared by every instance. It makes one turn from 0 to 359 degrees around the view's center
	 * every 800 ms, at constant speed, repeating without end.
	 */
	private final static RotateAnimation animation;
	static {
		animation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF,
				0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		animation.setStartOffset(0);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		animation.setDuration(800);
	}

	public void setState(int status, long size , String randomKey) {
		// SENDNOTNET is handled before the key check, so it updates the banner for any key, even
		// null. It only schedules the hide.
		if (status == SENDNOTNET){
			item_toast_iv.setImageResource(R.drawable.email_ic_error_default);
			item_toast_iv.setAnimation(null);
			item_toast_content_tv.setText(getContext().getString(
					R.string.send_failure));
			item_toast_right_tv.setVisibility(GONE);
			setVisibility();
			return;
		}

		// Only SENDING adopts a new key. Later states with a different key are dropped, so updates
		// for an earlier mail, or for one whose SENDING this view never saw, cannot overwrite the current one.
		if (status == SENDING){
			_randomKey = randomKey;
		}

		if (_randomKey == null || !_randomKey.equals(randomKey)){
			return;
		}
		// The case labels are the literal values of the status constants. States 1, 3, 4 and 5 do
		// not make the bar visible: they change what an earlier SENDING or CANCEL_SENDING put on
		// screen, then schedule the hide.
		switch (status) {
		case 0: // 发送中
			_handler.removeCallbacksAndMessages(null);
			item_toast_iv.setImageResource(R.drawable.email_ic_send_default);
			item_toast_iv.setAnimation(null);
			item_toast_content_tv.setText(getContext().getString(
					R.string.sending));
			item_toast_right_tv.setVisibility(VISIBLE);
			item_toast_right_tv.setText(getContext().getString(R.string.cancel));
			item_toast_rl.setVisibility(VISIBLE);
			break;
		case 2: // 取消发送中
			item_toast_iv.setImageResource(R.drawable.email_ic_wait_default);
			item_toast_content_tv.setText(getContext().getString(
					R.string.cancel_send));
			item_toast_iv.setAnimation(animation);
			item_toast_iv.startAnimation(animation);
			item_toast_right_tv.setVisibility(GONE);
			item_toast_rl.setVisibility(VISIBLE);
			break;
		case 1:// 发送成功
			item_toast_iv.setImageResource(R.drawable.email_ic_success_default);
			item_toast_iv.setAnimation(null);
			item_toast_content_tv.setText(getContext().getString(
					R.string.send_success));
			item_toast_right_tv.setVisibility(GONE);
			setVisibility();
			break;
		case 3: // 取消成功
			item_toast_iv.setImageResource(R.drawable.email_ic_success_default);
			item_toast_iv.setAnimation(null);
			item_toast_content_tv.setText(getContext().getString(
					R.string.cancel_send_success));
			item_toast_right_tv.setVisibility(GONE);
			setVisibility();
			break;

		case 4:// 发送失败
			item_toast_iv.setImageResource(R.drawable.email_ic_error_default);
			item_toast_iv.setAnimation(null);
			item_toast_content_tv.setText(getContext().getString(
					R.string.send_failure));
			item_toast_right_tv.setVisibility(GONE);
			setVisibility();
			break;
		case 5:// 发送失败,附件过大
			item_toast_iv.setImageResource(R.drawable.email_ic_error_default);
			item_toast_iv.setAnimation(null);
			// The attachment error text gets the size appended. A positive size is formatted by
			// FileUtils.FormatFileSize, and zero or a negative size appends the fixed text 0B.
			item_toast_content_tv.setText(getContext().getString(
					R.string.attachment_size_error)
                    + (size > 0 ? FileUtils.FormatFileSize(size) : "0B"));
			item_toast_right_tv.setVisibility(GONE);
			setVisibility();
			break;
		}
	}

    /**
     * Hides the bar 3000 ms after the call. The name refers to this delayed hide, not to showing
     * the view.
     */
    private void setVisibility(){
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                item_toast_rl.setVisibility(GONE);
            }
        },3000);
    }
}
