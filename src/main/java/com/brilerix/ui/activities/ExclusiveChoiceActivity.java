/*
 * Lets the user pick one contact or group and then acts on that pick. What it does depends on a
 * mode read from the launching Intent: forward one or more serialized messages, return a contact
 * card to the caller, or send text or a file shared from another app. onCreate calls initIntent,
 * initFindView, initListener and loadData in that order, because loadData reads state and the
 * views. A pick arrives either through the friend-list adapter's callback or through
 * onActivityResult, and both paths dispatch on state. Forwarding counts pending requests in
 * _initCount and opens the chat once that count returns to zero.
 */
package com.brilerix.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiContactDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatUrlModel;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.models.TiContactsMap;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.adapters.ExclusiveChoiceAdapter;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.ui.controls.WithScrollRecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/***
 * 公共的选人页面
 */
public class ExclusiveChoiceActivity extends SwipeBackActivity {

    /**
     * Mode values that are also passed as request codes to startActivityForResult, so
     * onActivityResult switches on the same constants.
     */
    private final int STATE_VCARD = 100;
    private final int STATE_FORWARDMESSAGE = 200;
    private final int STATE_SHARE_LOCAL_FILE = 300;

    private TiToolbar _toolbar;
    private WithScrollRecyclerView _recyclerView;
    private RelativeLayout _organizationLayout, _tipLayout, _groupLayout;
    private View _divider;
    private ScrollView _scrollView;
    private ExclusiveChoiceAdapter _adapter;
    private AtomicInteger _initCount;
    /**
     * Current mode, set once by initIntent. It stays 0 when no known extra or action is present,
     * and then a pick from the friend list does nothing.
     */
    private int state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exclusive_choice);
        BrilerixApplication.getInstance().startService();
        initIntent();
        initFindView();
        initListener();
        loadData();
    }

    /**
     * The checks run in a fixed order. An Intent carrying both "forwardmessage" and "state" is
     * treated as forwarding, and an ACTION_SEND Intent wins over a "vcard" extra.
     */
    private void initIntent() {
        if (getIntent().hasExtra("forwardmessage")) {
            state = STATE_FORWARDMESSAGE;
        } else if (getIntent().hasExtra("state")) {
            // The caller's number is taken as is, so it selects a mode only when it equals one of
            // the three constants; for example, 300 gives file sharing.
            state = getIntent().getIntExtra("state", 0);
        } else if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_SEND)) {
            //第三方分享的
            state = STATE_SHARE_LOCAL_FILE;
        } else if (getIntent().hasExtra("vcard")) {
            state = STATE_VCARD;
        }
    }

    private void initFindView() {
        _toolbar = (TiToolbar) findViewById(R.id.act_exclusive_choice_toolbar);
        _toolbar.setMode(3);
        _scrollView = (ScrollView) findViewById(R.id.fragment_contacts_sv);
        _organizationLayout = (RelativeLayout) findViewById(R.id.act_exclusive_organization_rl);
        _groupLayout = (RelativeLayout) findViewById(R.id.act_exclusive_mygroup_rl);
        _divider = findViewById(R.id.act_exclusive_tip_v3);
        _tipLayout = (RelativeLayout) findViewById(R.id.act_exclusive_tip_rl);

        _recyclerView = (WithScrollRecyclerView) findViewById(R.id.act_exclusive_choice_recyclerview);
        _recyclerView.setLayoutManager(new LinearLayoutManager(this));
        _recyclerView.setNestedScrollingEnabled(false);
    }

    private void initListener() {
        _organizationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), OrganizationActivity.class);
                intent.putExtra("state", STATE_FORWARDMESSAGE);
                // The organization screen always gets the forwarding value in its extra. The
                // request code, however, is this screen's own state, so its result is routed by
                // the current mode.
                startActivityForResult(intent, state);
            }
        });
        _groupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyGroupActivity.goToMyGroupActivityForResult(ExclusiveChoiceActivity.this, 1, state);
            }
        });
    }

    /**
     * Vcard mode hides the group entry. In share mode with no logged-in user, the user is sent to
     * domain input in a new, cleared task, and the method returns before any adapter is built.
     */
    private void loadData() {
        if (state == STATE_VCARD) {
            _groupLayout.setVisibility(View.GONE);
        } else if (state == STATE_SHARE_LOCAL_FILE) {
            if (LoginInfo.getInstance() == null) {
                Intent intent = new Intent(this, InputDomainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return;
            }
        }
        // Friends come from the local contact database, and the callback below receives the chosen
        // user id.
        ArrayList<TiContactInfo> friendList = TiContactDb.getFriendList();
        _adapter = new ExclusiveChoiceAdapter(friendList, new TiCallback<Long>() {
            @Override
            public void process(Long userid) {
                // Picks from this friend list are forwarded with the private Message method.
                if (state == STATE_FORWARDMESSAGE) {
                    checkForwardMessageArray(userid, TiRequestMethod.Message);
                } else if (state == STATE_VCARD) {
                    TiContactInfo contactInfo = TiContactsMap.get(userid);
                    sendVCardContactInfoBack(contactInfo);
                } else if (state == STATE_SHARE_LOCAL_FILE) {
                    shareLocalFile(userid, false);
                }
            }
        });
        _recyclerView.setAdapter(_adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled pick, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            TiContactInfo contactInfo = null;
            long groupid = 0;
            boolean isgroup = false;
            // A "groupid" extra marks a group pick. Otherwise a serialized "contactinfo" is
            // decoded and its userId is kept in the same groupid variable with isgroup false; for
            // example, a contact with userId 42 is forwarded with method Message to 42.
            if (data.hasExtra("groupid")) {
                groupid = data.getLongExtra("groupid", 0);
                isgroup = true;
            } else if (data.hasExtra("contactinfo")) {
                byte[] bytes = data.getByteArrayExtra("contactinfo");
                contactInfo = TiObjectConverter.getObject(TiContactInfo.class, bytes);
                if (contactInfo != null)
                    groupid = contactInfo.userId;
            }
            // Zero means nothing usable came back (no extra, or contact bytes that decoded to
            // null), so no action is taken.
            if (groupid == 0) return;
            switch (requestCode) {
                case STATE_FORWARDMESSAGE:
                    checkForwardMessageArray(groupid, isgroup ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
                    break;
                case STATE_VCARD:
                    sendVCardContactInfoBack(TiContactsMap.get(groupid));
                    break;
                case STATE_SHARE_LOCAL_FILE:
                    shareLocalFile(groupid, isgroup);
                    break;
            }
        }
    }

    private void checkForwardMessageArray(long userId, byte type) {
        // The pending-response counter is reset for each pick, so counts from an earlier pick do
        // not carry over.
        _initCount = new AtomicInteger(0);
        // When "messagearray" is present, the "forwardmessage" bytes are a container whose type-10
        // headers each hold one serialized request, and each is forwarded separately; three such
        // headers give three sends. Otherwise the bytes are a single request.
        if (getIntent().hasExtra("messagearray")) {
            List<TiHeader> headers = TiMessageParser.parse(getIntent().getByteArrayExtra("forwardmessage")).getHeaders((byte) 10);
            for (int i = 0; i < headers.size(); i++) {
                TiRequest request = (TiRequest) TiMessageParser.parse(headers.get(i).getValue());
                sendForwardMessage(request, userId, type);
            }
        } else {
            TiRequest request = (TiRequest) TiMessageParser.parse(getIntent().getByteArrayExtra("forwardmessage"));
            sendForwardMessage(request, userId, type);
        }
    }

    private void sendForwardMessage(TiRequest request, long userId, byte type) {
        // A new request of the chosen method is built rather than resending the original. Only
        // headers of types 10 to 13 are copied, plus type 3 under the condition below.
        final TiRequest req = new TiRequest(type);

        for (TiHeader header : request.getHeaders()) {
            switch (header.getType()) {
                case 10:
                case 11:
                case 12:
                case 13:
                    req.addHeader(header);
                    break;
                case 3:
                    // header 3 is only copied when the data type header is 9
                    if (request.getHeader((byte) 11) != null && request.getHeader((byte) 11).getInt() == 9) {
                        req.addHeader(header);
                    }
                    break;
            }
        }
        req.addHeader((byte) 2, userId);
        req.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        if (request.getBody() != null) {
            req.setBody(request.getBody());
        }

        TiBroadcast broadCast = TiBroadcast.create(req);
        broadCast.setEvent(new TiBroadcastEvent() {
            @Override
            public void timeOut(TiBroadcast broadcast) {
            }

            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                // Only the response that brings the counter to zero opens the chat. It opens a
                // private or group chat according to the request method, using the id stored in
                // header 2.
                if (_initCount.decrementAndGet() == 0) {
                    if (req.getId() == TiRequestMethod.Message) {
                        ChatActivity.startChat(ExclusiveChoiceActivity.this, req.getHeader((byte) 2).getLong());
                    } else {
                        ChatActivity.startGroupChat(ExclusiveChoiceActivity.this, req.getHeader((byte) 2).getLong());
                    }
                }
            }
        });
        // The count is raised before sendRequest, so it already includes this request when its
        // response is handled.
        _initCount.incrementAndGet();
        broadCast.sendRequest();
    }

    private void shareLocalFile(long groupId, boolean isGroup) {
        // Only ACTION_SEND Intents are handled; anything else shows a not-supported toast and
        // stays on this screen.
        if (getIntent().getAction().equals(Intent.ACTION_SEND)) {
            // Plain text is sent as a link card. The title comes from EXTRA_TITLE when given, else
            // it is derived from the text; the address is also derived from the text, and the full
            // text becomes the short description. Header 11 is set to 7 and the model goes in
            // header 10.
            if (getIntent().getType().equals("text/plain") && getIntent().getExtras().getString(Intent.EXTRA_TEXT) != null) {
                String sharedtext = getIntent().getExtras().getString(Intent.EXTRA_TEXT);
                String title;
                if (getIntent().hasExtra(Intent.EXTRA_TITLE)) {
                    title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
                } else {
                    title = TiChatUrlModel.anylistTitle(sharedtext);
                }
                TiChatUrlModel model = new TiChatUrlModel();
                model.title = title;
                model.address = TiChatUrlModel.anylistAddress(sharedtext);
                model.shortDesc = sharedtext;
                TiRequest request = new TiRequest(!isGroup ? TiRequestMethod.Message : TiRequestMethod.GroupMessage);
                request.addHeader((byte) 2, groupId);
                request.addHeader((byte) 7, TiHelperDigest.getRandomKey());
                request.addHeader((byte) 11, 7);
                request.addHeader(model, (byte) 10);

                sendChatMessage(request);
            } else if (getIntent().getExtras().getParcelable(Intent.EXTRA_STREAM) != null) {
                Uri uri = getIntent().getExtras().getParcelable(Intent.EXTRA_STREAM);

                // The stream Uri is resolved to a file path through the MediaStore DATA column.
                // When the query returns no cursor, the Uri's own path is used; a cursor with no
                // row or no such column leaves the path empty.
                Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                String imagePath = "";
                if (cursor == null) {
                    imagePath = uri.getPath();
                } else {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (index > -1) {
                            imagePath = cursor.getString(index);
                        }
                    }
                    cursor.close();
                }
                // A null or empty path, or one inside this app's data directory, ends the method
                // here without sending, opening a chat or finishing.
                if (imagePath == null || imagePath.equals("") || isInAppDataDir(imagePath)) return;
                TiRequest request = new TiRequest(!isGroup ? TiRequestMethod.Message : TiRequestMethod.GroupMessage);
                request.addHeader((byte) 2, groupId);
                request.addHeader((byte) 7, TiHelperDigest.getRandomKey());
                // A file message sets header 11 to 2 and carries the local path in header 12.
                request.addHeader((byte) 11, 2);
                request.addHeader((byte) 12, imagePath);

                sendChatMessage(request);
            }

            // Reached after either branch, or when the Intent matched neither, so the chat opens
            // and the screen finishes even if nothing was sent.
            if (isGroup) {
                ChatActivity.startGroupChat(ExclusiveChoiceActivity.this, groupId);
            } else {
                ChatActivity.startChat(ExclusiveChoiceActivity.this, groupId);
            }

            finish();
        } else {
            BrilerixApplication.getInstance().shortToast("暂不支持");
        }
    }

    /**
     * Both paths are made canonical, so ".." segments and symbolic links are resolved before
     * comparing. A path counts as inside when it equals the directory or starts with it plus a
     * separator; with directory /a/b, /a/b/c matches but /a/bc does not. If canonicalizing throws,
     * the path is treated as inside, which stops the send.
     */
    private boolean isInAppDataDir(String path) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private void sendChatMessage(TiRequest request) {
        // Sends without waiting: the timeout and response handlers are empty, so the caller goes
        // on at once.
        TiBroadcast broadCast = TiBroadcast.create(request);
        broadCast.setEvent(new TiBroadcastEvent() {
            @Override
            public void timeOut(TiBroadcast broadcast) {

            }

            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {

            }
        });
        broadCast.sendRequest();
    }

    private void sendVCardContactInfoBack(TiContactInfo contactInfo) {
        // The contact goes back as "contactinfo" bytes through setResult, which delivers the
        // Intent to the activity that started this one for a result. The ChatActivity component
        // set on it is not used to navigate.
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("contactinfo", TiObjectConverter.getBytes(contactInfo));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
