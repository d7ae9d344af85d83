/*
 * Shows three switches, for system notifications, sound and vibration, each loaded from a disable
 * flag in LoginInfo. Flipping a switch does not change LoginInfo here; it sends a TiMessage over
 * broadcast id 33. The listener registered on that same id reloads LoginInfo and redraws the
 * switches whenever a message arrives. The listener is registered in onCreate and removed in
 * onDestroy.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.brilerix.R;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ui.controls.TiSwitchButton;

/**
 * 通知设置
 */

public class NotificationsSettingActivity extends SwipeBackActivity {

    private LinearLayout _detailsLayout;
    private TiSwitchButton _notificationsEnableTv;
    private TiSwitchButton _soundSwitch;
    private TiSwitchButton _vibrateSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_setting);
        // The listener uses the id that setLoginMark sends to, and this same object is the one
        // unregistered in onDestroy.
        TiBroadcast.registerBroadcastListener(33, notificationsListener);
        initFindView();
        initListener();
        initLoad();
    }

    private void initFindView() {
        _notificationsEnableTv = (TiSwitchButton) findViewById(R.id.act_notifications_setting_enable_tv);
        _soundSwitch = (TiSwitchButton) findViewById(R.id.act_notifications_setting_sound_switch);
        _vibrateSwitch = (TiSwitchButton) findViewById(R.id.act_notifications_setting_vibrate_switch);

        _detailsLayout = (LinearLayout) findViewById(R.id.act_notifications_setting_layout);
    }

    private void initListener() {
        // 标记位：4 通知，8 声音，16 震动；1 表示禁用
        _notificationsEnableTv.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A checked switch sends 0 and an unchecked one sends 1, because each mark records
                // a disable state.
                setLoginMark(LoginInfo.DISABLE_SYSTEM_NOTIFICATION, isChecked ? 0 : 1);
            }
        });
        _soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setLoginMark(LoginInfo.DISABLE_SYSTEM_NOTIFICATION_SOUND, isChecked ? 0 : 1);
            }
        });
        _vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setLoginMark(LoginInfo.DISABLE_SYSTEM_NOTIFICATION_VIRBATE, isChecked ? 0 : 1);
            }
        });
    }

    private void initLoad(){
        // The marks are disable flags, so a set mark means the switch shows off.
        boolean notificationEnable = !LoginInfo.getInstance().checkMark(LoginInfo.DISABLE_SYSTEM_NOTIFICATION);
        _notificationsEnableTv.setChecked(notificationEnable);
        if(notificationEnable){
            _detailsLayout.setVisibility(View.VISIBLE);
            _soundSwitch.setChecked(!LoginInfo.getInstance().checkMark(LoginInfo.DISABLE_SYSTEM_NOTIFICATION_SOUND));
            _vibrateSwitch.setChecked(!LoginInfo.getInstance().checkMark(LoginInfo.DISABLE_SYSTEM_NOTIFICATION_VIRBATE));
        }else{
            // With notifications off, the detail rows are hidden and the sound and vibrate
            // switches are not re-read.
            _detailsLayout.setVisibility(View.GONE);
        }
    }

    private void setLoginMark(int mark,int disable){
        // The mark travels as a long header and the disable value as an int header; the change is
        // sent out, not applied locally.
        TiMessage message = new TiMessage((byte) 1);
        message.addHeader((byte) 7, (long) mark);
        message.addHeader((byte) 11, disable);
        TiBroadcast.sendRemoteBroadcast(33,message);
    }

    private TiBroadcastListener notificationsListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage message) {
            // LoginInfo is reloaded before initLoad so the switches and the detail layout reflect
            // the updated marks.
            LoginInfo.reload();
            initLoad();
        }
    };

    @Override
    protected void onDestroy() {
        // Removes the listener so later messages no longer reload this destroyed screen's views.
        TiBroadcast.unRegisterBroadcastListener(33, notificationsListener);
        super.onDestroy();
    }


}
