/*
 * Shows the media messages of one chat session from the local message database, in rows of up to
 * four under day headings. The user can select and delete them, or open one in the picture display
 * screen. loadData rebuilds _list and the adapter and wires the adapter's callbacks for the
 * selected count and for image taps. editListener toggles select mode, tracked by _selectState,
 * and shares one _selectedMap with the adapter. Delete sends one service request per selected
 * message. After all have answered or timed out, the screen leaves select mode and reloads.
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
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.adapters.ChatImagesHistoryAdapter;
import com.brilerix.ui.controls.Item_Loading;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.utils.Consts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatImagesHistoryActivity extends SwipeBackActivity{
    private RecyclerView _recyclerView;
    /**
     * Created on the first entry into select mode and afterwards only cleared, never replaced, so
     * this screen and the adapter keep sharing the same map.
     */
    private HashMap<String, TiChatMessage> _selectedMap;
    private ArrayList<TiChatMessage> _list;
    private ChatImagesHistoryAdapter _adapter;
    private TextView _deleteTv;
    private Item_Loading _loadingLayout;
    private TiToolbar _toolbar;
    /**
     * Select mode flag. Here select mode does not depend on whether _selectedMap is null.
     */
    private boolean _selectState;
    private String todayTime;
    private String yesterdayTime;
    /**
     * Milliseconds. ONE_DAY is 86,400,000 and is taken from the current time to find yesterday's
     * date.
     */
    private static final int ONE_HOUR = 60 * 60 * 1000;
    private static final int HALF_DAY = 12 * ONE_HOUR;
    private static final int ONE_DAY = 2 * HALF_DAY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_images_history);
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView(){
        _toolbar = (TiToolbar)findViewById(R.id.act_chat_images_history_toolbar);
        // Starts in mode 7, the browsing toolbar that editListener returns to.
        _toolbar.setMode(7);
        _toolbar.setRightText("Selected All");
        _toolbar.setToolbarRightIv2ImageResource(R.drawable.selector_toolbar_edit);
        _recyclerView = (RecyclerView)findViewById(R.id.act_chat_images_history_rv);
        _recyclerView.setLayoutManager(new LinearLayoutManager(this));
        _deleteTv = (TextView)findViewById(R.id.act_chat_images_history_delete_tv);
        _loadingLayout = (Item_Loading)findViewById(R.id.act_chat_images_history_loading);
    }

    private void initListener(){
        _toolbar.setToolbarLeftIvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        _toolbar.setToolbarRightIv2ClickListener(editListener);
        // Select All adds every loaded message keyed by messageId. It relies on select mode having
        // created _selectedMap and handed it to the adapter.
        _toolbar.setToolbarRightTvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for(TiChatMessage message : _list){
                    _selectedMap.put(message.messageId, message);
                }
                _adapter.notifyDataSetChanged();
                _toolbar.setLeftText(_selectedMap.size() + " Selected");
                setDeleteTv();
            }
        });
        _deleteTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Nothing happens with an empty list or selection, so the loading view never stays
                // up waiting on no request.
                if (_list.size() > 0 && _selectedMap.size() > 0) {
                    // Counts requests still waiting for a response or timeout. Whichever brings it to
                    // zero hides the loading view and reloads.
                    final AtomicInteger _initCount = new AtomicInteger(0);
                    _loadingLayout.setVisibility(View.VISIBLE);
                    for (int i = 0; i < _list.size(); i ++) {
                        TiChatMessage message = _list.get(i);
                        if (_selectedMap.containsKey(message.messageId)) {
                            _initCount.incrementAndGet();
                            TiRequest request = new TiRequest(TiRequestMethod.Service);
                            request.setEvent(TiBroadcast.SERVICE_DELETE_CHAT_MESSAGE);
                            request.addHeader((byte) 1, message.sessionId);
                            // Header 11 is 1 when sourceId is present and positive, otherwise 0. A
                            // null sourceId gives 0 rather than an unboxing failure.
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
                                    if(_initCount.decrementAndGet() == 0){
                                        _loadingLayout.setVisibility(View.GONE);
                                        // Calling editListener while in select mode leaves it and
                                        // clears the shared map. loadData then builds a fresh
                                        // adapter from the database without the deleted messages.
                                        editListener.onClick(_recyclerView);
                                        loadData();
                                    }
                                }
                                @Override
                                public void timeOut(TiBroadcast broadcast) {
                                    // Called off the UI thread; the views are updated on the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(_initCount.decrementAndGet() == 0){
                                                _loadingLayout.setVisibility(View.GONE);
                                                editListener.onClick(_recyclerView);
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
     * todayTime and yesterdayTime must be set before sort, which labels each message against them.
     * The callbacks must be attached after sort, because sort replaces _adapter. The new adapter
     * gets neither _selectedMap nor the select state here; editListener supplies them on entering
     * select mode.
     */
    private void loadData() {
        todayTime = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()).toString();
        yesterdayTime = DateFormat.format("yyyy-MM-dd", System.currentTimeMillis() - ONE_DAY).toString();
        long sessionId = getIntent().getLongExtra("sessionid", 0L);
        _list = TiChatMessageDb.readMediaMessage(sessionId, Long.MAX_VALUE);
        sort(_list);
        // The adapter reports the selected count, which updates the label and the delete button
        // colors.
        _adapter.setSelectedCountCallback(new TiCallback<Integer>() {
            @Override
            public void process(Integer count) {
                _toolbar.setLeftText(count + " Selected");
                setDeleteTv();
            }
        });
        // A tap on an image passes its path; a null path is ignored.
        _adapter.setDisplayCallback(new TiCallback<String>() {
            @Override
            public void process(String path) {
                if (path != null) {
                    displayAllImages(path);
                }
            }
        });
        _recyclerView.setAdapter(_adapter);
    }

    // Groups messages by day; within a day a new row starts once the current one holds more than three
    private void sort(ArrayList<TiChatMessage> list){
        ArrayList<ArrayList<TiChatMessage>> chatMessages = new ArrayList<>();
        ArrayList<String> timeStamps = new ArrayList<>();
        String timeStamp = null;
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
            // A new day always opens a new row with its label, whatever the size of the previous
            // row.
            if(!messageTimeStamp.equals(timeStamp)){
                timeStamps.add(messageTimeStamp);
                timeStamp = messageTimeStamp;
                chatMessages.add(new ArrayList<TiChatMessage>());
            } else {
                ArrayList<TiChatMessage> currentChatMessages = chatMessages.get(chatMessages.size() - 1);
                // A row is closed once it holds four, and the next row gets a null heading, so
                // only the first row of a day shows the date. Example: nine messages from today
                // give rows of 4, 4 and 1 with headings today, null, null.
                if(currentChatMessages.size() > 3){
                    timeStamps.add(null);
                    chatMessages.add(new ArrayList<TiChatMessage>());
                }
            }
            ArrayList<TiChatMessage> currentChatMessages = chatMessages.get(chatMessages.size() - 1);
            currentChatMessages.add(message);
        }
        // Builds the adapter but leaves attaching it to loadData, which first sets its callbacks.
        _adapter = new ChatImagesHistoryAdapter(chatMessages, timeStamps);
    }

    /**
     * Returns "today" or "yesterday" for those calendar days in the device's local time, and
     * otherwise yyyy-MM-dd.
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

    /**
     * Toggles select mode. Leaving clears the shared map, so the next entry starts at zero.
     * Entering creates the map only if needed and hands it to the adapter. Both paths refresh the
     * list so rows redraw with or without selection marks.
     */
    private View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(_selectState){
                _selectState = false;
                _selectedMap.clear();
                _adapter.setSelectState(false);
                _deleteTv.setVisibility(View.GONE);
                _toolbar.setLeftText("Images");
                _toolbar.changeMode(7);
            } else {
                _selectState = true;
                if(_selectedMap == null){
                    _selectedMap = new HashMap<>();
                }
                _adapter.setSelectedMap(_selectedMap);
                _adapter.setSelectState(true);
                _toolbar.changeMode(3);
                _toolbar.setToolbarRightIv2ImageResource(R.drawable.selector_toolbar_edit);
                _toolbar.setLeftText(_selectedMap.size() + " Selected");
                _deleteTv.setVisibility(View.VISIBLE);
                setDeleteTv();
            }
            _adapter.notifyDataSetChanged();
        }
    };

    /**
     * Gray with an empty selection and red once anything is selected; _selectedMap must exist
     * here.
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

    /**
     * Back first leaves select mode, and only closes the screen while browsing.
     */
    @Override
    public void onBackPressed() {
        if(_selectState){
            editListener.onClick(_recyclerView);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Collects every message of type 4 whose status is not -1 and whose header 10 converts to a
     * TiCloudFileInfo. Each one's headers are copied into a new message. The viewer then opens at
     * the entry whose path equals filePath. position stays 0 if no path matches, and the last
     * match wins if several do. Example: when the third collected message matches, position is 2.
     */
    public void displayAllImages(String filePath) {
        int position = 0;
        ArrayList<TiMessage> list = new ArrayList<>();
        for (TiChatMessage item : _list) {
            if (item.type == 4 && item.status != -1) {
                List<TiHeader> headers = item.message.getHeaders((byte) 10);
                if (headers != null && headers.size() > 0) {
                    TiCloudFileInfo info = TiObjectConverter.getObject(TiCloudFileInfo.class, headers.get(0).getValue());
                    if (info != null) {
                        String path = Consts.getFileInfoPath(info);
                        TiMessage message = new TiMessage((byte) 1);
                        message.addHeaders(headers);
                        list.add(message);
                        if (path.equals(filePath)) position = list.size() - 1;
                    }
                }
            }
        }
        PictureDisplayActivity.goToWholePictureDisplayActivity(this, 0L, list, position, Consts.PREFIX_FILE_URL, Consts.PREFIX_THUMB_URL);
    }

}
