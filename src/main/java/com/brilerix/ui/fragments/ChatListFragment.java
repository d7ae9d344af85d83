/*
 * Shows the chat list in a RecyclerView backed by ChatListAdapter and keeps it current by
 * reloading the adapter whenever broadcast 17 arrives. The fragment registers for that broadcast
 * in onCreate and unregisters in onDestroy with the same listener instance. onCreateView builds
 * the views and hooks the toolbar: one icon toggles the shared popup menu and the other opens
 * global search. onResume re-syncs the toolbar's speaker indicator with the login flag each time
 * the fragment comes back.
 */
package com.brilerix.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ui.activities.GlobalSearchActivity;
import com.brilerix.ui.adapters.ChatListAdapter;
import com.brilerix.ui.controls.MainPopupWindow;
import com.brilerix.ui.controls.TiToolbar;

import java.util.ArrayList;

public class ChatListFragment extends Fragment {
    private TiToolbar _toolbar;
    private RecyclerView _recyclerView;
    private ChatListAdapter _adapter;
    private ArrayList<TiChatListModel> _chatList;
    private MainPopupWindow popupWindow;
    private Handler _handler;
    /**
     * Ignores the message content. Each message schedules its own reload 500 ms later, so a burst
     * of messages produces one reload per message.
     */
    private TiBroadcastListener chatListChangeListener = new TiBroadcastListener() {

        @Override
        public void receive(final TiMessage message) {
            // _handler was created in onCreate on the main thread, so initData runs on that thread
            // even if receive is called from another one.
            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    _adapter.initData();
                }
            },500);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be created before the listener is registered, because the listener posts through
        // it.
        _handler = new Handler();
        TiBroadcast.registerBroadcastListener(17, chatListChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a change to the speaker flag made elsewhere shows up when the
        // user returns. _toolbar is already set, since onCreateView runs before onResume.
        _toolbar.setSpeakerVisibility(LoginInfo.getInstance().checkMark(LoginInfo.TURN_ON_SPEAKER));
    }

    @Override
    public void onDestroy(){
        TiBroadcast.unRegisterBroadcastListener(17, chatListChangeListener);
        super.onDestroy();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        // initFindView must come first, because initListener attaches to the _toolbar it assigns.
        initFindView(view);
        initListener();
        return view;
    }

    private void initFindView(View view) {
        _toolbar = (TiToolbar) view.findViewById(R.id.frag_chatlist_toolbar);
        _toolbar.setMode(2);
        _recyclerView = (RecyclerView) view.findViewById(R.id.frag_chatlist_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        _recyclerView.setLayoutManager(layoutManager);
        _adapter = new ChatListAdapter(getContext());
        _recyclerView.setAdapter(_adapter);
        // Fills the list right away instead of waiting for the first broadcast.
        _adapter.initData();
    }
    private void initListener() {
        _toolbar.setToolbarRightIv2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupWindow(view);
            }
        });
        _toolbar.setToolbarRightIvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context _ctx = view.getContext();
                Intent intent = new Intent(_ctx, GlobalSearchActivity.class);
                _ctx.startActivity(intent);
            }
        });

    }
    /**
     * Creates the popup once and reuses it, so each tap toggles it: a showing popup is dismissed,
     * otherwise it is shown anchored to the tapped icon.
     */
    private void showPopupWindow(View view){
        if (popupWindow==null){
            popupWindow =new MainPopupWindow(getContext());
        }
        if(popupWindow.isShowing()){
            popupWindow.dismiss();
        }else{
            popupWindow.show(view);
        }
    }
}
