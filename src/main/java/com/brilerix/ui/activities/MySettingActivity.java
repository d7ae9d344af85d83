/*
 * Settings hub whose rows open other screens, plus a speaker switch and two guarded actions. The
 * speaker switch is read from, and written straight back to, AmrDecoder's speaker state. The
 * password row asks for the current password first when PasswordAlreadySettedSP reports that one
 * is set. The clear-history row sends a delete-all request over TiBroadcast only after the user
 * confirms in a dialog, and reports success with a toast.
 */
package com.brilerix.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.symera.tiemu.utils.AmrDecoder;
import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ui.controls.TiSwitchButton;
import com.brilerix.ui.dialogs.NoticeDialog;
import com.brilerix.ui.dialogs.PasswordInputDialog;
import com.brilerix.ui.dialogs.TiDialogConfirm;
import com.brilerix.utils.PasswordAlreadySettedSP;

/**
 * 通用设置
 */

public class MySettingActivity extends SwipeBackActivity {

    private RelativeLayout _notificationsLayout;//通知
    private RelativeLayout _languageLayout;//只是跳转  语言界面
    private RelativeLayout _blockedListLayout;
    private RelativeLayout _setPasswordLayout;
    private RelativeLayout _cleanStorageSpaceLayout;
    private RelativeLayout _cleanChatHistoryLayout;
    private RelativeLayout _setDownloadPathLayout;
    private TiSwitchButton _turnOffSpeakerSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_setting);
        initFindView();
        initListener();
    }

    private void initFindView() {
        // Each view is looked up once here; initListener attaches to these fields, so onCreate
        // must call this first.
        _notificationsLayout = (RelativeLayout) findViewById(R.id.act_my_setting_notifications_layout);
        _languageLayout = (RelativeLayout) findViewById(R.id.act_my_setting_language_layout);
        _turnOffSpeakerSwitch = (TiSwitchButton) findViewById(R.id.act_contactsetting_turn_off_speaker_switch);
        _blockedListLayout = (RelativeLayout) findViewById(R.id.act_my_setting_blocked_list_layout);
        _setPasswordLayout = (RelativeLayout) findViewById(R.id.act_my_setting_set_pasword_layout);
        _cleanStorageSpaceLayout = (RelativeLayout) findViewById(R.id.act_my_setting_clean_storage_space_layout);
        _cleanChatHistoryLayout = (RelativeLayout) findViewById(R.id.act_my_setting_clean_chat_history_layout);
        _setDownloadPathLayout = (RelativeLayout) findViewById(R.id.act_my_setting_set_download_path_layout);

        // The switch is set before initListener attaches its listener, so this first sync does not
        // call setSpeakerState.
        _turnOffSpeakerSwitch.setChecked(AmrDecoder.getSpeakerState());
    }

    private void initListener() {
        //通知设置
        _notificationsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, NotificationsSettingActivity.class);
                context.startActivity(intent);
            }
        });

        //语言设置
        _languageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, SetLanguageActivity.class);
                context.startActivity(intent);
            }
        });

        //关闭扬声器
        _turnOffSpeakerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every toggle is written straight through to AmrDecoder, with no confirm step.
                AmrDecoder.setSpeakerState(isChecked);
            }
        });

        //密码设置
        _setPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // With a password already set, the current one must be entered first: success
                // opens SetPasswordActivity, and failure shows a notice with the error text and
                // stays here. With none set, SetPasswordActivity opens directly.
                if (PasswordAlreadySettedSP.getPwdState()) {  // 已经设置过密码
                    new PasswordInputDialog(v.getContext(), new PasswordInputDialog.callback() {
                        @Override
                        public void callback(boolean isSuccess) {
                            if (isSuccess) {
                                v.getContext().startActivity(new Intent(v.getContext(), SetPasswordActivity.class));
                            } else {
                                NoticeDialog noticeDialog = new NoticeDialog(v.getContext());
                                noticeDialog.setContentText(getString(R.string.dialog_current_password_error_text));
                                noticeDialog.show();
                            }
                        }
                    }).show();

                }else {
                    v.getContext().startActivity(new Intent(v.getContext(), SetPasswordActivity.class));
                }
            }
        });

        //清理存储空间
        _cleanStorageSpaceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, CleanUpStorageSapceActivity.class);
                context.startActivity(intent);
            }
        });

        //黑名单
        _blockedListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, BlockContactListActivity.class);
                context.startActivity(intent);
            }
        });

        //清空聊天记录
        _cleanChatHistoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanChatHistory();
            }
        });
    }

    /**
     * Builds a confirm dialog and sends nothing unless confirm runs. On confirm, a Service-method
     * TiRequest carrying SERVICE_DELETE_CHAT_ALL_MESSAGE is wrapped in a TiBroadcast and sent.
     */
    private void cleanChatHistory() {
        TiDialogConfirm dialog=new TiDialogConfirm(this, new TiDialogConfirm.TiConfirmCallback() {
            @Override
            public void confirm() {
                //发送清空聊天记录的请求
                TiRequest request = new TiRequest(TiRequestMethod.Service);
                request.setEvent(TiBroadcast.SERVICE_DELETE_CHAT_ALL_MESSAGE);


                // The broadcast built from the request carries the reply handler set below; only
                // sendRequest sends it.
                TiBroadcast broadcast = TiBroadcast.create(request);
                broadcast.setEvent(new TiBroadcastEvent() {
                    @Override
                    public void timeOut(TiBroadcast tiBroadcast) {}
                    @Override
                    public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {
                        // Any response shows the success toast; its content is not inspected.
                        BrilerixApplication.getInstance().shortToast(MySettingActivity.this.getString(R.string.clean_chat_success));
                    }
                });
                broadcast.sendRequest();

            }
        });

        dialog.setOnlyContent(getString(R.string.dialog_clean_chat_history_text));
        // show comes last so the dialog opens with its text and button labels already set.
        dialog.setButtonText(getString(R.string.cancel),getString(R.string.clean));
        dialog.show();
    }
}
