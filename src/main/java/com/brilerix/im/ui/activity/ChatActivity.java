/*
 * Runs the chat screen for one session, either a single contact or a group, chosen by the session
 * id and group flag in the launch intent. onResume resolves the session model from TiChatListDb,
 * fills a ChatMessageAdapter from TiChatMessageDb and pages older messages in as the list is
 * scrolled to the top. TiBroadcast listeners registered in onCreate keep the list in step with
 * new, updated, deleted and selected messages until onDestroy removes them. Outgoing text, media,
 * files, locations and contact cards are built as TiRequest objects carrying a random key and sent
 * through TiBroadcast. Results from picker activities come back through onActivityResult. A
 * selection mode swaps the toolbar for forward and delete controls.
 */
package com.brilerix.im.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.symera.tiemu.utils.AmrDecoder;
import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiChatMessageDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.model.TiLocation;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.ui.adapter.ChatMessageAdapter;
import com.brilerix.im.ui.input.TiInput_Bar;
import com.brilerix.im.util.TiPermissionManager;
import com.brilerix.models.TiCloudDirectoryInfo;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.models.TiContactsMap;
import com.brilerix.models.TiMediaData;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.activities.ChatCallCameraActivity;
import com.brilerix.ui.activities.ChatSettingActivity;
import com.brilerix.ui.activities.ChoiceLocationActivity;
import com.brilerix.ui.activities.CloudDriveActivity;
import com.brilerix.ui.activities.MainFrameActivity;
import com.brilerix.ui.activities.MultipleChoiceActivity;
import com.brilerix.ui.activities.NewEmailActivity;
import com.brilerix.ui.activities.PictureDisplayActivity;
import com.brilerix.ui.activities.SwipeBackActivity;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.utils.AndroidBug5497Workaround;
import com.brilerix.utils.Consts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements TiBroadcastEvent so the send methods can pass the activity itself as the response
 * handler. It implements SensorEventListener for the proximity sensor that is registered in
 * onResume and unregistered in onPause.
 */
public class ChatActivity extends SwipeBackActivity implements TiBroadcastEvent, SensorEventListener {
    /**
     * Request codes read by onActivityResult's switch. Within this class only CAMERA and LOCATION
     * are passed to startActivityForResult. checkCloudDrive replays CLOUD_FILE by calling
     * onActivityResult directly.
     */
    public static final int REQUEST_CODE_CHOICE_VCARD = 100;
    public static final int REQUEST_CODE_IMAGE = 200;
    public static final int REQUEST_CODE_LOCATION = 300;
    public static final int REQUEST_CODE_CAMERA = 400;
    public static final int REQUEST_CODE_CLOUD_FILE = 500;
    public static final int REQUEST_CODE_LOCAL_FILE = 600;
    public static final int REQUEST_CODE_LOCAL_EMAIL = 701;

    /**
     * Permission request codes matched in onRequestPermissionsResult. CAMERA covers a request for
     * both camera and audio recording, so its result array has two entries.
     */
    public static final int REQUEST_CODE_PERMISSION_CAMERA = 702;
    public static final int REQUEST_CODE_PERMISSION_AUDIO = 703;
    public static final int REQUEST_CODE_PERMISSION_LOCATION = 704;

    /**
     * Intent extra keys shared by the static start helpers, the settings and cloud drive launches,
     * and onResume. When SERVER_ID is present, onResume takes the search path instead of the
     * normal load.
     */
    private static final String SESSION_ID = "session_id";
    private static final String IS_GROUP = "is_group";
    private static final String SERVER_ID = "server_id";

    /**
     * _sensor is the default proximity sensor. _sensorManager attaches this activity to it only
     * between onResume and onPause.
     */
    private SensorManager _sensorManager;
    private Sensor _sensor;
    private RecyclerView _recyclerView;
    private LinearLayoutManager _layoutManager;
    private ChatMessageAdapter _adapter;
    private TiToolbar _toolbar;
    private RelativeLayout _inputBarShade;
    private TiInput_Bar _inputBar;
    /**
     * The session currently shown. onResume replaces it when the intent's session id differs, and
     * every listener and send method reads its sessionId and group flag.
     */
    private TiChatListModel _model;

    /**
     * Banner shown when unread messages lie above the visible area. _unreadTv's tag holds the
     * unread count as a string, and the scroll listener reads it back to decide when to hide the
     * banner.
     */
    private LinearLayout _unreadLayout;
    private TextView _unreadTv;

    /*bottom more layout*/
    private RelativeLayout _bottomMoreLayout;
    private TextView _bottomForwardTv;
    private TextView _bottomDeleteTv;

    /*delete*/
    private ImageView _cancelDeleteIv;
    /**
     * Selection-mode header controls that startSelect shows in place of the toolbar.
     * _selectAllTv's tag is a Boolean telling whether everything is currently selected.
     */
    private TextView _deleteCountTv;
    private TextView _selectAllTv;
    private View _selectDivider;
    /**
     * Created in onCreate on the main thread, so broadcast callbacks post through it to touch
     * views. onDestroy clears all of its pending posts.
     */
    private Handler _handler;
    /**
     * Last seen RecyclerView height. The global layout listener scrolls to the end only when this
     * changes, for example when the keyboard resizes the window.
     */
    private int lastHeight;

    /**
     * Handles each incoming message broadcast. It builds a TiChatMessage and keeps it only if its
     * session matches the open one. It then either appends the message or, for a type -1 update of
     * an id already in the list, rewrites that row in place.
     */
    private TiBroadcastListener newMessageListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage message) {
            //Do with new coming message
            TiChatMessage chatMessage = new TiChatMessage();
            // Header 1 is preferred as the session id, and header 2 is read only when header 1 is
            // absent.
            if(message.getHeader((byte) 1) != null)
                chatMessage.sessionId = message.getHeader((byte) 1).getLong();
            else
                chatMessage.sessionId = message.getHeader((byte) 2).getLong();

            // The value passed with header 3 is the logged-in user id in group chats and 0
            // otherwise. This is the same rule onResume uses for a new model's sourceId.
            chatMessage.sourceId = message.getHeader((byte) 3, _model.isGroup() ? LoginInfo.getInstance().userId : 0L);
            // Messages for any other session are dropped without touching the list.
            if(chatMessage.sessionId == _model.sessionId.longValue()){
                if(message.getHeader((byte) 7) != null)
                    chatMessage.messageId = TiHelperHex.getHexString(message.getHeader((byte) 7).getValue());

                // A missing type header counts as type 0. sendMessage adds no header 11 to plain
                // text sends.
                if(message.getHeader((byte) 11) != null)
                    chatMessage.type = message.getHeader((byte) 11).getInt();
                else
                    chatMessage.type = 0;
                boolean isCreateNew = true;
                int index = -1;
                // Scans from the end of the list. When a row with the same id is found, the
                // existing row object is kept and only its type is overwritten, so fields set on
                // it earlier survive.
                for(int i = _adapter.getItemCount() - 1; i >= 0; i--){
                    TiChatMessage mes = _adapter.getItem(i);
                    if(mes.messageId.equals(chatMessage.messageId)) {
                        // an already listed message is only replaced by an update of type -1
                        if (chatMessage.type != -1)
                            return;
                        isCreateNew = false;
                        index = i;
                        mes.type = chatMessage.type;
                        chatMessage = mes;
                        break;
                    }
                }

                // The message, status (header 6) and time (header 8) are refreshed for both new
                // and reused rows. These headers are read without null checks, so incoming
                // messages must carry them.
                chatMessage.message = message;
                chatMessage.status = message.getHeader((byte) 6).getInt();
                chatMessage.dateTime = message.getHeader((byte) 8).getLong();

                // A group notify with event 1 refreshes the toolbar, which re-reads the group name
                // through initToolbar.
                if (message.getId() == TiRequestMethod.GroupNotify && message.getEvent() == 1)
                    initToolbar();

                // New rows go to the end and the list jumps to the bottom. A reused row only
                // redraws its own position.
                if(isCreateNew){
                    _adapter.appendData(chatMessage);
                    scrollToEnd();
                } else {
                    _adapter.notifyItemChanged(index);
                }
            }
        }
    };

    /**
     * Applies status changes to a message already in the list. Both the session id (header 1) and
     * the group flag (header 11 greater than 0) must match the open session, so a single chat and
     * a group with the same number stay apart.
     */
    private TiBroadcastListener messageUpdateListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage message) {
            if(message == null) return;
            long sessionId = message.getHeader((byte) 1).getLong();
            boolean isGroup = message.getHeader((byte) 11).getInt() > 0;
            if(sessionId == _model.sessionId.longValue() && isGroup == _model.isGroup()) {
                // Here the message id is read as hex from header 2, whereas the new-message path
                // takes it from header 7.
                String messageId = message.getHeader((byte) 2).getHexString();
                int status = message.getHeader((byte) 6).getInt();
                int index = -1;
                for (int i = _adapter.getItemCount() - 1; i >= 0; i--) {
                    TiChatMessage chatMessage = _adapter.getItem(i);
                    if (!chatMessage.messageId.equals(messageId)) continue;
                    chatMessage.status = status;
                    index = i;
                    // Optional headers: 8 replaces the time, and 9 sets the row's id, which the
                    // scroll listener uses as the paging cursor. Header 10 entries are attached
                    // only when the stored message has none yet, so repeated updates don't add
                    // them twice.
                    TiHeader header = message.getHeader((byte) 8);
                    if (header != null)
                        chatMessage.dateTime = header.getLong();
                    header = message.getHeader((byte) 9);
                    if (header != null)
                        chatMessage.id = header.getLong();

                    List<TiHeader> headers = message.getHeaders((byte) 10);
                    if (headers != null && headers.size() > 0
                            && chatMessage.message.getHeader((byte) 10) == null) {
                        chatMessage.message.addHeaders(headers);
                    }
                    break;
                }
                // Group lists are re-sorted and fully redrawn after an update. Single chats
                // refresh only the changed row.
                if (index >= 0) {
                    if (_model.isGroup()) {
                        _adapter.sort();
                        _adapter.notifyDataSetChanged();
                    }
                    else {
                        _adapter.notifyItemChanged(index);
                    }
                }
            }
        }
    };

    /**
     * Removes one message from the list when its session matches. A null message instead rebuilds
     * the whole session from the database through initLoad.
     */
    private TiBroadcastListener deleteMessageListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage message) {
            if(message != null){
                long targetId = message.getHeader((byte) 1).getLong();
                // Header 7 is read as a plain string. deleteMessage puts the row's messageId
                // there, so the comparison with mess.messageId lines up.
                String messageId = message.getHeader((byte) 7).getString();
                if(targetId == _model.sessionId.longValue()){
                    for(int i = _adapter.getItemCount() - 1; i >= 0; i--){
                        TiChatMessage mess = _adapter.getItem(i);
                        if(mess.messageId.equals(messageId)){
                            _adapter.remove(i);
                            // After the removal, index i holds the following row unless the
                            // removed row was the last one. Only in that case is the row at i
                            // redrawn.
                            if(i != _adapter.getItemCount())
                                _adapter.notifyItemChanged(i);
                            break;
                        }
                    }
                }
            }else {
                initLoad();
            }
        }
    };

    /**
     * Enters selection mode when a row asks to be selected in the open session. It toggles that id
     * in the adapter's selection map and shows the new count and the select-all state.
     */
    private TiBroadcastListener selectMessageListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage message) {
            // Input panels are closed even when the broadcast belongs to another session.
            _inputBar.hideAllInput();
            long sessionId = message.getHeader((byte) 1).getLong();
            if(sessionId == _model.sessionId.longValue()){
                startSelect();
                String messageId = message.getHeader((byte) 7).getString();
                setSelectCount(_adapter.putSelectMapValue(messageId),_adapter.checkSelectAll());
            }
        }
    };

    /**
     * Sends the recorded voice file whose path arrives in header 10.
     */
    private TiBroadcastListener sendVoiceListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage message) {
            String voicePath = message.getHeader((byte) 10).getString();
            sendVoice(voicePath);
        }
    };

    /**
     * Carries requests from the input bar, and only the first header found is acted on. Header 1
     * sets the shade's visibility. Header 2 opens the camera once camera and audio permissions are
     * held. Header 5 opens location picking once location permission is held.
     */
    private TiBroadcastListener inputBarFunctionListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage message) {
            if(message == null) return;
            if(message.getHeader((byte) 1) != null){
                // The int is passed straight to setVisibility, so senders must use View.VISIBLE,
                // INVISIBLE or GONE values.
                _inputBarShade.setVisibility(message.getHeader((byte) 1).getInt());
            } else if(message.getHeader((byte) 2) != null){
                String[] permissionString;
                permissionString = new String[]{TiPermissionManager.getPermissionString(TiPermissionManager.PERMISSION_CAMERA), TiPermissionManager.getPermissionString(TiPermissionManager.PERMISSION_RECORD_AUDIO)};
                // When permission is granted later, onRequestPermissionsResult re-sends this
                // broadcast with header 2, so this branch runs again and launches the camera.
                TiPermissionManager.checkPermission(ChatActivity.this, permissionString, REQUEST_CODE_PERMISSION_CAMERA, new TiPermissionManager.PermissionCallback() {
                    @Override
                    public void callback() {
                        Intent i = new Intent(ChatActivity.this, ChatCallCameraActivity.class);
                        startActivityForResult(i, REQUEST_CODE_CAMERA);
                    }
                });
            }else if(message.getHeader((byte) 5) != null){
                // After a later grant, onRequestPermissionsResult re-sends this broadcast with
                // header 5 to reach this branch again.
                TiPermissionManager.checkPermission(ChatActivity.this, TiPermissionManager.PERMISSION_LOCATION, REQUEST_CODE_PERMISSION_LOCATION, new TiPermissionManager.PermissionCallback() {
                    @Override
                    public void callback() {
                        Intent locaitonIntent = new Intent(ChatActivity.this, ChoiceLocationActivity.class);
                        startActivityForResult(locaitonIntent, REQUEST_CODE_LOCATION);
                    }
                });
            }
        }
    };

    /**
     * Forwards a single message whose id arrives in header 10 by wrapping it in a one-element list
     * for forwardMessage.
     */
    private TiBroadcastListener forwardMessageListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage message) {
            String messageId = message.getHeader((byte) 10).getString();
            TiChatMessage chatMessage = _adapter.getItem(messageId);
            ArrayList<TiChatMessage> messages = new ArrayList<>();
            messages.add(chatMessage);
            forwardMessage(messages);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved bundle is not handed to super. All content is rebuilt in onResume from the
        // intent.
        super.onCreate(null);
        // Lets action mode bars overlay the content instead of pushing it down.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);

        // These seven listeners stay registered from here until onDestroy, including while the
        // activity is paused.
        TiBroadcast.registerBroadcastListener(16, newMessageListener);
        TiBroadcast.registerBroadcastListener(19, messageUpdateListener);
        TiBroadcast.registerBroadcastListener(224, deleteMessageListener);
        TiBroadcast.registerBroadcastListener(226, selectMessageListener);

        TiBroadcast.registerBroadcastListener(22, sendVoiceListener);
        TiBroadcast.registerBroadcastListener(23, inputBarFunctionListener);
        TiBroadcast.registerBroadcastListener(24, forwardMessageListener);

        _handler = new Handler();
        _sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        _sensor = _sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // The layout must be inflated before initFindView looks up views and initListener attaches
        // handlers to them.
        setContentView(R.layout.activity_chat);
        initFindView();
        initListener();
    }

    /**
     * Looks up every view, connects the RecyclerView to a new adapter with a vertical
     * LinearLayoutManager, and enables the input bar's send button.
     */
    private void initFindView() {
        _toolbar = (TiToolbar) findViewById(R.id.act_chat_toolbar);
        _toolbar.setMode(7);

        _cancelDeleteIv = (ImageView) findViewById(R.id.act_chat_cancel_delete_iv);
        _deleteCountTv = (TextView) findViewById(R.id.act_chat_delete_count_tv);
        _selectAllTv = (TextView) findViewById(R.id.act_chat_delete_select_all_tv);
        _selectDivider = findViewById(R.id.act_chat_delete_devider);

        _bottomMoreLayout = (RelativeLayout) findViewById(R.id.act_chat_more_layout);
        _bottomForwardTv = (TextView) findViewById(R.id.act_chat_more_forward_tv);
        _bottomDeleteTv = (TextView) findViewById(R.id.act_chat_more_delete_tv);

        _unreadLayout = (LinearLayout) findViewById(R.id.chat_unread_layout);
        _unreadTv = (TextView) findViewById(R.id.chat_unread_position);

        _recyclerView = (RecyclerView) findViewById(R.id.chat_list);
        _layoutManager = new LinearLayoutManager(this);
        _recyclerView.setLayoutManager(_layoutManager);
        _adapter = new ChatMessageAdapter();
        _recyclerView.setAdapter(_adapter);
        _inputBarShade = (RelativeLayout) findViewById(R.id.chatwindow_inputbar_shade);
        _inputBar = (TiInput_Bar) findViewById(R.id.chatwindow_inputbar);
        _inputBar.setShowSendButton(true);

        AndroidBug5497Workaround.assist(_inputBar);
    }

    /**
     * Attaches all click, touch, scroll and input-bar handlers. It is called once from onCreate,
     * after initFindView.
     */
    private void initListener() {
        _toolbar.setToolbarLeftIvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Opens chat settings with the session id and group flag read from _model at click time,
        // so the values belong to the session set up by the latest onResume.
        _toolbar.setToolbarRightIv2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, ChatSettingActivity.class);
                intent.putExtra(SESSION_ID, _model.sessionId);
                intent.putExtra(IS_GROUP, _model.isGroup());
                startActivity(intent);
            }
        });

        _cancelDeleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopSelect();
            }
        });

        // The tag set by setSelectCount decides the toggle: true means everything is selected, so
        // a click clears it. The button becomes visible only through startSelect, and the select
        // listener follows that with setSelectCount, so the tag exists before any click.
        _selectAllTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if((Boolean) view.getTag()){
                    setUnselectAll();
                } else {
                    setAllSelect();
                }
            }
        });

        // The selected list is read before stopSelect runs, because stopSelect calls cancelSelect
        // on the adapter.
        _bottomForwardTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<TiChatMessage> list = _adapter.getSelectedList();
                if(list!=null){
                    forwardMessage(list);
                }
                stopSelect();
            }
        });

        _bottomDeleteTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // deleteMessage must read the selection before stopSelect clears it. The rows
                // themselves disappear later, as each delete response comes back through broadcast
                // 224.
                deleteMessage();
                stopSelect();
            }
        });

        // Any tap on the list closes the input panels. Returning false lets the RecyclerView still
        // receive the event and scroll.
        _recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)
                    _inputBar.hideAllInput();
                return false;
            }
        });

        // The shade consumes every touch, so nothing beneath it reacts while it is shown.
        _inputBarShade.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        _recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerview, int state) {
                super.onScrollStateChanged(recyclerview, state);
                // When scrolling stops with the first item fully in view, or with no item fully in
                // view, the next page is requested using the first row's id as the cursor.
                // Example: a top row with id 500 leads to loadMessage(500), which asks
                // TiChatMessageDb.readMessage for that session and cursor and adds what it
                // returns.
                if(state == RecyclerView.SCROLL_STATE_IDLE){
                    if(_layoutManager.findFirstCompletelyVisibleItemPosition() == 0 || _layoutManager.findFirstCompletelyVisibleItemPosition() == RecyclerView.NO_POSITION) {
                        if (_adapter.getList().size() > 0)
                            loadMessage(_adapter.getList().get(0).id);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Hides the unread banner once the first fully visible position reaches the first
                // unread row. Example: 50 items and tag "8" give a threshold of 42, so the banner
                // goes away when position 42 or lower is fully visible.
                if(_unreadLayout.getVisibility() == View.VISIBLE && _layoutManager.findFirstCompletelyVisibleItemPosition() <= _adapter.getItemCount() - Integer.valueOf(_unreadTv.getTag().toString())){
                    _unreadLayout.setVisibility(View.GONE);
                }
            }
        });

        // The editor is cleared from the send callback whatever the Boolean result. The clear is
        // posted through _handler so the view is changed on the main thread.
        _inputBar.setSendEvent(new TiInput_Bar.OnSendEvent() {
            @Override
            public void send(Editable text) {
                sendMessage(text.toString(), new TiCallback<Boolean>() {
                    @Override
                    public void process(Boolean obj) {
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                _inputBar.setText("");
                            }
                        });
                    }
                });
            }
        });
        // Emotion GIFs chosen in the input bar are forwarded as a TiMessage to sendEmotionGif.
        _inputBar.setOnEmotionGif(new TiInput_Bar.TiInput_OnEmotionGif() {
            @Override
            public void process(TiMessage message) {
                sendEmotionGif(message);
            }
        });

        _inputBar.setEditorOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A synthetic ACTION_CANCEL ends any touch or scroll in progress on the list
                // before the input opens and the list jumps to the end.
                _recyclerView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
                _inputBar.showInput();
                scrollToEnd();
            }
        });

        // Gaining focus scrolls to the newest message. Losing focus does nothing.
        _inputBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b)
                    scrollToEnd();
            }
        });
    }

    /**
     * Rebuilds the list from scratch. It refreshes the title, empties the adapter, loads the first
     * page with Long.MAX_VALUE as the cursor and positions the list at the last item.
     * deleteMessageListener also calls it when it receives a null message.
     */
    private void initLoad(){
        initToolbar();
        _adapter.clear();
        loadMessage(Long.MAX_VALUE);
        _recyclerView.scrollToPosition(_adapter.getItemCount() -1);
    }

    /**
     * Opens the session around a given server id. It loads the messages TiChatMessageDb returns
     * for that id and scrolls to the top after 500 ms. Both branches make the same database call.
     */
    private void initSearchMessage(long serverId){
        initToolbar();
        _adapter.clear();
        if (_model.isGroup()) {
            ArrayList<TiChatMessage> list = TiChatMessageDb.readMessageWithMessageId(_model.sessionId, serverId);
            _adapter.appendData(list);
        }
        else {
            ArrayList<TiChatMessage> list = TiChatMessageDb.readMessageWithMessageId(_model.sessionId, serverId);
            _adapter.appendData(list);
        }

        _recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                _recyclerView.scrollToPosition(0);
            }
        },500);

        // Replaces the intent with one holding only the session id and group flag. The next
        // onResume then finds no SERVER_ID and takes the normal path instead of repeating the
        // search.
        Intent intent = new Intent();
        intent.putExtra(ChatActivity.SESSION_ID, getIntent().getLongExtra(ChatActivity.SESSION_ID, 0));
        intent.putExtra(ChatActivity.IS_GROUP, getIntent().getBooleanExtra(ChatActivity.IS_GROUP, false));
        setIntent(intent);
    }

    /**
     * Groups show the stored group name. Single chats show the contact's name, or the session id
     * as text when TiContactsMap has no entry (session 1234 shows "1234"). For a known contact,
     * TiContactsMap.reload is also asked for fresh data, and the title is updated on the main
     * thread when its callback arrives.
     */
    private void initToolbar() {
        if (_model.isGroup()) {
            TiGroupInfo group = TiGroupDb.getGroupInfo(BrilerixApplication.getInstance(), _model.sessionId);
            _toolbar.setLeftText(group.getName());
            _toolbar.setToolbarRightIv2ImageResource(R.drawable.selector_toolbar_chat_group);
        }
        else {
            TiContactInfo contact = TiContactsMap.get(_model.sessionId);
            String name = contact != null ? contact.getName() : "" + _model.sessionId;
            _toolbar.setLeftText(name);
            _toolbar.setToolbarRightIv2ImageResource(R.drawable.selector_toolbar_chat_single);
            if (contact != null) {
                TiContactsMap.reload(_model.sessionId, contact.flag, new TiCallback<TiContactInfo>() {
                    @Override
                    public void process(final TiContactInfo user) {
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                _toolbar.setLeftText(user.getName());
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Both branches make the same read. The adapter's appendData receives the rows and places them
     * in the list.
     */
    private void loadMessage(long serverId) {
        if (_model.isGroup()) {
            ArrayList<TiChatMessage> list = TiChatMessageDb.readMessage(_model.sessionId, serverId);
            _adapter.appendData(list);
        }
        else {
            ArrayList<TiChatMessage> list = TiChatMessageDb.readMessage(_model.sessionId, serverId);
            _adapter.appendData(list);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the intent is stored here. onResume runs next, compares its session id with _model
        // and decides whether to reload.
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BrilerixApplication.getInstance().startService();
        // Resizes the window for the soft keyboard. The list height then changes, and
        // _globalLayoutListener scrolls to the end.
        setADJUST_RESIZE();
        Intent intent = getIntent();
        final long sessionId = intent.getLongExtra(SESSION_ID, 0);
        // A new or different session loads its model from TiChatListDb. When getChatListModel
        // returns null, a minimal model is built instead. Example: session 42, not listed, opened
        // as a single chat gives sessionId 42 and sourceId 0.
        if (_model == null || _model.sessionId != sessionId) {
            _model = TiChatListDb.getChatListModel(sessionId, getIntent().getBooleanExtra(IS_GROUP, false));
            if (_model == null) {
                _model = new TiChatListModel();
                _model.sessionId = sessionId;
                _model.sourceId = getIntent().getBooleanExtra(IS_GROUP, false) ? LoginInfo.getInstance().userId : 0;
            }

            // With SERVER_ID the list opens around that message. Otherwise the newest page loads,
            // and trySetUnread waits for layout before placing the unread banner.
            if(getIntent().hasExtra(SERVER_ID)){
                initSearchMessage(getIntent().getLongExtra(SERVER_ID,Long.MAX_VALUE));
            }  else {
                initLoad();
                trySetUnread();
            }
        } else {
            // The same session is being resumed: search if asked. Otherwise only refresh the title
            // and send any cloud-drive selection held in the intent.
            if(getIntent().hasExtra(SERVER_ID)){
                initSearchMessage(getIntent().getLongExtra(SERVER_ID,Long.MAX_VALUE));
            } else {
                initToolbar();
                checkCloudDrive();
            }
        }

        // Proximity updates reach onSensorChanged only while the activity is resumed.
        _sensorManager.registerListener(this, _sensor, SensorManager.SENSOR_DELAY_NORMAL);

        // Broadcast 31 carries the open session id and group flag here. onPause sends it with
        // null, so the pair marks the time the chat is on screen.
        TiMessage query = new TiMessage((byte) 1);
        query.addHeader((byte) 1, sessionId);
        query.addHeader((byte) 11, _model.isGroup() ? 1 : 0);
        TiBroadcast.sendRemoteBroadcast(31, query);

        TiBroadcast.sendRemoteBroadcast(32,null);
        TiBroadcast.sendLocalBroadcast(21, null);

        // The layout listener is added on each resume and removed on each pause, so copies don't
        // pile up.
        _inputBar.getViewTreeObserver().addOnGlobalLayoutListener(_globalLayoutListener);
        // Posting runs hideAllInput after the input bar has been attached and laid out.
        _inputBar.post(new Runnable() {
            @Override
            public void run() {
                _inputBar.hideAllInput();
            }
        });
    }

    /**
     * When the intent carries a LIST extra, it is fed through onActivityResult as a cloud-file
     * result so each entry is sent. The intent is then swapped for one without LIST, so nothing is
     * sent twice on the next resume.
     */
    private void checkCloudDrive(){
        Intent intent = getIntent();
        if(intent.hasExtra("LIST")){
            onActivityResult(ChatActivity.REQUEST_CODE_CLOUD_FILE, RESULT_OK, intent);
            Intent newIntent = new Intent();
            newIntent.putExtra(ChatActivity.SESSION_ID, getIntent().getLongExtra(ChatActivity.SESSION_ID, 0));
            newIntent.putExtra(ChatActivity.IS_GROUP, getIntent().getBooleanExtra(ChatActivity.IS_GROUP, false));
            setIntent(newIntent);
        }
    }

    @Override
    protected void onPause() {
        // Stops voice playback, hides the keyboard, detaches the sensor and the layout listener,
        // and sends broadcast 31 with no payload.
        super.onPause();
        AmrDecoder.stopPlay();
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        _sensorManager.unregisterListener(this);

        TiBroadcast.sendRemoteBroadcast(31, null);
        // removeOnGlobalLayoutListener exists from API 16 on. Older releases only have
        // removeGlobalOnLayoutListener.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            _inputBar.getViewTreeObserver().removeOnGlobalLayoutListener(_globalLayoutListener);
        else
            _inputBar.getViewTreeObserver().removeGlobalOnLayoutListener(_globalLayoutListener);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the seven listeners from onCreate with the same numbers. It then drops
        // pending posts, so no queued Runnable touches views after destruction.
        TiBroadcast.unRegisterBroadcastListener(16, newMessageListener);
        TiBroadcast.unRegisterBroadcastListener(19, messageUpdateListener);
        TiBroadcast.unRegisterBroadcastListener(224, deleteMessageListener);
        TiBroadcast.unRegisterBroadcastListener(226, selectMessageListener);

        TiBroadcast.unRegisterBroadcastListener(22, sendVoiceListener);
        TiBroadcast.unRegisterBroadcastListener(23, inputBarFunctionListener);
        TiBroadcast.unRegisterBroadcastListener(24, forwardMessageListener);
        _handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Posting delays the height check until the current layout pass is over. The list scrolls to
     * the end only when its height actually changed.
     */
    private ViewTreeObserver.OnGlobalLayoutListener _globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if(lastHeight != _recyclerView.getHeight()) {
                        lastHeight = _recyclerView.getHeight();
                        ChatActivity.this.scrollToEnd();
                    }
                }
            });
        }
    };

    /**
     * Polls every 100 ms until the list has a fully visible item, meaning it has been laid out,
     * then places the unread banner. While no item is fully visible, for example in an empty
     * session, it keeps rescheduling until onDestroy clears the handler.
     */
    private void trySetUnread(){
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(_layoutManager.findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) {
                    setUnreadPosition();
                    return;
                }
                trySetUnread();
            }
        }, 100);
    }

    /**
     * Shows the banner only when some unread rows sit above the view. Example: 30 items with 10
     * unread puts the first unread row at index 20. If the first fully visible index is 22, then
     * 22 > 20 and the banner appears.
     */
    private void setUnreadPosition() {
        if(_model.unread != null && _model.unread > 0){
            if(_layoutManager.findFirstCompletelyVisibleItemPosition() > _adapter.getItemCount() - _model.unread){
                _unreadLayout.setVisibility(View.VISIBLE);
                // The banner text is the unread count followed by a fixed suffix. The tag keeps
                // the plain count for the scroll listener.
                _unreadTv.setText(_model.unread + "条新消息");
                _unreadTv.setTag(_model.unread != null ? _model.unread + "" : "0");
                _unreadLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicking resets the page counter, so smoothScrollToMessage can again
                        // load up to ten older pages.
                        fetchUnreadCount = 0;
                        _unreadLayout.setVisibility(View.GONE);
                        smoothScrollToMessage();
                    }
                });
            }
        }
    }

    /**
     * Counts the older pages loaded while looking for the first unread row. smoothScrollToMessage
     * stops loading when the count reaches 10.
     */
    private int fetchUnreadCount;

    /**
     * Scrolls to just above the first unread row. When fewer rows are loaded than are unread, the
     * position is negative, so one older page is loaded and the method recurses, up to ten times,
     * before falling back to the top. Example: 25 items and 40 unread give -15. After a 20-row
     * page the position is 5, so the list scrolls to 4 after 500 ms.
     */
    private void smoothScrollToMessage(){
        final int position = _adapter.getItemCount() - _model.unread;
        if(position < 0){
            if(fetchUnreadCount < 10){
                fetchUnreadCount++;
                loadMessage(_adapter.getItem(0).id);
                smoothScrollToMessage();
            } else {
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        _recyclerView.stopScroll();
                        _recyclerView.smoothScrollToPosition(0);
                    }
                }, 500);
            }
        } else {
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Steps back one row, so the row before the first unread row is also brought
                    // into view. Position 0 stays 0.
                    int smoothPosition = position;
                    if(smoothPosition != 0)
                        smoothPosition--;
                    else
                        smoothPosition = 0;
                    _recyclerView.stopScroll();
                    _recyclerView.smoothScrollToPosition(smoothPosition);
                }
            }, 500);
        }
    }

    /**
     * Builds a text request for the current session with a fresh random key in header 7 and the
     * text as the body. The callback is stored as the broadcast's state object. responseReceived
     * or timeOut later casts it back and calls it.
     */
    private void sendMessage(String body, TiCallback<Boolean> status) {
        TiRequest request = new TiRequest(_model.isGroup() ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
        request.addHeader((byte) 2, _model.sessionId.longValue());
        request.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        request.setBody(body);
        TiBroadcast b = TiBroadcast.create(request);
        b.setStateObject(status);
        b.setEvent(this);
        b.sendRequest();
    }

    private void sendImage(String path, boolean isOriginal) {
        // Paths ending in gif, in any letter case, go out as animated images. Every other path
        // goes out as a normal image.
        if(path.toLowerCase().endsWith("gif")){
            sendImageGif(path);
        }else {
            sendImageNormal(path, isOriginal);
        }
    }

    private void sendImageNormal(String path, boolean isOriginal) {
        TiRequest request = new TiRequest(_model.isGroup() ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
        request.addHeader((byte) 2, _model.sessionId.longValue());
        request.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        // Type header 4. Header 13 with value 0 is added only when the original image was
        // requested.
        request.addHeader((byte) 11, 4);
        request.addHeader((byte) 12, path);
        if(isOriginal)
            request.addHeader((byte) 13, 0);
        TiBroadcast b = TiBroadcast.create(request);
        b.setEvent(this);
        // An empty callback is still needed, because responseReceived and timeOut cast and call
        // the state object of every broadcast whose event is this activity.
        b.setStateObject(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean obj) {
            }
        });
        b.sendRequest();
    }

    private void sendImageGif(String path) {
        TiRequest request = new TiRequest(_model.isGroup() ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
        request.addHeader((byte) 2, _model.sessionId.longValue());
        request.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        // GIFs are sent with type header 11 and the file path in header 12, with no original-size
        // header.
        request.addHeader((byte) 11, 11);
        request.addHeader((byte) 12, path);
        TiBroadcast b = TiBroadcast.create(request);
        b.setEvent(this);
        b.setStateObject(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean obj) {
            }
        });
        b.sendRequest();
    }

    private void sendVideo(String path) {
        TiRequest request = new TiRequest(_model.isGroup() ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
        request.addHeader((byte) 2, _model.sessionId.longValue());
        request.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        // Video uses type header 5, the value onActivityResult maps camera results of type 5 to.
        request.addHeader((byte) 11, 5);
        request.addHeader((byte) 12, path);
        TiBroadcast b = TiBroadcast.create(request);
        b.setEvent(this);
        b.setStateObject(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean obj) {
            }
        });
        b.sendRequest();
    }

    private void sendVoice(String path) {
        TiRequest request = new TiRequest(_model.isGroup() ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
        request.addHeader((byte) 2, _model.sessionId.longValue());
        request.addHeader((byte) 11, 3);
        request.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        request.addHeader((byte) 12, path);
        TiBroadcast b = TiBroadcast.create(request);
        // Unlike the other senders, this one uses its own empty TiBroadcastEvent, so it sets no
        // state object and its response is ignored.
        b.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse response) {
            }

            @Override
            public void timeOut(TiBroadcast broadcast) {
            }
        });
        b.sendRequest();
    }

    private void sendLocalFile(String fullPath) {
        TiRequest request = new TiRequest(_model.isGroup() ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
        request.addHeader((byte) 2, _model.sessionId.longValue());
        request.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        // Local files use type header 2 with the full path in header 12.
        request.addHeader((byte) 11, 2);
        request.addHeader((byte) 12, fullPath);
        TiBroadcast b = TiBroadcast.create(request);
        b.setEvent(this);

        b.setStateObject(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean obj) {
            }
        });
        b.sendRequest();
    }

    private void sendCloudDirectory(TiCloudDirectoryInfo directoryInfo) {
        TiRequest request = new TiRequest(_model.isGroup() ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
        request.addHeader((byte) 2, _model.sessionId.longValue());
        request.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        // Directories use type header 1 with the directory info serialized into header 10.
        request.addHeader((byte) 11, 1);
        request.addHeader(directoryInfo, (byte) 10);
        TiBroadcast b = TiBroadcast.create(request);
        b.setEvent(this);

        b.setStateObject(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean obj) {
            }
        });
        b.sendRequest();
    }

    private void sendCloudFile(TiCloudFileInfo fileInfo) {
        TiRequest request = new TiRequest(_model.isGroup() ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
        request.addHeader((byte) 2, _model.sessionId.longValue());
        request.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        // Cloud files share type header 2 with local files. Here the file info goes into header 13
        // instead of a path in header 12.
        request.addHeader((byte) 11, 2);
        request.addHeader(fileInfo, (byte) 13);
        TiBroadcast b = TiBroadcast.create(request);
        b.setEvent(this);

        b.setStateObject(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean obj) {
            }
        });
        b.sendRequest();
    }

    private void sendLocation(TiLocation location) {
        TiRequest request = new TiRequest(_model.isGroup() ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
        request.addHeader((byte) 2, _model.sessionId.longValue());
        request.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        // Locations use type header 8 with the location object in header 10.
        request.addHeader((byte) 11, 8);
        request.addHeader(location, (byte) 10);
        TiBroadcast b = TiBroadcast.create(request);
        b.setEvent(this);

        b.setStateObject(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean obj) {
            }
        });
        b.sendRequest();
    }

    private void sendVCard(TiContactInfo data){
        TiRequest request = new TiRequest(_model.isGroup() ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
        request.addHeader((byte) 2, _model.sessionId.longValue());
        request.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        // Contact cards use type header 6 with the contact object in header 10.
        request.addHeader((byte) 11, 6);
        request.addHeader(data, (byte) 10);
        TiBroadcast b = TiBroadcast.create(request);
        b.setEvent(this);

        b.setStateObject(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean obj) {
            }
        });
        b.sendRequest();
    }

    private void sendEmotionGif(TiMessage message) {
        TiRequest request = new TiRequest(_model.isGroup() ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
        request.addHeader((byte) 2, _model.sessionId.longValue());
        request.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        // Copies header 10 and the body from the message the input bar supplied, and sends them
        // with type header 10.
        request.addHeader((byte) 11, 10);
        request.addHeader(message.getHeader((byte) 10));
        request.setBody(message.getBody());
        TiBroadcast b = TiBroadcast.create(request);
        b.setEvent(this);
        b.setStateObject(new TiCallback<Boolean>() {
            @Override
            public void process(Boolean obj) {
            }
        });
        b.sendRequest();
    }

    /**
     * Shared completion for every send that set this activity as its event. The callback gets true
     * only for an OK response code.
     */
    @Override
    public void responseReceived(TiBroadcast broadcast, TiResponse response) {
        ((TiCallback<Boolean>) broadcast.getStateObject()).process(response.getResponseCode() == TiResponseCode.OK);
    }

    /**
     * A timeout reports false through the same stored callback.
     */
    @Override
    public void timeOut(TiBroadcast broadcast) {
        ((TiCallback<Boolean>) broadcast.getStateObject()).process(false);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading at the sensor's maximum range means nothing is near and passes true to replay.
        // Any closer reading passes false.
        if(event.values[0] >= _sensor.getMaximumRange()){
            AmrDecoder.replay(true);
        } else {
            AmrDecoder.replay(false);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Does nothing on an empty list, since position -1 is not valid.
     */
    private void scrollToEnd(){
        if(_adapter.getItemCount() > 0)
            _recyclerView.scrollToPosition(_adapter.getItemCount() - 1);
    }

    /**
     * Called on each onResume so the window resizes when the soft keyboard opens.
     */
    public void setADJUST_RESIZE(){
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       // Only RESULT_OK is handled. Each case reads the extras its picker returns and calls the
       // matching sender once per item.
       if(resultCode  == RESULT_OK) {
           switch (requestCode){
               case REQUEST_CODE_CHOICE_VCARD:
                   if(data.hasExtra("contactinfo")){
                       byte[] buffer = data.getByteArrayExtra("contactinfo");
                       sendVCard(TiObjectConverter.getObject(TiContactInfo.class,buffer));
                   }
                   break;
               case REQUEST_CODE_LOCATION:
                   // The location bytes are turned back into a TiLocation and sent as a single
                   // message.
                   byte[]buffer = data.getByteArrayExtra("location");
                   TiLocation location = TiObjectConverter.getObject(TiLocation.class,buffer);
                   sendLocation(location);
                   break;
               case REQUEST_CODE_IMAGE:
                   // Each selected image is sent as its own message, and all of them share one
                   // original flag.
                   if(data != null) {
                       ArrayList<TiMediaData> medias = data.getParcelableArrayListExtra("result_image_list");
                       boolean isOriginal = data.getBooleanExtra("original", false);
                       for (TiMediaData mediaData : medias) {
                           sendImage(mediaData.path, isOriginal);
                       }
                   }
                   break;
               case REQUEST_CODE_CLOUD_FILE:
                   // Header-10 entries become directory messages and header-9 entries become file
                   // messages, with directories sent first. A payload that doesn't parse returns
                   // early.
                   TiMessage message = TiMessageParser.parse(data.getByteArrayExtra("LIST"));
                   if(message == null) return;
                   for(TiHeader h : message.getHeaders((byte) 10)){
                       if(h != null)
                            sendCloudDirectory(TiObjectConverter.getObject(TiCloudDirectoryInfo.class, h.getValue()));
                   }
                   for(TiHeader h : message.getHeaders((byte) 9)){
                       if(h != null)
                            sendCloudFile(TiObjectConverter.getObject(TiCloudFileInfo.class, h.getValue()));
                   }
                   break;
               case REQUEST_CODE_CAMERA:
                   // Type 4 is sent as an image without the original flag and type 5 as a video.
                   // These are the values sendImageNormal and sendVideo write. Any other type
                   // sends nothing.
                   int type = data.getIntExtra("type", 0);
                   String path = data.getStringExtra("path");
                   if(type == 4)
                       sendImage(path, false);
                   else if(type == 5)
                       sendVideo(path);
                   break;
               case REQUEST_CODE_LOCAL_FILE:
                   // Each local file path in the FILES list is sent as its own message.
                   ArrayList<String> files = data.getStringArrayListExtra("FILES");
                   for(int i = 0; i < files.size(); i++)
                       sendLocalFile(files.get(i));
                   break;
           }
       }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result decides between the denied and granted branches.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
            switch (requestCode){
                case REQUEST_CODE_PERMISSION_LOCATION:
                    BrilerixApplication.getInstance().shortToast(getString(R.string.permission_activity_location));
                    break;
                case REQUEST_CODE_PERMISSION_CAMERA:
                    BrilerixApplication.getInstance().shortToast(getString(R.string.permission_activity_camera));
                    break;
                case REQUEST_CODE_PERMISSION_AUDIO:
                    BrilerixApplication.getInstance().shortToast(getString(R.string.permission_activity_audio));
                    // A denied audio permission shows a toast and then calls performClickVoice on
                    // the input bar.
                    _inputBar.performClickVoice();
                    break;
            }
        } else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            if(requestCode == REQUEST_CODE_PERMISSION_CAMERA){
                // The camera request asks for camera and audio together, so the second result is
                // the audio grant. When both are granted, broadcast 23 is re-sent with header 2,
                // and inputBarFunctionListener turns that into the camera launch.
                if(grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    TiMessage message = new TiMessage((byte) 1);
                    message.addHeader((byte) 2, 1);
                    TiBroadcast.sendLocalBroadcast(23, message);
                } else {
                    BrilerixApplication.getInstance().shortToast(getString(R.string.permission_activity_audio));
                }
            } else if(requestCode == REQUEST_CODE_PERMISSION_AUDIO){
                _inputBar.performClickVoice();
            } else if(requestCode == REQUEST_CODE_PERMISSION_LOCATION){
                // A location grant re-sends broadcast 23 with header 5, which opens location
                // picking through inputBarFunctionListener.
                TiMessage message = new TiMessage((byte) 1);
                message.addHeader((byte) 5, 1);
                TiBroadcast.sendLocalBroadcast(23, message);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Opens a new email to the contact's first main address. The address is empty when the contact
     * or its address list is missing.
     */
    public void requestSendEmail(){
        TiContactInfo info = TiContactsMap.get(_model.sessionId);
        Intent intent = new Intent(this, NewEmailActivity.class);
        String email = info != null && info.mainEmail != null && info.mainEmail.size() > 0? info.mainEmail.get(0) : "";
        intent.putExtra(NewEmailActivity.SEND_MAIL_ADDRESS, email);
        startActivity(intent);
    }

    /**
     * Opens the cloud drive for this session. checkCloudDrive later sends a selection returned in
     * the intent's LIST extra.
     */
    public void requestCloudDrive(){
        Intent intent = new Intent(this, CloudDriveActivity.class);
        intent.putExtra(SESSION_ID, _model.sessionId);
        intent.putExtra(IS_GROUP, _model.isGroup());
        startActivity(intent);
    }

    public void showPictureList(String path){
        if(path.contains("file://")) return;
        ArrayList<TiMessage> picMessageList = new ArrayList<>();
        int offset = 0;
        List<TiChatMessage> chatMessageList = _adapter.getList();
        for(TiChatMessage message :chatMessageList){
            if(message.type == 4 && message.status != -1){
                List<TiHeader> headers = message.message.getHeaders((byte) 10);
                if(headers != null && headers.size() > 0) {
                    TiCloudFileInfo fileInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, headers.get(0).getValue());
                    if(fileInfo != null) {
                        String localPath = Consts.getFileInfoPath(fileInfo);
                        TiMessage mess = new TiMessage((byte) 1);
                        mess.addHeaders(headers);
                        picMessageList.add(mess);
                        if (localPath.equals(path))
                            offset = picMessageList.size() - 1;
                    }
                }
            }
        }
        PictureDisplayActivity.goToWholePictureDisplayActivity(this, _model.sessionId, picMessageList, offset, Consts.PREFIX_FILE_URL, Consts.PREFIX_THUMB_URL);
    }

    private void startSelect(){
        // The controls are swapped only when selection is not already active, so repeated select
        // broadcasts don't redo it.
        if(_cancelDeleteIv.getVisibility() == View.GONE) {
            _toolbar.setVisibility(View.GONE);
            _cancelDeleteIv.setVisibility(View.VISIBLE);
            _deleteCountTv.setVisibility(View.VISIBLE);
            _selectAllTv.setVisibility(View.VISIBLE);
            _selectDivider.setVisibility(View.VISIBLE);
            _bottomMoreLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores the toolbar, hides every selection control and clears the adapter's selection.
     */
    private void stopSelect(){
        _toolbar.setVisibility(View.VISIBLE);
        _cancelDeleteIv.setVisibility(View.GONE);
        _deleteCountTv.setVisibility(View.GONE);
        _selectAllTv.setVisibility(View.GONE);
        _selectDivider.setVisibility(View.GONE);
        _bottomMoreLayout.setVisibility(View.GONE);
        _adapter.cancelSelect();
    }

    /**
     * Shows the count followed by a localized suffix and sets the select-all label. The flag is
     * stored as the tag that the select-all click reads.
     */
    private void setSelectCount(int size, boolean selectAll){
        _deleteCountTv.setText(size + getString(R.string.selected));
        if(selectAll)
            _selectAllTv.setText(getString(R.string.unselect_all));
        else
            _selectAllTv.setText(getString(R.string.select_all));
        _selectAllTv.setTag(selectAll);
    }

    private void setAllSelect(){
        setSelectCount(_adapter.setSelectAll(),true);
    }

    public void setUnselectAll(){
        setSelectCount(_adapter.setUnselectAll(),false);
    }

    /**
     * Packs each message as serialized TiRequest bytes in header 10 of one TiMessage. Type 3 and
     * type 9 rows become text placeholders from string resources. All other rows keep their body
     * and only their header-10 and header-11 entries. The packed bytes go to
     * MultipleChoiceActivity in the forwardmessage extra.
     */
    private void forwardMessage(ArrayList<TiChatMessage> messages) {
        TiMessage tiMessage = new TiMessage((byte) 1);
        for(int i = 0; i < messages.size(); i++) {
            TiChatMessage message = messages.get(i);
            TiRequest request;
            if (message.type == 3) {
                request = new TiRequest(TiRequestMethod.Message);
                request.setBody(getString(R.string.chat_activity_voice));
                tiMessage.addHeader((byte) 10, request.toBytes());
            }
            else if (message.type == 9) {
                request = new TiRequest(TiRequestMethod.Message);
                request.setBody(getString(R.string.chat_activity_email));
                tiMessage.addHeader((byte) 10, request.toBytes());
            }
            else {
                request = new TiRequest(TiRequestMethod.Message);
                if (message.message.getBody() != null)
                    request.setBody(message.message.getBody());
                for (TiHeader h : message.message.getHeaders()) {
                    switch (h.getType()) {
                        case 10:
                        case 11:
                            request.addHeader(h);
                            break;
                    }
                }
                tiMessage.addHeader((byte) 10, request.toBytes());
            }
        }

        // MultipleChoiceActivity reads these static fields. They are refilled from
        // TiContactsMap.List and emptied before each launch.
        MultipleChoiceActivity._selectContactList = new ArrayList<>();
        MultipleChoiceActivity._selectContactList.addAll(TiContactsMap.List);
        MultipleChoiceActivity._selectedContactMap = new LinkedHashMap<>();
        MultipleChoiceActivity._unenableContactMap = new HashMap<>();

        Intent intent = new Intent(this, MultipleChoiceActivity.class);
        intent.putExtra("state", MultipleChoiceActivity.STATE_FORWARD_MESSGE);
        intent.putExtra("forwardmessage", tiMessage.toBytes());
        startActivity(intent);
    }

    /**
     * Sends one service delete request per selected message. Each response re-broadcasts its
     * request locally on 224, and deleteMessageListener removes the matching row.
     */
    private void deleteMessage() {
        final AtomicInteger _initCount = new AtomicInteger();
        ArrayList<TiChatMessage> _selectedList =_adapter.getSelectedList();
        if(_selectedList != null){
            for(int i = 0; i < _selectedList.size(); i++) {
                final TiChatMessage chatMessage =_selectedList.get(i);
                TiRequest request = new TiRequest(TiRequestMethod.Service);
                request.setEvent(TiBroadcast.SERVICE_DELETE_CHAT_MESSAGE);
                request.addHeader((byte) 1, chatMessage.sessionId);
                // A positive sourceId marks a group message. This matches newMessageListener,
                // which passes the user id for group chats and 0 otherwise.
                request.addHeader((byte) 11, chatMessage.sourceId != null && chatMessage.sourceId > 0 ? 1 : 0);
                request.addHeader((byte) 7,chatMessage.messageId);

                TiBroadcast broadcast = TiBroadcast.create(request);
                broadcast.setEvent(new TiBroadcastEvent() {
                    @Override
                    public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                        // The request carries the session in header 1 and the messageId in header
                        // 7, the same positions deleteMessageListener reads.
                        TiBroadcast.sendLocalBroadcast(224, broadcast.getRequest());
                        if(_initCount.decrementAndGet() == 0){
                            stopSelect();
                        }
                    }

                    @Override
                    public void timeOut(TiBroadcast broadcast) {
                        // A timeout removes nothing but still counts toward leaving selection
                        // mode, posted to the main thread.
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(_initCount.decrementAndGet() == 0){
                                    stopSelect();
                                }
                            }
                        });
                    }
                });
                // The counter is raised once per request. Each response or timeout lowers it, and
                // selection mode ends when it returns to 0.
                _initCount.incrementAndGet();
                broadcast.sendRequest();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In selection mode, back only leaves selection. Otherwise it opens MainFrameActivity and
        // then finishes through super.
        if(_bottomMoreLayout.getVisibility() == View.VISIBLE) {
            stopSelect();
        }else {
            startActivity(new Intent(ChatActivity.this, MainFrameActivity.class));
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // While an input surface is open, back closes it and the shade instead of leaving the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && _inputBar.getSurfacePopup()) {
            _inputBar.hideAllInput();
            if(_inputBarShade.getVisibility() == View.VISIBLE)
                _inputBarShade.setVisibility(View.GONE);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The matching key-down is swallowed too, so the default back handling doesn't start
        // before onKeyUp closes the surface.
        if(keyCode == KeyEvent.KEYCODE_BACK && _inputBar.getSurfacePopup())
            return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens a single chat. onResume loads it through the normal path with the unread banner.
     */
    public static void startChat(Context context, long sessionId){
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(SESSION_ID, sessionId);
        intent.putExtra(IS_GROUP, false);
        context.startActivity(intent);
    }

    /**
     * Opens a group chat. The group flag makes the model lookup, toolbar and send methods use
     * their group branches.
     */
    public static void startGroupChat(Context context, long sessionId){
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(SESSION_ID, sessionId);
        intent.putExtra(IS_GROUP, true);
        context.startActivity(intent);
    }

    /**
     * The message id is stored under SERVER_ID, so onResume calls initSearchMessage with it
     * instead of loading the newest page.
     */
    public static void startChatWithMessageId(Context context, long sessionId, boolean isGroup, long messageId){
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(SESSION_ID, sessionId);
        intent.putExtra(IS_GROUP, isGroup);
        intent.putExtra(SERVER_ID, messageId);
        context.startActivity(intent);
    }
}
