/*
 * Shows one button for a group's cloud drive and drives it through a small state machine held in
 * _state. The group id and starting state come from the launching intent; state 1 labels the
 * button for disabling, -1 for enabling and 0 for retrying. Disabling and enabling first pass
 * through a confirmation dialog that sends -1 or 1, while retry sends 0 directly.
 * checkGroupCloudDrive sends a GroupService request, and its response or timeout callback updates
 * _state and redraws the button through setGroupCloudDriveState.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.network.GroupProcessor;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ui.dialogs.TiDialogConfirm;

public class GroupCloudDriveActivity extends SwipeBackActivity {
    private TextView _nextTv;
    private long _groupId;
    /**
     * Expected to hold -1, 0 or 1; setGroupCloudDriveState has no case for any other value and
     * leaves the button as it is.
     */
    private int _state;
    private TiDialogConfirm _noticeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_cloud_drive);
        _groupId = getIntent().getLongExtra("groupid", 0);
        _state = getIntent().getIntExtra("state", 0);
        // Without a group id the views are never bound and no listener is set, so the button does
        // nothing.
        if (_groupId == 0) {
            return;
        }
        initFindView();
        initListener();
        loadData();
    }


    private void initFindView() {
        _nextTv = (TextView) findViewById(R.id.act_group_cloud_drive_next_tv);
    }

    private void loadData() {
        setGroupCloudDriveState();
    }

    private void initListener() {
        _nextTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_state == 1){
                    showNoticeDialog(-1);
                }else if(_state == -1){
                    showNoticeDialog(1);
                }else{
                    checkGroupCloudDrive(0);
                }
            }
        });
    }

    private void setGroupCloudDriveState(){
        switch (_state){
            case -1:
                _nextTv.setText(R.string.enable_group_cloud);
                _nextTv.setBackgroundResource(R.drawable.background_group_cloud_drive_enable);
                break;
            case 1:
                _nextTv.setText(R.string.disable_group_cloud);
                _nextTv.setBackgroundResource(R.drawable.background_logout_btn);
                break;
            case 0:
                _nextTv.setText("重试");
                _nextTv.setBackgroundResource(R.drawable.background_group_cloud_drive_retry);
                break;
        }
    }

    private void checkGroupCloudDrive(final int type) {
        // While a request is pending the button is disabled and given the disabled background;
        // both callbacks enable it again, and setGroupCloudDriveState restores the background for
        // the current state.
        _nextTv.setEnabled(false);
        _nextTv.setBackgroundResource(R.drawable.background_group_cloud_drive_disable);
        TiRequest request = new TiRequest(TiRequestMethod.GroupService);
        request.addHeader((byte) 2, _groupId);
        request.addHeader((byte) 11,type);
        request.setEvent(GroupProcessor.EVENT_SET_GROUP_CLOUD_DRIVE);
        TiBroadcast broadcast = TiBroadcast.create(request);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                _nextTv.setEnabled(true);
                // A type 0 request maps the reply onto all three states: OK gives 1, code -5 gives
                // -1, and any other code gives 0.
                if(type == 0){
                    if(response.getResponseCode() == TiResponseCode.OK){
                        _state = 1;
                    }else if(response.getResponseCode() == -5){
                        _state = -1;
                    }else{
                        _state = 0;
                    }
                }else{
                    // A set request changes _state only on OK, to the requested value; any other
                    // code keeps the old state and just restores its look.
                    if(response.getResponseCode() == TiResponseCode.OK){
                        _state = type;
                    }
                }
                setGroupCloudDriveState();
            }

            @Override
            public void timeOut(TiBroadcast broadcast) {
                // A timeout always falls back to state 0, so the button offers a retry.
                _nextTv.setEnabled(true);
                _state = 0;
                setGroupCloudDriveState();
            }
        });
        broadcast.sendRequest();
    }

    /**
     * type is the state to request: 1 picks the enable text, and any other value the disable text.
     */
    private void showNoticeDialog(final int type){
        _noticeDialog = new TiDialogConfirm(this, new TiDialogConfirm.TiConfirmCallback() {
            @Override
            public void confirm() {
                // The request is sent before the dialog closes; the dialog is kept in
                // _noticeDialog so dismissNoticeDialog can reach it.
                checkGroupCloudDrive(type);
                dismissNoticeDialog();
            }
        });
        _noticeDialog.setOnlyContent(getString(type == 1 ? R.string.dialog_enable_group_cloud_text : R.string.dialog_disable_group_cloud_text));
        // The confirm button reuses the main button's current label, so it reads the same as the
        // action the user tapped.
        _noticeDialog.setButtonText(getString(R.string.cancel), _nextTv.getText().toString());
        _noticeDialog.show();
    }
    private void dismissNoticeDialog(){
        if (_noticeDialog != null && _noticeDialog.isShowing()){
            _noticeDialog.dismiss();
        }
    }
}
