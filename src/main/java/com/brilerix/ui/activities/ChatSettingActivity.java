/*
 * Shows and edits the settings of one chat session, which is either a one-to-one chat with a
 * contact or a group chat, as chosen by the intent extras. onCreate runs initIntent, initFindView,
 * initListener and loadData in that order. loadData reads the contact or the group and its
 * members, and finally the chat-list model that backs the pin and mute switches and the history
 * screens. Group actions (rename, avatar, add or kick members, quit or disband) go through
 * GroupProcessor or TiBroadcast service requests; their callbacks post to _handler and call
 * loadData again on success. The avatar change is a chain of activity results (camera or gallery,
 * then crop, then upload), and every step reads or writes the file named by UPDATE_AVATAR_PATH.
 */
package com.brilerix.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiContactDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.im.util.TiPermissionManager;
import com.brilerix.models.TiMediaData;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.models.TiContactsMap;
import com.brilerix.network.GroupProcessor;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.adapters.GroupMemberAdapter;
import com.brilerix.ui.controls.CropCircleTransformation;
import com.brilerix.ui.controls.TiSwitchButton;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.ui.dialogs.EmailAddTagDialog;
import com.brilerix.ui.dialogs.TiDialogConfirm;
import com.brilerix.ui.dialogs.TiDialogGlobal;
import com.brilerix.ui.holders.InboxHolder;
import com.brilerix.utils.Consts;
import com.brilerix.utils.TiFileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 聊天设置
 */

public class ChatSettingActivity extends SwipeBackActivity {

    private TiToolbar _toolbar;
    private ImageView _avatarIv;
    private ImageView _createGroupIv;
    private TextView _nameTv;
    private TextView _groupNameTv;

    /**
     * Both switches mirror the Integer flags isTop and mute of _chatListModel, where 1 means on
     * and 0 or null means off; their listeners send one request for each change that differs from
     * the model.
     */
    private TiSwitchButton _muteSwitch;
    private TiSwitchButton _topSwitch;

    private ImageView _setGroupNameIv;
    private ImageView _chatImagesHistoryIv;
    private ImageView _chatFilesHistoryIv;
    private ImageView _chatEmailsHistoryIv;
    private TextView _deleteChatMessageTv;

    private TextView _groupMemberTagTv;
    private GridView _groupMembersGridView;

    private ImageView _kickMemberIv;
    private ImageView _addMemberIv;
    private ImageView _groupMemberCountIv;
    private TextView _groupMemberCountTv;

    private TextView _quitGroupTv;

    private RelativeLayout _groupCloudDriveLayout;

    private View _groupDivider;
    private View _groupMemberSettingDivider;

    private RelativeLayout _groupMemberSettingLayout;
    private LinearLayout _groupSettingLayout;

    /**
     * Created in onCreate on the main thread; GroupProcessor and TiBroadcast callbacks post
     * through it before they touch views or call loadData.
     */
    private Handler _handler;

    private TextView _groupCloudDriveStateTv;

    /**
     * Read from the "session_id" extra, with -1 when absent. For a group it is the group id given
     * to TiGroupDb and GroupProcessor; for a one-to-one chat it is the id given to
     * TiContactDb.getContact.
     */
    private long sessionId;
    /**
     * From the "is_group" extra, false when absent; it picks which views initFindView shows, which
     * data loadData reads and what a tap on the avatar does.
     */
    private boolean isGroup;

    /**
     * Set at the end of each loadData by initChatListModel. Requests serialize it into header 10,
     * and the switch listeners change its isTop and mute in place before sending, so it holds the
     * value last sent or restored.
     */
    private TiChatListModel _chatListModel;

    /**
     * Built on the first showGroupAvatarDialog call and reused afterwards; dismissAvatarDialog
     * closes it.
     */
    private AlertDialog _groupAvatarDialog;

    /**
     * KICK and ADD come back from MultipleChoiceActivity; GALLERY, CAMERA and ZOOM form the avatar
     * chain handled in onActivityResult. REQUEST_CODE_KICK_MEMBER is also passed to
     * TiPermissionManager.checkPermission for the camera, and onRequestPermissionsResult matches
     * on the permission name rather than on the request code.
     */
    private final int REQUEST_CODE_KICK_MEMBER = 100;
    private final int REQUEST_CODE_ADD_MEMBER = 200;
    private final int REQUEST_CODE_GALLERY = 300;
    private final int REQUEST_CODE_CAMERA = 400;
    private final int REQUEST_CODE_ZOOM = 500;
    /**
     * Null until showGroupAvatarDialog assigns a fresh random file name under the user data path.
     * The camera writes its photo there, startPhotoZoom copies a picked image there on SDK 24 and
     * above, the crop writes its result there, and uploadAvatar sends that file. Each step needs
     * the same value, so it must not change between opening the dialog and the upload.
     */
    private String UPDATE_AVATAR_PATH;

    /**
     * Filled only on the group branch of loadData, where null from the database becomes an empty
     * list. The kick and add handlers iterate it, so they rely on loadData having run for a group
     * first.
     */
    private List<TiGroupMember> groupMembers;

    /**
     * The current user's level among groupMembers, 0 until a matching member is found. 0 hides the
     * kick icon and the group settings and makes the quit button leave the group; any other value
     * shows them and makes the button disband the group instead.
     */
    private int groupLevel;
    /**
     * Result of the last checkGroupCloudDrive reply: 1 for OK, -1 for response code -5, and 0 for
     * any other code or before any reply. It is passed on as the "state" extra to
     * GroupCloudDriveActivity.
     */
    private int groupCloudDriveState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_setting);
        _handler = new Handler();

        // initIntent must run first because initFindView and loadData branch on isGroup and read
        // sessionId. The listeners are attached before loadData, so the setChecked calls in
        // initChatListModel reach the switch listeners; their guard returns early because the
        // model already holds the value being shown.
        initIntent();
        initFindView();
        initListener();
        loadData();
    }

    private void initIntent() {
        sessionId = getIntent().getLongExtra("session_id", -1);
        isGroup = getIntent().getBooleanExtra("is_group", false);
        if (sessionId == -1) {
            BrilerixApplication.getInstance().shortToast("请重试");
            finish();
        }
    }

    private void initFindView() {
        _toolbar = (TiToolbar) findViewById(R.id.act_chat_setting_toolbar);
        _avatarIv = (ImageView) findViewById(R.id.act_chat_setting_avatar_iv);
        _createGroupIv = (ImageView) findViewById(R.id.act_chat_setting_create_group_iv);
        _nameTv = (TextView) findViewById(R.id.act_chat_setting_name_tv);
        _groupNameTv = (TextView) findViewById(R.id.act_chat_setting_group_name_tv);

        _setGroupNameIv = (ImageView) findViewById(R.id.act_chatsetting_edit_groupname_iv);

        _chatImagesHistoryIv = (ImageView) findViewById(R.id.act_chat_setting_media_iv);
        _chatFilesHistoryIv = (ImageView) findViewById(R.id.act_chat_setting_files_iv);
        _chatEmailsHistoryIv = (ImageView) findViewById(R.id.act_chat_setting_email_iv);

        _topSwitch = (TiSwitchButton) findViewById(R.id.act_chatsetting_top_sb);
        _muteSwitch = (TiSwitchButton) findViewById(R.id.act_chatsetting_mute_sb);

        _deleteChatMessageTv = (TextView) findViewById(R.id.act_chat_setting_delete_history_tv);
        _groupMemberTagTv = (TextView) findViewById(R.id.act_chatsetting_members_tag_tv);
        _groupMembersGridView = (GridView) findViewById(R.id.act_chatsetting_members_gv);
        _groupMemberSettingLayout = (RelativeLayout) findViewById(R.id.act_chatsetting_members_setting_rl);
        _kickMemberIv = (ImageView) findViewById(R.id.act_chatsetting_members_setting_kick_member_iv);
        _addMemberIv = (ImageView) findViewById(R.id.act_chatsetting_members_setting_add_member_iv);
        _groupMemberCountIv = (ImageView) findViewById(R.id.act_chatsetting_members_setting_all_member_iv);
        _groupMemberCountTv = (TextView) findViewById(R.id.act_chatsetting_members_setting_all_member_tv);

        _groupDivider = findViewById(R.id.act_chatsetting_members_divider);
        _groupMemberSettingDivider = findViewById(R.id.act_chatsetting_members_setting_divider);

        _groupSettingLayout = (LinearLayout) findViewById(R.id.act_chatsetting_group_setting_rl);
        _groupCloudDriveLayout = (RelativeLayout) findViewById(R.id.act_chatsetting_group_cloud_drive_layout);
        _groupCloudDriveStateTv = (TextView) findViewById(R.id.act_chatsetting_group_cloud_drive_state_tv);
        _quitGroupTv = (TextView) findViewById(R.id.act_chat_setting_quit_group_tv);

        // Group-only views are switched on here; when isGroup is false this method leaves them as
        // the layout declares them.
        if (isGroup) {
            _groupNameTv.setVisibility(View.VISIBLE);
            _setGroupNameIv.setVisibility(View.VISIBLE);
            _groupMemberTagTv.setVisibility(View.VISIBLE);
            _groupMembersGridView.setVisibility(View.VISIBLE);
            _groupMemberSettingLayout.setVisibility(View.VISIBLE);
            _groupDivider.setVisibility(View.VISIBLE);
            _groupMemberSettingDivider.setVisibility(View.VISIBLE);
            _quitGroupTv.setVisibility(View.VISIBLE);
        }
    }

    private void initListener() {
        // For a group the avatar opens the change-avatar dialog; for a one-to-one chat it replays
        // a click on _nameTv, whose listener loadData sets to open the contact's profile.
        _avatarIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isGroup) {
                    showGroupAvatarDialog();
                } else {
                    _nameTv.performClick();
                }
            }
        });

        _createGroupIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // contactslist is the shared TiContactsMap.List object itself, so the current
                // user's entry is removed from that list. The loop breaks right after remove, so
                // the for-each iterator is not advanced after the change.
                ArrayList<TiContactInfo> contactslist = TiContactsMap.List;
                for (TiContactInfo tiContactInfo : contactslist) {
                    if (tiContactInfo.userId == LoginInfo.getInstance().userId) {
                        contactslist.remove(tiContactInfo);
                        break;
                    }
                }
                // The peer is pre-selected under its contact userId when TiContactsMap knows it,
                // otherwise under sessionId, together with its chat-list model; the current user
                // goes into the second map as already chosen. Request code -1 is passed for the
                // group-creation flow, and onActivityResult has no case for it.
                LinkedHashMap<Long, TiChatListModel> selectedSessionIdMap = new LinkedHashMap<>();
                TiContactInfo contactModel = TiContactsMap.get(sessionId);
                TiChatListModel chatListModel = TiChatListModel.get(sessionId, false);
                selectedSessionIdMap.put(contactModel != null ? contactModel.userId : sessionId, chatListModel);

                HashMap<Long, TiContactInfo> selectedContactMap = new HashMap<>();
                selectedContactMap.put(LoginInfo.getInstance().userId, LoginInfo.getInstance().userInfo);


                MultipleChoiceActivity.goToMultipleChoiceActivity(view.getContext(), MultipleChoiceActivity.STATE_CREATE_GROUP, -1,
                        contactslist, selectedSessionIdMap, selectedContactMap);
            }
        });

        _chatImagesHistoryIv.setOnClickListener(chatHitoryListener);
        _chatFilesHistoryIv.setOnClickListener(chatHitoryListener);
        _chatEmailsHistoryIv.setOnClickListener(chatHitoryListener);

        _deleteChatMessageTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // On confirm, sends SERVICE_DELETE_CHAT_ALL_MESSAGE with the chat-list model
                // object in header 10, while the other requests here pass serialized bytes. Only
                // an OK reply triggers local broadcast 224 with no payload; a timeout or another
                // code is dropped and the user sees no message.
                TiDialogConfirm deleteHistory = new TiDialogConfirm(view.getContext(), new TiDialogConfirm.TiConfirmCallback() {
                    @Override
                    public void confirm() {

                        TiRequest request = new TiRequest(TiRequestMethod.Service);
                        request.setEvent(TiBroadcast.SERVICE_DELETE_CHAT_ALL_MESSAGE);
                        request.addHeader(_chatListModel, (byte) 10);
                        TiBroadcast tiBroadcast = TiBroadcast.create(request);
                        tiBroadcast.setEvent(new TiBroadcastEvent() {
                            @Override
                            public void timeOut(TiBroadcast tiBroadcast) {

                            }

                            @Override
                            public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {

                                if (tiResponse.getResponseCode() == TiResponseCode.OK) {
                                    TiBroadcast.sendLocalBroadcast(224, null);
                                }
                            }
                        });
                        tiBroadcast.sendRequest();
                    }
                });
                deleteHistory.setDialogContent(getString(R.string.dialog_delete_chat_history_title), getString(R.string.dialog_delete_chat_history_text));
                deleteHistory.setButtonText(getString(R.string.cancel), getString(R.string.delete));
                deleteHistory.show();
            }
        });

        // All group controls share groupListener, which tells them apart by view id.
        _setGroupNameIv.setOnClickListener(groupListener);
        _quitGroupTv.setOnClickListener(groupListener);
        _kickMemberIv.setOnClickListener(groupListener);
        _addMemberIv.setOnClickListener(groupListener);
        _groupMemberCountIv.setOnClickListener(groupListener);
        _groupMemberCountTv.setOnClickListener(groupListener);
        _groupCloudDriveLayout.setOnClickListener(groupListener);

        _topSwitch.setOnCheckedChangeListener(topChangeListener);
        _muteSwitch.setOnCheckedChangeListener(muteChangeListener);
    }

    /**
     * Runs from onCreate and again after each successful kick, invite, rename or avatar save. On
     * the group branch the adapter is rebuilt and the member count and level are recomputed, and
     * on both branches the chat-list model is read again.
     */
    private void loadData() {
        if (isGroup) {
            final TiGroupInfo groupInfo = TiGroupDb.getGroupInfo(BrilerixApplication.getInstance(), sessionId);
            _groupNameTv.setText(groupInfo.getName());
            String url = groupInfo.getAvatar();
            // The URL is kept as a view tag only when it is non-empty; showGroupAvatarDialog hides
            // its preview entry when the tag is missing and otherwise previews the tagged URL.
            if (url != null && url.length() > 0) {
                _avatarIv.setTag(R.id.tag_first, url);
            }
            // Glide loads the avatar centre-cropped into a circle, with the group placeholder
            // drawable shown while it loads.
            Glide.with(this).load(url).centerCrop().placeholder(R.drawable.contacts_ic_group_nor).bitmapTransform(new CropCircleTransformation(this)).into(_avatarIv);

            groupMembers = TiGroupDb.getGroupMembers(BrilerixApplication.getInstance(), sessionId);
            // A missing member list becomes an empty LinkedList, so the count shows zero members
            // and the loops below and in groupListener run zero times.
            if (groupMembers == null) {
                groupMembers = new LinkedList<>();
            }

            GroupMemberAdapter adapter = new GroupMemberAdapter();
            adapter.setData(groupMembers);
            _groupMembersGridView.setAdapter(adapter);
            _groupMemberCountTv.setText(getString(R.string.chat_detail_group_member_unit, groupMembers.size()));
            // There is no break; if the current user appears more than once, the last match sets
            // groupLevel. If the user is absent, groupLevel keeps its previous value and
            // initMyGroupLevel is not called, so the kick icon and the group settings keep their
            // current visibility.
            for (TiGroupMember groupMember : groupMembers) {
                if (groupMember.userId == LoginInfo.getInstance().userId) {
                    groupLevel = groupMember.level;
                    initMyGroupLevel();
                }

            }

        } else {
            // One-to-one branch: the contact from TiContactDb supplies avatar and name, the name
            // and create-group icon are shown, and tapping the name opens ContactInfoActivity for
            // that contact.
            final TiContactInfo contactInfo = TiContactDb.getContact(sessionId);

            String url = contactInfo.getPicUrl();
            if (url != null && url.length() > 0) {
                _avatarIv.setTag(R.id.tag_first, url);
            }
            Glide.with(this).load(url).centerCrop().placeholder(R.drawable.img_defaulthead_nor).bitmapTransform(new CropCircleTransformation(this)).into(_avatarIv);
            _nameTv.setVisibility(View.VISIBLE);
            _createGroupIv.setVisibility(View.VISIBLE);
            _nameTv.setText(contactInfo.getName());
            _nameTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContactInfoActivity.goToContactInfoActivity(view.getContext(),contactInfo);
                }
            });

        }

        initChatListModel();
    }

    private void initChatListModel() {
        // Looked up by sessionId and isGroup. When the database has no row, a fresh model is built
        // with that sessionId and with sourceId set to the current user id for groups and 0
        // otherwise; its isTop and mute stay null, which both switches read as off.
        _chatListModel = TiChatListDb.getChatListModel(sessionId, isGroup);
        if (_chatListModel == null) {
            _chatListModel = new TiChatListModel();
            _chatListModel.sessionId = sessionId;
            _chatListModel.sourceId = isGroup ? LoginInfo.getInstance().userId : 0;
        }
        _topSwitch.setChecked(_chatListModel.isTop != null && _chatListModel.isTop == 1);
        _muteSwitch.setChecked(_chatListModel.mute != null && _chatListModel.mute == 1);
    }

    /**
     * Shows or hides the kick icon and the group settings from groupLevel; see that field for what
     * 0 means here.
     */
    private void initMyGroupLevel() {
        if (groupLevel == 0) {
            _kickMemberIv.setVisibility(View.GONE);
            _groupSettingLayout.setVisibility(View.GONE);
        } else {
            _groupSettingLayout.setVisibility(View.VISIBLE);
            _kickMemberIv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every non-OK result is ignored, including a cancelled camera shot or crop, so nothing is
        // uploaded and UPDATE_AVATAR_PATH keeps its value until the dialog is opened again.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_KICK_MEMBER:
                ArrayList<TiContactInfo> contacts = new ArrayList<>();
                // The chosen ids come from MultipleChoiceActivity's static _selectedContactMap.
                // Members are walked in groupMembers order, and each selected one is mapped to its
                // TiContactsMap entry before the kick request.
                for (TiGroupMember groupGridViewListModel : groupMembers) {
                    if (MultipleChoiceActivity._selectedContactMap.containsKey(groupGridViewListModel.userId))
                        contacts.add(TiContactsMap.get(Long.valueOf(groupGridViewListModel.userId)));
                }
                // GroupProcessor reports through a callback, so the result is posted to _handler
                // before loadData refreshes the views or the failure toast is shown.
                GroupProcessor.kickGroupMember(sessionId, contacts, new TiCallback<Boolean>() {
                    @Override
                    public void process(Boolean o) {
                        final Boolean res = o;
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (res) {
                                    loadData();
                                } else {
                                    BrilerixApplication.getInstance().shortToast(getString(R.string.delete_group_member_failure));
                                }
                            }
                        });
                    }
                });
                break;

            case REQUEST_CODE_ADD_MEMBER:
                ArrayList<TiContactInfo> contactList2 = new ArrayList<>();
                // Unlike the kick case, every selected entry is taken, and the contact is found
                // through the sessionId of the entry's value, which is the chat-list model of the
                // chosen person.
                for (Map.Entry<Long, TiChatListModel> entry : MultipleChoiceActivity._selectedContactMap.entrySet()) {
                    TiContactInfo contactModel = TiContactsMap.get(entry.getValue().sessionId);
                    contactList2.add(contactModel);
                }
                GroupProcessor.inviteGroupMember(sessionId, contactList2, new TiCallback<Boolean>() {
                    @Override
                    public void process(Boolean o) {
                        final Boolean res = o;
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (res) {
                                    loadData();
                                } else {
                                    BrilerixApplication.getInstance().shortToast(getString(R.string.add_group_member_failure));
                                }
                            }
                        });
                    }
                });
                break;
            case REQUEST_CODE_GALLERY:
                // ChoiceImagesActivity returns its pick as TiMediaData in "result_image_list";
                // only the first path is used, and it is handed to startPhotoZoom as a file URI.
                ArrayList<String> imagePaths = TiMediaData.paths(data.<TiMediaData>getParcelableArrayListExtra("result_image_list"));
                String imagePath = imagePaths.get(0);
                Uri uri = Uri.fromFile(new File(imagePath));
                startPhotoZoom(uri);
                break;
            case REQUEST_CODE_CAMERA:
                // The camera was told to write to UPDATE_AVATAR_PATH, so its result is read from
                // that file; the crop starts only if the file exists.
                File file = new File(UPDATE_AVATAR_PATH);
                if (file.exists()) {
                    startPhotoZoom(Uri.fromFile(file));
                }
                break;
            case REQUEST_CODE_ZOOM:
                // The crop writes to UPDATE_AVATAR_PATH as well, so an existing file there at this
                // point is the cropped image that uploadAvatar sends.
                File zoomFile = new File(UPDATE_AVATAR_PATH);
                if (zoomFile.exists()) {
                    uploadAvatar();
                }
                break;
        }
    }

    /**
     * Used when groupLevel is 0. After confirmation GroupProcessor.quitGroup runs; on success the
     * local chat-list entry is removed through SERVICE_DELETE_CHAT_LIST_MODEL and the app returns
     * to MainFrameActivity, while failure only shows a toast.
     */
    private void quitGroup() {
        TiDialogConfirm quitGroupDialog = new TiDialogConfirm(this, new TiDialogConfirm.TiConfirmCallback() {
            @Override
            public void confirm() {
                GroupProcessor.quitGroup(sessionId, new TiCallback<Boolean>() {
                    @Override
                    public void process(Boolean o) {
                        final Boolean res = o;
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (res) {
                                    TiRequest request = new TiRequest(TiRequestMethod.Service);  //发送请求
                                    // The model goes into header 10 as serialized bytes built at
                                    // this moment, after the group call has succeeded.
                                    request.addHeader((byte) 10, TiObjectConverter.getBytes(_chatListModel));
                                    request.setEvent(TiBroadcast.SERVICE_DELETE_CHAT_LIST_MODEL);

                                    TiBroadcast tiBroadcast = TiBroadcast.create(request);
                                    tiBroadcast.setEvent(new TiBroadcastEvent() {
                                        @Override
                                        public void timeOut(TiBroadcast broadcast) {
                                        }

                                        @Override
                                        public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                                        }
                                    });
                                    tiBroadcast.sendRequest();

                                    // Navigation does not wait for the delete reply; both reply
                                    // handlers are empty, so a timeout or failed delete is not
                                    // reported.
                                    startActivity(new Intent(ChatSettingActivity.this, MainFrameActivity.class));
                                    finish();
                                } else {
                                    BrilerixApplication.getInstance().shortToast(getString(R.string.quit_group_failure));
                                }
                            }
                        });
                    }
                });
            }
        });
        quitGroupDialog.setDialogContent(getString(R.string.dialog_quit_group_title), getString(R.string.dialog_quit_group_title));
        quitGroupDialog.setButtonText(getString(R.string.cancel), getString(R.string.quit));
        quitGroupDialog.show();
    }

    /**
     * Used when groupLevel is not 0. It follows the same chain as quitGroup but calls
     * GroupProcessor.deleteGroup, uses the disband dialog texts and shows the disband failure
     * text.
     */
    private void deleteGroup() {
        TiDialogConfirm quitGroupDialog = new TiDialogConfirm(this, new TiDialogConfirm.TiConfirmCallback() {
            @Override
            public void confirm() {
                GroupProcessor.deleteGroup(sessionId, new TiCallback<Boolean>() {
                    @Override
                    public void process(Boolean o) {
                        final Boolean res = o;
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (res) {
                                    TiRequest request = new TiRequest(TiRequestMethod.Service);
                                    request.addHeader((byte) 10, TiObjectConverter.getBytes(_chatListModel));
                                    request.setEvent(TiBroadcast.SERVICE_DELETE_CHAT_LIST_MODEL);

                                    TiBroadcast tiBroadcast = TiBroadcast.create(request);
                                    tiBroadcast.setEvent(new TiBroadcastEvent() {
                                        @Override
                                        public void timeOut(TiBroadcast tiBroadcast) {

                                        }

                                        @Override
                                        public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                                        }
                                    });
                                    tiBroadcast.sendRequest();

                                    startActivity(new Intent(ChatSettingActivity.this, MainFrameActivity.class));
                                    finish();
                                } else {
                                    BrilerixApplication.getInstance().shortToast(getString(R.string.disband_group_failure));
                                }
                            }
                        });
                    }
                });
            }
        });
        quitGroupDialog.setDialogContent(getString(R.string.dialog_ungroup_title), getString(R.string.dialog_ungroup_text));
        quitGroupDialog.setButtonText(getString(R.string.cancel), getString(R.string.quit));
        quitGroupDialog.show();
    }

    private void showGroupAvatarDialog() {
        // A new name is drawn each time the dialog opens: the hex string of a random key plus
        // ".jpg" under the user data path, so each attempt works on its own file and an earlier
        // photo is not overwritten.
        UPDATE_AVATAR_PATH = Consts.getUserDataPath() + TiHelperHex.getHexString(TiHelperDigest.getRandomKey()) + ".jpg";

        if (_groupAvatarDialog == null) {
            _groupAvatarDialog = new AlertDialog.Builder(this, R.style.TiDialogGlobal).create();
            _groupAvatarDialog.setCancelable(true);
            _groupAvatarDialog.setCanceledOnTouchOutside(true);
            TiDialogGlobal.initAlertDialog(_groupAvatarDialog);
        }
        _groupAvatarDialog.show();
        // The custom layout is set on the window after show, on every call, and the views below
        // are looked up and given listeners again each time.
        _groupAvatarDialog.getWindow().setContentView(R.layout.dialog_chat_setting_avatar);

        final TextView previewIv = (TextView) _groupAvatarDialog.getWindow().findViewById(R.id.dialog_chat_setting_avatar_preview_iv);
        final View previewDivider = _groupAvatarDialog.getWindow().findViewById(R.id.dialog_chat_setting_avatar_preview_divider);
        final TextView cameraIv = (TextView) _groupAvatarDialog.getWindow().findViewById(R.id.dialog_chat_setting_avatar_camera_iv);
        final TextView albumIv = (TextView) _groupAvatarDialog.getWindow().findViewById(R.id.dialog_chat_setting_avatar_album_iv);

        previewIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the avatar URL stored by loadData; this entry is hidden further down
                // when no tag exists.
                String avatarPath = _avatarIv.getTag(R.id.tag_first).toString();
                AvatarDisplayActivity.showAvatorImage(view.getContext(), avatarPath);
                dismissAvatarDialog();
            }
        });
        cameraIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the permission check. The callback passed to
                // TiPermissionManager opens the camera, and a system answer to the request arrives
                // in onRequestPermissionsResult, which also opens the camera when the camera
                // permission is granted.
                dismissAvatarDialog();

                TiPermissionManager.checkPermission(ChatSettingActivity.this, TiPermissionManager.PERMISSION_CAMERA, REQUEST_CODE_KICK_MEMBER, new TiPermissionManager.PermissionCallback() {
                    @Override
                    public void callback() {
                        getAvatarFromCamera();
                    }
                });
            }
        });
        albumIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAvatarDialog();
                // The picked image comes back under REQUEST_CODE_GALLERY and is cropped from
                // there.
                ChoiceImagesActivity.choiceImageExclusive(ChatSettingActivity.this, REQUEST_CODE_GALLERY);
            }
        });
        // No stored avatar URL means there is nothing to preview, so the preview entry and its
        // divider are hidden.
        if (_avatarIv.getTag(R.id.tag_first) == null) {
            previewIv.setVisibility(View.GONE);
            previewDivider.setVisibility(View.GONE);
        }
    }

    private void dismissAvatarDialog() {
        if (_groupAvatarDialog != null && _groupAvatarDialog.isShowing()) {
            _groupAvatarDialog.dismiss();
        }
    }

    private void getAvatarFromCamera() {
        if (Build.VERSION.SDK_INT >= 24) {
            Uri imageUri = TiFileProvider.getUriForFile(this, new File(UPDATE_AVATAR_PATH));
            grantUriPermission("com.android.camera", imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, REQUEST_CODE_CAMERA);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(UPDATE_AVATAR_PATH)));
            startActivityForResult(intent, REQUEST_CODE_CAMERA);
        }
    }

    /**
     * Starts the system crop action with a 1:1 aspect, JPEG output and return-data false, so the
     * crop writes its result to the EXTRA_OUTPUT file instead of returning a bitmap in the intent.
     * On SDK 24 and above the source is first copied into UPDATE_AVATAR_PATH so one content URI
     * serves as both input and output; below 24 the source URI is cropped straight into that file.
     */
    private void startPhotoZoom(Uri uri) {
        if (Build.VERSION.SDK_INT >= 24) {
            File file = new File(UPDATE_AVATAR_PATH);
            // For a camera shot the source already is UPDATE_AVATAR_PATH, and when it matches the
            // absolute path CopySdcardFile returns 0 without copying. For a gallery pick, such as
            // a photo elsewhere on storage, the bytes are copied into the new file. A -1 from the
            // copy shows the upload failure toast, and no crop starts.
            if (CopySdcardFile(uri.getPath(), file.getAbsolutePath()) != 0) {
                BrilerixApplication.getInstance().shortToast(getString(R.string.upload_failure));
                return;
            }
            Uri photoUri = TiFileProvider.getUriForFile(this, file);
            // The grant and the two intent flags let the crop activity read the copied image and
            // write the result back to the same content URI.
            grantUriPermission("com.android.camera", photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(photoUri, "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("return-data", false);
            startActivityForResult(intent, REQUEST_CODE_ZOOM);
        } else {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(UPDATE_AVATAR_PATH)));
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("return-data", false);
            startActivityForResult(intent, REQUEST_CODE_ZOOM);
        }
    }

    /**
     * Copies in 1 KB chunks until read returns 0 or -1. Returns 0 on success or when both paths
     * match, and -1 on any exception; startPhotoZoom skips the crop on -1.
     */
    private int CopySdcardFile(String fromFile, String toFile) {
        // Returning early on equal paths matters because opening that path with FileOutputStream
        // would truncate it to zero bytes before it is read.
        if (fromFile.equals(toFile))
            return 0;
        InputStream fosfrom = null;
        OutputStream fosto = null;
        try {
            fosfrom = new FileInputStream(fromFile);
            fosto = new FileOutputStream(toFile);
            byte bt[] = new byte[1024];
            int c;
            while ((c = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, c);
            }
            // The streams are closed here on success and again in finally; closing a file stream
            // that is already closed has no effect, and errors from those second closes are
            // swallowed.
            fosfrom.close();
            fosto.close();
            return 0;
        } catch (Exception ex) {
            return -1;
        } finally {
            try {
                if (fosfrom != null) fosfrom.close();
            } catch (Exception ignored) {
            }
            try {
                if (fosto != null) fosto.close();
            } catch (Exception ignored) {
            }
        }
    }

    private void uploadAvatar() {

        // Sends the file at UPDATE_AVATAR_PATH with a fresh random key in header 7 and the path in
        // header 9. An OK reply carrying header 10 holds a serialized TiCloudFileInfo, which
        // Consts.getFileInfoPath turns into the URL saved as the group's picUrl through
        // updateGroupInfo; a timeout is ignored.
        String filePath = UPDATE_AVATAR_PATH;
        byte[] fileGuid = TiHelperDigest.getRandomKey();

        TiRequest request = new TiRequest(TiRequestMethod.Service);   //上传文件
        request.addHeader((byte) 7, fileGuid);
        request.addHeader((byte) 9, filePath);
        request.setEvent(TiBroadcast.SERVICE_UPLOAD_AVATAR);

        TiBroadcast broadcast = TiBroadcast.create(request);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {

                if (response.getResponseCode() == TiResponseCode.OK && response.getHeader((byte) 10) != null) {
                    byte[] bytes = response.getHeader((byte) 10).getValue();
                    TiCloudFileInfo cloudFileInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, bytes);
                    String fileUrl = Consts.getFileInfoPath(cloudFileInfo);

                    // The group is read again from the database so the update starts from the
                    // stored record; when that record's isNull is set, the new URL is dropped
                    // without a message.
                    final TiGroupInfo groupInfo = TiGroupDb.getGroupInfo(BrilerixApplication.getInstance(), sessionId);
                    if (!groupInfo.isNull) {
                        groupInfo.picUrl = fileUrl;
                        updateGroupInfo(groupInfo);
                    }
                } else {
                    BrilerixApplication.getInstance().shortToast(getString(R.string.upload_failure));
                }
            }

            @Override
            public void timeOut(TiBroadcast broadcast) {

            }
        });
        broadcast.sendRequest();
    }


    /**
     * Shared by the rename dialog and the avatar upload. The whole group record is sent, and on
     * success loadData reloads name, avatar and members before the save toast.
     */
    private void updateGroupInfo(TiGroupInfo tiGroupInfo) {
        GroupProcessor.setGroupInfo(tiGroupInfo, new TiCallback<Boolean>() {
            @Override
            public void process(Boolean o) {
                final Boolean isSuccess = o;
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess) {
                            loadData();
                            BrilerixApplication.getInstance().shortToast(getString(R.string.save_success));
                        } else {
                            BrilerixApplication.getInstance().shortToast(getString(R.string.save_failure));
                        }
                    }
                });

            }
        });
    }

    private CompoundButton.OnCheckedChangeListener topChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, final boolean b) {

            // The model is changed before the request goes out. Any response code other than -16
            // flips the model and the switch back on the UI thread, and so does a timeout. A
            // change that matches the model sends nothing.
            if (_chatListModel.isTop != null && _chatListModel.isTop == (b ? 1 : 0))
                return;
            _chatListModel.isTop = b ? 1 : 0;

            TiRequest request = new TiRequest(TiRequestMethod.Service);
            request.addHeader((byte) 10, TiObjectConverter.getBytes(_chatListModel));
            request.setEvent(TiBroadcast.SERVICE_UPDATE_CHAT_LIST_MODEL);
            TiBroadcast tiBroadcast = TiBroadcast.create(request);
            tiBroadcast.setEvent(new TiBroadcastEvent() {
                @Override
                public void timeOut(TiBroadcast tiBroadcast) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The model is restored before setChecked(!b) because setChecked calls
                            // this listener again with !b; since the model then already equals !b,
                            // the guard returns and no second request goes out. Swapping these two
                            // lines would send a request for the restored state.
                            _chatListModel.isTop = b ? 0 : 1;
                            _topSwitch.setChecked(!b);
                        }
                    });
                }

                @Override
                public void responseReceived(TiBroadcast broadcast, final TiResponse response) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (response.getResponseCode() != TiResponseCode.OK) {
                                _chatListModel.isTop = b ? 0 : 1;
                                _topSwitch.setChecked(!b);
                            }
                        }
                    });

                }
            });
            tiBroadcast.sendRequest();
        }
    };

    private CompoundButton.OnCheckedChangeListener muteChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, final boolean b) {
            // Only response code -16 keeps the new mute value. A change that matches the model (the
            // screen setting the switch itself, or putting it back) sends nothing.
            if (_chatListModel.mute != null && _chatListModel.mute == (b ? 1 : 0))
                return;
            _chatListModel.mute = b ? 1 : 0;

            TiRequest request = new TiRequest(TiRequestMethod.Service);
            request.addHeader((byte) 10, TiObjectConverter.getBytes(_chatListModel));
            // Mute uses its own service event, SERVICE_CHANGE_CHAT_MUTE, while pin goes through
            // SERVICE_UPDATE_CHAT_LIST_MODEL; both carry the whole serialized model.
            request.setEvent(TiBroadcast.SERVICE_CHANGE_CHAT_MUTE);
            TiBroadcast tiBroadcast = TiBroadcast.create(request);
            tiBroadcast.setEvent(new TiBroadcastEvent() {
                @Override
                public void timeOut(TiBroadcast tiBroadcast) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // As in the pin listener, the model is restored before the switch, so
                            // the call that setChecked makes back into this listener hits the
                            // guard and sends nothing.
                            _chatListModel.mute = b ? 0 : 1;
                            _muteSwitch.setChecked(!b);
                        }
                    });
                }

                @Override
                public void responseReceived(TiBroadcast broadcast, final TiResponse response) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (response.getResponseCode() != TiResponseCode.OK) {
                                _chatListModel.mute = b ? 0 : 1;
                                _muteSwitch.setChecked(!b);
                            }
                        }
                    });

                }
            });
            tiBroadcast.sendRequest();
        }
    };

    private View.OnClickListener groupListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The same quit button leaves the group for level 0 and disbands it for any other
            // level.
            if (view.getId() == _quitGroupTv.getId()) {
                if (groupLevel == 0)
                    quitGroup();
                else deleteGroup();
            } else if (view.getId() ==_kickMemberIv.getId()){
                // Every member becomes a candidate through TiContactsMap, and only the current
                // user's entry goes into the third map; the choice returns as
                // REQUEST_CODE_KICK_MEMBER.
                ArrayList<TiContactInfo> contacts = new ArrayList<>();
                HashMap<Long, TiContactInfo> hashMap = new HashMap<>();
                for (TiGroupMember groupGridViewListModel : groupMembers) {
                    contacts.add(TiContactsMap.get(Long.valueOf(groupGridViewListModel.userId)));
                    if (groupGridViewListModel.userId == LoginInfo.getInstance().userId)
                        hashMap.put(groupGridViewListModel.userId, TiContactsMap.get(groupGridViewListModel.userId));
                }
                MultipleChoiceActivity.goToMultipleChoiceActivity(ChatSettingActivity.this, MultipleChoiceActivity.STATE_KICK_GROUP_MEMBER,
                        REQUEST_CODE_KICK_MEMBER,contacts,new LinkedHashMap<Long, TiChatListModel>(),hashMap);
            } else if (view.getId() == _addMemberIv.getId()) {
                HashMap<Long, TiContactInfo> hashMap = new HashMap<>();
                for (TiGroupMember groupGridViewListModel : groupMembers) {
                    // Every current member goes into the pre-selected map. A member missing from
                    // TiContactDb gets a stub with only userId and a name made from the id, so
                    // user 1024 appears as "1024".
                    TiContactInfo contactModel = TiContactDb.getContact(groupGridViewListModel.userId);
                    if (contactModel == null) {
                        contactModel = new TiContactInfo();
                        contactModel.userId = groupGridViewListModel.userId;
                        contactModel.contactName = String.valueOf(groupGridViewListModel.userId);
                    }
                    hashMap.put(groupGridViewListModel.userId, contactModel);
                }
                // The candidates are the full TiContactsMap.List, and the choice returns as
                // REQUEST_CODE_ADD_MEMBER.
                MultipleChoiceActivity.goToMultipleChoiceActivity(ChatSettingActivity.this, MultipleChoiceActivity.STATE_ADD_GROUP_MEMBER,
                        REQUEST_CODE_ADD_MEMBER, TiContactsMap.List,new LinkedHashMap<Long, TiChatListModel>(),hashMap);
            } else if(view.getId() == _groupMemberCountTv.getId() ||
                    view.getId() == _groupMemberCountIv.getId()){
                Intent intent = new Intent(view.getContext(), GroupMemberListActivity.class);
                intent.putExtra("groupid", sessionId);
                view.getContext().startActivity(intent);
            }else if(view.getId() == _setGroupNameIv.getId()){
                // The group is read fresh for the dialog's starting text. The callback ignores
                // empty text and a record whose isNull is set, and otherwise saves the new name
                // through updateGroupInfo. Text, title, buttons and the limit of 64 passed to
                // groupNameLimit are applied after show.
                final TiGroupInfo groupInfo = TiGroupDb.getGroupInfo(BrilerixApplication.getInstance(),sessionId);
                EmailAddTagDialog emailAddTagDialog = new EmailAddTagDialog(ChatSettingActivity.this, "Group Name", new EmailAddTagDialog.TextCallback() {
                    @Override
                    public void getText(String tag) {
                        if(tag.length()>0&&!groupInfo.isNull){
                            groupInfo.name = tag;
                            updateGroupInfo(groupInfo);
                        }
                    }
                });
                emailAddTagDialog.show();
                emailAddTagDialog.setText(groupInfo.getName());
                emailAddTagDialog.setTitle(getString(R.string.chat_detail_group_name));
                emailAddTagDialog.setButtonText(getString(R.string.cancel), getString(R.string.save));
                emailAddTagDialog.groupNameLimit(64);
            }else if(view.getId() == _groupCloudDriveLayout.getId()){
                Intent intent = new Intent(view.getContext(), GroupCloudDriveActivity.class);
                // The state passed on is whatever checkGroupCloudDrive last stored, or 0 if no
                // reply has arrived yet.
                intent.putExtra("groupid", _chatListModel.sessionId);
                intent.putExtra("state",groupCloudDriveState);
                view.getContext().startActivity(intent);
            }
        }
    };

    private View.OnClickListener chatHitoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Images and files open their history screens with the session id as the "sessionid"
            // extra; the email branch checks the model and its sessionId for null and passes -1
            // when either is missing.
            if (view.getId() == _chatImagesHistoryIv.getId()) {
                Intent intent = new Intent(view.getContext(), ChatImagesHistoryActivity.class);
                intent.putExtra("sessionid", _chatListModel.sessionId);
                view.getContext().startActivity(intent);
            } else if (view.getId() == _chatFilesHistoryIv.getId()) {
                Intent intent = new Intent(view.getContext(), ChatFilesHistoryActivity.class);
                intent.putExtra("sessionid", _chatListModel.sessionId);
                view.getContext().startActivity(intent);
            } else if (view.getId() == _chatEmailsHistoryIv.getId()) {
                long sessionId;
                if(_chatListModel != null && _chatListModel.sessionId != null)
                {
                    sessionId = _chatListModel.sessionId.longValue();
                }
                else
                {
                    sessionId = -1;
                }
                EmailDraftsActivity.gotoEmailDraftsActivity(view.getContext(), InboxHolder.EMAILTHREAD, sessionId);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the screen, for example after GroupCloudDriveActivity, so the
        // drive state shown is queried again.
        checkGroupCloudDrive();
    }

    private void checkGroupCloudDrive(){

        // The query runs only while the cloud drive row is visible; this class never changes that
        // row's visibility, so it follows the layout.
        if(_groupCloudDriveLayout.getVisibility() == View.VISIBLE) {
            TiRequest tiRequest = new TiRequest(TiRequestMethod.GroupService);
            // The request carries sessionId in header 2 and 0 in header 11 under
            // EVENT_SET_GROUP_CLOUD_DRIVE. The reply code picks the state: OK gives 1 with the
            // enabled text, -5 gives -1 with the disabled text, and any other code gives 0 with
            // empty text. A timeout leaves the previous state.
            tiRequest.addHeader((byte) 2, sessionId);
            tiRequest.addHeader((byte) 11, 0);
            tiRequest.setEvent(GroupProcessor.EVENT_SET_GROUP_CLOUD_DRIVE);

            TiBroadcast tiBroadcast = TiBroadcast.create(tiRequest);
            tiBroadcast.setEvent(new TiBroadcastEvent() {
                @Override
                public void timeOut(TiBroadcast broadcast) {

                }

                @Override
                public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                    if (response.getResponseCode() == TiResponseCode.OK) {
                        groupCloudDriveState = 1;
                        _groupCloudDriveStateTv.setText(getString(R.string.enable_group_cloud));
                    } else if (response.getResponseCode() == -5) {
                        groupCloudDriveState = -1;
                        _groupCloudDriveStateTv.setText(getString(R.string.notification_disable));
                    } else {
                        groupCloudDriveState = 0;
                        _groupCloudDriveStateTv.setText("");
                    }
                }
            });
            tiBroadcast.sendRequest();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code is not checked; grant results are handled only when the array is
        // non-empty and matches the permissions array in length. Only the camera permission entry
        // acts: granted opens the camera, and denied shows a toast asking the user to enable
        // camera access in system settings.
        if (grantResults != null && grantResults.length > 0 && permissions.length == grantResults.length) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(TiPermissionManager.getPermissionString(TiPermissionManager.PERMISSION_CAMERA))) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        getAvatarFromCamera();
                    } else {
                        BrilerixApplication.getInstance().shortToast("请到系统设置页面打开相机权限");
                    }
                }
            }
        }
    }
}
