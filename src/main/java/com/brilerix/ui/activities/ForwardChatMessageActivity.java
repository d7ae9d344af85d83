/*
 * Sets up a message-forwarding screen: onCreate inflates its layout and creates a Handler on the
 * main thread's looper. It then calls three setup methods that contain no code, so nothing else is
 * shown or loaded.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;

import com.brilerix.R;

/***
 * 转发消息
 */
public class ForwardChatMessageActivity extends SwipeBackActivity {

    private RecyclerView _recyclerView;
    private Handler _handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_chatmessage);
        _handler = new Handler();
        initFindView();
        initListener();
        initLoad();
    }

    private void initFindView() {
    }

    private void initListener(){
    }

    private void initLoad(){
    }
}
