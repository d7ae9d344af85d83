/*
 * Lets the user pick several contacts and then acts on that choice according to a mode passed in
 * the launch intent: start a chat or create a group, return email addresses or user ids, forward a
 * message, or hand back a plain OK result. Callers go through the static
 * goToMultipleChoiceActivity, which stores the candidate list, the selected map and the disabled
 * map in static fields before the activity starts. The adapter, the bottom selected-list sheet and
 * the organization and group sub-pickers all read and change that same selected map, so a
 * selection made on any of these screens shows up on all of them. The confirm listener reads the
 * map and builds the result for the current mode.
 */
package com.brilerix.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.models.TiBasicModel;
import com.brilerix.models.TiContactsMap;
import com.brilerix.network.GroupProcessor;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.adapters.BottomSelectedUserAdapter;
import com.brilerix.ui.adapters.MultipleChoiceAdapter;
import com.brilerix.ui.controls.PopupWindowBottomShowList;
import com.brilerix.ui.controls.TiToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultipleChoiceActivity extends SwipeBackActivity {

    /**
     * Mode values read from the "state" extra, which drive both initLoad and the confirm listener.
     */
    public static final int STATE_CREATE_GROUP = 0;
    public static final int STATE_EMAIL_RECIPIENT = 1;
    public static final int STATE_KICK_GROUP_MEMBER = 2;
    public static final int STATE_ADD_GROUP_MEMBER = 3;
    public static final int STATE_SEND_CLOUD_FILE_DIR = 4;
    public static final int STATE_ADD_CONTACT_FRIENDS = 5;
    public static final int STATE_FORWARD_MESSGE = 6;
    public static final int STATE_ASKFOR_LEAVE = 7;

    private TiToolbar _toolbar;
    private RelativeLayout _organizationLayout;
    private RelativeLayout _groupListLayout;
    private LinearLayout _organizationTagLayout;
    private RelativeLayout _myContactsTipLayout;
    private RecyclerView _recyclerView;
    private MultipleChoiceAdapter _adapter;
    private RelativeLayout _bottomStickLayout;
    private TextView _selectedTv;
    private TextView _confirmTv;
    private Handler _handler;
    private int state;
    private PopupWindowBottomShowList _selectedListLayout;
    private BottomSelectedUserAdapter _bottomAdapter;

    /**
     * Set by goToMultipleChoiceActivity and shared by reference with the adapters and sub-pickers,
     * keyed by id; being a LinkedHashMap, getSelectedList returns entries in the order they were
     * selected.
     */
    public static LinkedHashMap<Long, TiChatListModel> _selectedContactMap;
    public static HashMap<Long, TiContactInfo> _unenableContactMap;
    /**
     * A fresh copy of the caller's candidate list, used only to decide whether everything is
     * selected.
     */
    public static ArrayList<TiContactInfo> _selectContactList;

    private static final int REQUEST_CODE_ORGANIZATION = 100;
    private static final int REQUEST_CODE_GROUPINFO = 200;
    /**
     * True when every candidate in _selectContactList is in the selected map; it decides whether
     * the toolbar's right button selects or clears all.
     */
    private boolean _selectedAll;
    /**
     * Runs with the current selection count whenever the selection changes, and refreshes the
     * counter, the enabled state of the two bottom buttons and the label of the select-all button.
     */
    private TiCallback<Integer> _showSelectedCallback = new TiCallback<Integer>() {
        @Override
        public void process(Integer integer) {
            _selectedTv.setText(integer + " " + getString(R.string.selected));
            if (_selectedContactMap.size() == 0) {
                _selectedTv.setEnabled(false);
                _confirmTv.setEnabled(false);
            } else {
                _selectedTv.setEnabled(true);
                _confirmTv.setEnabled(true);
            }
            // Starts true and is cleared by the first candidate missing from the map; with an
            // empty candidate list it stays true, so the button reads "unselect all".
            _selectedAll = true;
            for (final TiContactInfo info : _selectContactList) {
                if (!_selectedContactMap.containsKey(info.userId)) {
                    _selectedAll = false;
                    break;
                }
            }
            if (_selectedAll) {
                _toolbar.setRightText(getString(R.string.unselect_all));
            } else {
                _toolbar.setRightText(getString(R.string.select_all));
            }
        }
    };

    /**
     * One branch per mode, acting on the contents of the selected map when confirm is tapped;
     * onActivityResult also triggers it after a sub-picker returns OK.
     */
    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            switch (state) {
                case STATE_ADD_GROUP_MEMBER:
                    Intent intent1 = new Intent(view.getContext(), ChatSettingActivity.class);
                    setResult(RESULT_OK, intent1);
                    finish();
                    break;

                case STATE_CREATE_GROUP:
                    ArrayList<TiChatListModel> model1 = getSelectedList();

                    // A single selected contact opens a one-to-one chat with that session instead
                    // of creating a group.
                    if (model1.size() == 1) {
                        ChatActivity.startChat(MultipleChoiceActivity.this, model1.get(0).sessionId);
                        break;
                    }

                    // Each selected session id is resolved to a contact through TiContactsMap
                    // before the group is created.
                    ArrayList<TiContactInfo> temp = new ArrayList<>();
                    for (int i = 0; i < model1.size(); i++) {
                        temp.add(TiContactsMap.get(model1.get(i).sessionId));
                    }

                    GroupProcessor.createGroup(temp, new TiCallback<TiGroupInfo>() {
                        @Override
                        public void process(TiGroupInfo groupInfo) {
                            // A null group means creation failed: a toast is shown and the
                            // activity stays open so the user can try again.
                            if (groupInfo != null) {
                                MultipleChoiceActivity.this.finish();
                                ChatActivity.startGroupChat(MultipleChoiceActivity.this, groupInfo.id);
                            } else {
                                BrilerixApplication.getInstance().shortToast(getString(R.string.create_group_failure));
                            }
                        }
                    });
                    break;

                case STATE_KICK_GROUP_MEMBER:
                    Intent intent2 = new Intent(view.getContext(), ChatSettingActivity.class);
                    setResult(RESULT_OK, intent2);
                    finish();
                    break;

                case STATE_EMAIL_RECIPIENT:
                    ArrayList<TiChatListModel> model2 = getSelectedList();
                    ArrayList<TiContactInfo> temp1 = new ArrayList<>();
                    for (int i = 0; i < model2.size(); i++) {
                        temp1.add(TiContactsMap.get(model2.get(i).sessionId));
                    }
                    ArrayList<String> address = new ArrayList<>();
                    Intent intent3 = new Intent(MultipleChoiceActivity.this, NewEmailActivity.class);
                    // Only the first mainEmail entry of each contact is used, and contacts without
                    // one are skipped; with three contacts selected and one lacking an email, two
                    // addresses are returned under "ADDRESS".
                    for (TiContactInfo contact : temp1) {
                        if (contact.mainEmail != null && contact.mainEmail.size() > 0) {
                            address.add(contact.mainEmail.get(0));
                        }
                    }
                    intent3.putStringArrayListExtra("ADDRESS", address);
                    setResult(RESULT_OK, intent3);
                    finish();
                    break;

                case STATE_ADD_CONTACT_FRIENDS:
                    ArrayList<TiChatListModel> model3 = getSelectedList();

                    ArrayList<TiContactInfo> temp2 = new ArrayList<>();
                    for (int i = 0; i < model3.size(); i++) {
                        temp2.add(TiContactsMap.get(model3.get(i).sessionId));
                    }
                    ArrayList<String> userIDs = new ArrayList<>();
                    for (TiContactInfo contact : temp2) {
                        // User ids go back as strings in the "result" list.
                        userIDs.add(String.valueOf(contact.userId));
                    }
                    Intent intent4 = new Intent(view.getContext(), ChatSettingActivity.class);
                    intent4.putStringArrayListExtra("result", userIDs);
                    setResult(RESULT_OK, intent4);
                    finish();
                    break;

                case STATE_FORWARD_MESSGE:
                    // The message to forward comes serialized in the "forwardmessage" extra; each
                    // entry in the selected map receives its own copy of it, one request per
                    // embedded part.
                    if (getIntent().hasExtra("forwardmessage")) {
                        byte[] body = getIntent().getByteArrayExtra("forwardmessage");
                        TiMessage message = TiMessageParser.parse(body);
                        for (Map.Entry<Long, TiChatListModel> entry : _selectedContactMap.entrySet()) {
                            TiChatListModel model = entry.getValue();
                            sendForwardMessage(model, message);
                        }
                        finish();
                    } else {
                        BrilerixApplication.getInstance().shortToast("请重试");
                        finish();
                    }
                    break;

                case STATE_ASKFOR_LEAVE:
                    Intent intent5 = new Intent(view.getContext(), TiWebViewActivity.class);
                    setResult(RESULT_OK, intent5);
                    finish();
                    break;

                case STATE_SEND_CLOUD_FILE_DIR:
                    Intent intent6 = new Intent();
                    // Every launch extra (state plus model/isdir or path) is copied into the
                    // result, so the caller gets back what it sent.
                    intent6.putExtras(getIntent().getExtras());
                    setResult(RESULT_OK, intent6);
                    finish();
                    break;
            }
        }
    };

    /**
     * Broadcast listener given to every forward request; both callbacks are empty, so responses
     * and time-outs are not reported.
     */
    private TiBroadcastEvent event = new TiBroadcastEvent() {
        @Override
        public void responseReceived(TiBroadcast broadcast, TiResponse response) {

        }

        @Override
        public void timeOut(TiBroadcast broadcast) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.brilerix.R.layout.activity_multiple_choice);
        _handler = new Handler();
        // -1 is the value used when no mode was supplied.
        state = getIntent().getIntExtra("state", -1);
        if (state == -1) {
            finish();
        }
        initFindView();
        initListener();
        initLoad();
    }

    private void initFindView() {
        _toolbar = (TiToolbar) findViewById(R.id.act_multiple_choice_toolbar);
        _organizationLayout = (RelativeLayout) findViewById(R.id.act_multiple_organization_rl);
        _groupListLayout = (RelativeLayout) findViewById(R.id.act_multiple_mygroup_rl);
        _organizationTagLayout = (LinearLayout) findViewById(R.id.act_multiple_organization_tag_rl);
        _myContactsTipLayout = (RelativeLayout) findViewById(R.id.act_multiple_tip_rl);
        _recyclerView = (RecyclerView) findViewById(R.id.act_multiple_choice_recyclerview);
        _bottomStickLayout = (RelativeLayout) findViewById(R.id.act_multiple_choice_bottom_layout);
        _selectedTv = (TextView) findViewById(R.id.act_multiple_choice_selected_tv);
        _confirmTv = (TextView) findViewById(R.id.act_multiple_choice_confirm_tv);
        _selectedListLayout = (PopupWindowBottomShowList) findViewById(R.id.act_multiple_choice_bottom_selected_layout);

        // Configures the toolbar and binds the main list adapter, which reports selection changes
        // through _showSelectedCallback.
        _toolbar.setMode(6);
        _toolbar.setLeftText(getString(R.string.select_contact_titlebar));
        _recyclerView.setLayoutManager(new LinearLayoutManager(this));
        _recyclerView.setNestedScrollingEnabled(false);
        _adapter = new MultipleChoiceAdapter(_showSelectedCallback);
        _recyclerView.setAdapter(_adapter);
    }

    private void initListener() {

        // Toggles between select all and clear all based on _selectedAll from the last callback
        // run.
        _toolbar.setToolbarRightTvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_selectedAll) {
                    _adapter.unSelectAll();
                } else {
                    _adapter.selectAll();
                }
            }
        });

        //组织架构
        _organizationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gives the organization picker the same map objects by reference, so its
                // selections land in this activity's map.
                OrganizationActivity._selectedMap = _selectedContactMap;
                OrganizationActivity._unselectMap = _unenableContactMap;

                Intent intent = new Intent(view.getContext(), OrganizationActivity.class);
                intent.putExtra("state", OrganizationActivity.STATE_MULTIPLE);
                startActivityForResult(intent, REQUEST_CODE_ORGANIZATION);
            }
        });

        _groupListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the same maps with the group picker for the same reason.
                MyGroupActivity._selectedMap = _selectedContactMap;
                MyGroupActivity._unselectMap = _unenableContactMap;

                Intent intent = new Intent(view.getContext(), MyGroupActivity.class);
                intent.putExtra(MyGroupActivity.STATE, MyGroupActivity.MULTIPLE_STATE);
                startActivityForResult(intent, REQUEST_CODE_GROUPINFO);
            }
        });

        _confirmTv.setOnClickListener(confirmListener);

        //create dialog adapter
        _bottomStickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_selectedListLayout.getVisibility() == View.VISIBLE) {
                    _selectedListLayout.setVisibility(View.GONE);
                } else {
                    // The sheet adapter is created on first open over the shared map; later opens
                    // call changedData so it shows selections made since then.
                    if (_bottomAdapter == null) {
                        _bottomAdapter = new BottomSelectedUserAdapter(_selectedContactMap, new TiCallback() {
                            @Override
                            public void process(Object o) {
                                // Runs when the sheet changes the selection, and refreshes the
                                // main list and the counter to match.
                                _adapter.notifyDataSetChanged();
                                _showSelectedCallback.process(_selectedContactMap.size());
                            }
                        });
                        _selectedListLayout.setRecyclerViewAdapter(_bottomAdapter);
                    } else {
                        _bottomAdapter.changedData();
                    }
                    _selectedListLayout.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    private void initLoad() {
        // Every mode except STATE_KICK_GROUP_MEMBER shows the organization entry; forward and
        // cloud-file modes also show the group-list entry, and add-contact mode hides the tip and
        // the contact list so selection goes only through the organization picker.
        switch (state) {
            //创建群聊
            case STATE_CREATE_GROUP:
                _organizationTagLayout.setVisibility(View.VISIBLE);
                break;
            //发送邮件，选择收件人
            case STATE_EMAIL_RECIPIENT:
                _organizationTagLayout.setVisibility(View.VISIBLE);
                break;
            //群组添加成员
            case STATE_ADD_GROUP_MEMBER:
                _organizationTagLayout.setVisibility(View.VISIBLE);
                break;
            //添加联系人
            case STATE_ADD_CONTACT_FRIENDS:
                _organizationTagLayout.setVisibility(View.VISIBLE);
                _myContactsTipLayout.setVisibility(View.GONE);
                _recyclerView.setVisibility(View.GONE);
                break;
            //上传文件，选择文件上传到的文件所有者
            case STATE_SEND_CLOUD_FILE_DIR:
                _organizationTagLayout.setVisibility(View.VISIBLE);
                _groupListLayout.setVisibility(View.VISIBLE);
                break;
            case STATE_FORWARD_MESSGE:
                _organizationTagLayout.setVisibility(View.VISIBLE);
                _groupListLayout.setVisibility(View.VISIBLE);
                break;
            //请假
            case STATE_ASKFOR_LEAVE:
                _organizationTagLayout.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * For each header of type 10, the header value is parsed as a complete request and resent to
     * the target: message or group-message method by target type, header 2 set to the target
     * session id, header 7 set to a new random key, then the original headers and body copied
     * across.
     */
    private void sendForwardMessage(TiChatListModel sendTarget, TiMessage message) {
        List<TiHeader> headers = message.getHeaders((byte) 10);
        for (int i = 0; i < headers.size(); i++) {
            TiRequest request = (TiRequest) TiMessageParser.parse(headers.get(i).getValue());
            TiRequest request1 = new TiRequest(sendTarget.isGroup() ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
            request1.addHeader((byte) 2, sendTarget.sessionId.longValue());
            request1.addHeader((byte) 7, TiHelperDigest.getRandomKey());
            request1.addHeaders(request.getHeaders());
            request1.setBody(request.getBody());

            TiBroadcast broadcast = TiBroadcast.create(request1);
            broadcast.setEvent(event);
            broadcast.sendRequest();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reached again after a sub-picker closes; the shared map may have changed there, so the
        // counter and list are refreshed. The null check covers the statics having been reset by
        // clearContactList.
        if (_selectedContactMap != null) {
            _showSelectedCallback.process(_selectedContactMap.size());
        }
        _adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // An OK result from either sub-picker means the user confirmed there, so this
                // screen confirms too, using the shared selection.
                case REQUEST_CODE_ORGANIZATION:
                case REQUEST_CODE_GROUPINFO:
                    _confirmTv.performClick();
                    break;
            }
        }
    }

    /**
     * Returns a new list of the selected values in the map's insertion order; changing the list
     * does not change the map.
     */
    public ArrayList<TiChatListModel> getSelectedList() {
        ArrayList<TiChatListModel> temp = new ArrayList<>();
        for (Map.Entry<Long, TiChatListModel> _selectedContact : _selectedContactMap.entrySet()) {
            temp.add(_selectedContact.getValue());
        }
        return temp;
    }


    /**
     * @param context           当前上下文context
     * @param state             当前界面状态
     * @param requestCode       请求的 自定义code
     * @param selectList        需要勾选的列表
     * @param selected          已选
     * @param unenableUidS      它的子项是否可以被选择
     * @param model             需要跳转的model
     * @param path              直接跳转的path
     */
    public static void goToMultipleChoiceActivity(Context context, final int state, final int requestCode, ArrayList<TiContactInfo> selectList, LinkedHashMap<Long, TiChatListModel> selected, HashMap<Long, TiContactInfo> unenableUidS, TiBasicModel model, String path) {
        // The candidate list is copied, while the selected and disabled maps are stored by
        // reference, so the caller's maps show the final selection.
        _selectContactList = new ArrayList<>();
        _selectContactList.addAll(selectList);
        _selectedContactMap = selected;
        _unenableContactMap = unenableUidS;
        Intent intent = new Intent(context, MultipleChoiceActivity.class);
        intent.putExtra("state", state);
        // A non-null model is sent as bytes together with its type under "isdir"; path is sent
        // only when model is null. STATE_SEND_CLOUD_FILE_DIR returns these extras unchanged.
        if (model != null) {
            intent.putExtra("model", TiObjectConverter.getBytes(model));
            intent.putExtra("isdir", model.getType());
        } else if (path != null) {
            intent.putExtra("path", path);
        }
        // A positive request code casts context to Activity to get a result back; zero or negative
        // just starts the activity.
        if (requestCode > 0)
            ((Activity) context).startActivityForResult(intent, requestCode);
        else
            context.startActivity(intent);
    }

    /**
     * Same as the full overload with no model and no path.
     */
    public static void goToMultipleChoiceActivity(Context context, final int state, final int requestCode, ArrayList<TiContactInfo> selectList, LinkedHashMap<Long, TiChatListModel> selected, HashMap<Long, TiContactInfo> unenableUidS) {
        goToMultipleChoiceActivity(context, state, requestCode, selectList, selected, unenableUidS, null, null);
    }


    /**
     * Starts with nothing selected and nothing disabled, using new empty maps.
     */
    public static void goToMultipleChoiceActivity(Context context, final int state, final int requestCode, ArrayList<TiContactInfo> selectList) {
        goToMultipleChoiceActivity(context, state, requestCode, selectList, new LinkedHashMap<Long, TiChatListModel>(), new HashMap<Long, TiContactInfo>());
    }

    /**
     * Clears the shared statics.
     */
    public static void clearContactList() {
        _selectContactList = null;
        _selectedContactMap = null;
        _unenableContactMap = null;
    }

}
