/*
 * Shows the file and folder messages of one chat session, read from the local message database,
 * grouped under day headings in a list, and lets the user select and delete them. loadData reads
 * the session id from the intent, rebuilds the list and adapter through sort, and leaves select
 * mode. The edit icon enters select mode by creating _selectedMap, so a null map means browsing.
 * Delete sends one delete-message service request per selected message. Once every request has
 * answered or timed out, the screen leaves select mode and reloads from the database.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.im.db.TiChatMessageDb;
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ui.adapters.ChatFilesHistoryAdapter;
import com.brilerix.ui.controls.Item_Loading;
import com.brilerix.ui.controls.TiToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatFilesHistoryActivity extends SwipeBackActivity {
    private RecyclerView _recyclerView;
    private TiToolbar _toolbar;
    private TextView _deleteTv;
    private ChatFilesHistoryAdapter _adapter;
    private Item_Loading _loadingLayout;
    private ArrayList<TiChatMessage> _list;
    /**
     * Public and static, so code outside this class can read and fill the selection. It is null
     * outside select mode, and onBackPressed uses that to choose between leaving select mode and
     * closing the screen.
     */
    public static HashMap<String, TiChatMessage> _selectedMap;
    private String todayTime;
    private String yesterdayTime;
    /**
     * In milliseconds. ONE_DAY is 86,400,000, which still fits in an int, and is subtracted from
     * the current time to get yesterday's date.
     */
    private static final int ONE_HOUR = 60 * 60 * 1000;
    private static final int HALF_DAY = 12 * ONE_HOUR;
    private static final int ONE_DAY = 2 * HALF_DAY;
    /**
     * Registered for broadcast 25 in onCreate and removed in onDestroy. On each message it redraws
     * the selected count and the delete button colors from _selectedMap, so it expects select mode
     * to be active.
     */
    private TiBroadcastListener selectListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage message) {
            _toolbar.setLeftText(_selectedMap.size() + " Selected");
            setDeleteTv();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_files_history);
        TiBroadcast.registerBroadcastListener(25, selectListener);
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView(){
        _toolbar = (TiToolbar)findViewById(R.id.act_chat_files_history_toolbar);
        _toolbar.setRightText("Select All");
        _toolbar.setToolbarRightIv2ImageResource(R.drawable.selector_toolbar_edit);
        _recyclerView = (RecyclerView)findViewById(R.id.act_chat_files_history_rv);
        _recyclerView.setLayoutManager(new LinearLayoutManager(this));
        _deleteTv = (TextView)findViewById(R.id.act_chat_files_history_delete_tv);
        _loadingLayout = (Item_Loading)findViewById(R.id.act_chat_files_history_loading);
    }

    /**
     * Switches between select mode (toolbar mode 3, count label, delete button shown) and browsing
     * (mode 7, title, delete button hidden). Entering always starts from a new empty map, so
     * earlier choices are dropped. Both branches redraw the list through _adapter, so sort must
     * have run first.
     */
    private void setToolbar(boolean selectState){
        if(selectState){
            _selectedMap = new HashMap<>();
            _toolbar.changeMode(3);
            _toolbar.setLeftText("0 Selected");
            _deleteTv.setVisibility(View.VISIBLE);
            setDeleteTv();
            _adapter.notifyDataSetChanged();
        } else{
            _selectedMap = null;
            _toolbar.changeMode(7);
            _toolbar.setLeftText("Files");
            _deleteTv.setVisibility(View.GONE);
            _adapter.notifyDataSetChanged();
        }
    }

    /**
     * Gray when nothing is selected and red when at least one message is; _selectedMap must be
     * non-null here.
     */
    private void setDeleteTv(){
        if(_selectedMap.size() == 0){
            _deleteTv.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_background));
            _deleteTv.setTextColor(ContextCompat.getColor(this, R.color.text2_color));
        } else{
            _deleteTv.setBackgroundColor(ContextCompat.getColor(this, R.color.bottom_red));
            _deleteTv.setTextColor(ContextCompat.getColor(this, R.color.white));
        }
    }

    private View.OnClickListener backPressListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private void initListener(){
        _toolbar.setToolbarLeftIvClickListener(backPressListener);
        _toolbar.setToolbarRightIv2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setToolbar(true);
            }
        });
        // Select All adds every loaded message keyed by messageId. A message that is already
        // selected is just overwritten, so the count equals the number of distinct ids.
        _toolbar.setToolbarRightTvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for(TiChatMessage message : _list){
                    _selectedMap.put(message.messageId, message);
                }
                _toolbar.setLeftText(_selectedMap.size() + " Selected");
                setDeleteTv();
                _adapter.notifyDataSetChanged();
            }
        });
        _deleteTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing when the list or the selection is empty, so the loading view is
                // never shown with no request to clear it.
                if (_list.size() > 0 && _selectedMap.size() > 0) {
                    // Counts requests still waiting for a response or timeout. Whichever brings it to
                    // zero finishes the batch.
                    final AtomicInteger _initCount = new AtomicInteger(0);
                    _loadingLayout.setVisibility(View.VISIBLE);
                    // Walks _list rather than the map, so only messages that are still loaded get
                    // a request. The counter is raised before each request is sent.
                    for (int i = 0; i < _list.size(); i ++) {
                        TiChatMessage message = _list.get(i);
                        if (_selectedMap.containsKey(message.messageId)) {
                            _initCount.incrementAndGet();
                            TiRequest request = new TiRequest(TiRequestMethod.Service);
                            request.setEvent(TiBroadcast.SERVICE_DELETE_CHAT_MESSAGE);
                            request.addHeader((byte) 1, message.sessionId);
                            // Header 11 is 1 when sourceId is present and positive, otherwise 0. A
                            // null sourceId gives 0 instead of failing on unboxing.
                            request.addHeader((byte) 11, (message.sourceId != null && message.sourceId > 0) ? 1 : 0);
                            request.addHeader((byte) 7, message.messageId);
                            request.addHeader((byte) 6, message.status);
                            TiBroadcast broadcast = TiBroadcast.create(request);
                            broadcast.setEvent(new TiBroadcastEvent() {
                                @Override
                                public void responseReceived(TiBroadcast broadcast, TiResponse response) {
                                    // Passes the original request on as local broadcast 224 before
                                    // counting this answer.
                                    TiBroadcast.sendLocalBroadcast(224, broadcast.getRequest());
                                    if (_initCount.decrementAndGet() == 0) {
                                        _loadingLayout.setVisibility(View.GONE);
                                        // With _selectedMap still set, onBackPressed only leaves
                                        // select mode. loadData then rereads the database, so
                                        // deleted messages drop out of the list.
                                        onBackPressed();
                                        loadData();
                                    }
                                }
                                @Override
                                public void timeOut(TiBroadcast broadcast) {
                                    // Called off the UI thread; the views are updated on the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (_initCount.decrementAndGet() == 0) {
                                                _loadingLayout.setVisibility(View.GONE);
                                                onBackPressed();
                                                loadData();
                                            }
                                        }
                                    });
                                }
                            });
                            broadcast.sendRequest();
                        }
                    }
                }
            }
        });
    }

    /**
     * Must set todayTime and yesterdayTime before sort, because getChatMessageTimeStamp compares
     * each message against them. The session id falls back to 0 when the intent lacks it. The
     * method ends by leaving select mode, which needs the adapter that sort has just built.
     */
    private void loadData(){
        todayTime = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString();
        yesterdayTime = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis() - ONE_DAY).toString();
        long sessionId = getIntent().getLongExtra("sessionid", 0L);
        _list = TiChatMessageDb.readFileAndDirMessage(sessionId, Long.MAX_VALUE);
        sort(_list);
        setToolbar(false);
    }

    // Groups consecutive messages by day, one time stamp per group
    private void sort(ArrayList<TiChatMessage> list){
        ArrayList<ArrayList<TiChatMessage>> chatMessages = new ArrayList<>();
        ArrayList<String> timeStamps = new ArrayList<>();
        String timeStamp = null;
        // Seeds the first group with the first message's label, so the loop's first pass matches
        // it and adds no empty group. Example: labels today, today, yesterday give groups of 2 and
        // 1 with timeStamps today and yesterday. A day that comes back after another day, as in
        // today, yesterday, today, gets a second group.
        if(list.size() > 0){
            TiChatMessage firstChatMessage = list.get(0);
            String firstTimeStamp = getChatMessageTimeStamp(firstChatMessage.dateTime);
            timeStamp = firstTimeStamp;
            timeStamps.add(timeStamp);
            chatMessages.add(new ArrayList<TiChatMessage>());
        }
        for(int i = 0; i < list.size(); i++){
            TiChatMessage message = list.get(i);
            String messageTimeStamp = getChatMessageTimeStamp(message.dateTime);
            if(!messageTimeStamp.equals(timeStamp)){
                timeStamps.add(messageTimeStamp);
                timeStamp = messageTimeStamp;
                chatMessages.add(new ArrayList<TiChatMessage>());
            }
            ArrayList<TiChatMessage> currentChatMessages = chatMessages.get(chatMessages.size() - 1);
            currentChatMessages.add(message);
        }
        // Each sort builds a new adapter over the two parallel lists, one label per group.
        _adapter = new ChatFilesHistoryAdapter(chatMessages, timeStamps);
        _recyclerView.setAdapter(_adapter);
    }

    /**
     * Returns "today" or "yesterday" for those calendar days in the device's time zone, and
     * otherwise the date as yyyy-MM-dd.
     */
    private String getChatMessageTimeStamp(long time){
        String timeStap = DateFormat.format("yyyy-MM-dd", time).toString();
        if(timeStap.equals(todayTime)){
            return "today";
        } else if(timeStap.equals(yesterdayTime)){
            return "yesterday";
        } else {
            return timeStap;
        }
    }

    @Override
    public void onBackPressed() {
        if(_selectedMap != null){
            setToolbar(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Unregisters first so broadcast 25 no longer reaches this screen. The static map is then
     * cleared, so a stale selection does not carry over to the next instance.
     */
    @Override
    protected void onDestroy() {
        TiBroadcast.unRegisterBroadcastListener(25, selectListener);
        super.onDestroy();
        _selectedMap = null;
    }
}
