/*
 * Lists blocked contacts. Each time the screen resumes, it shows the list cached in the local
 * database right away, then asks the service to refresh it. When the service replies OK, the list
 * is read from the database again and pushed to the adapter. A timeout leaves the cached list on
 * screen.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.brilerix.R;
import com.brilerix.im.db.TiContactDb;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ui.adapters.BlockContactListAdapter;

import java.util.ArrayList;

public class BlockContactListActivity extends SwipeBackActivity {

    private RecyclerView _recyclerView;
    private BlockContactListAdapter _adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_contact_list);
        initFindView();
        initListener();
    }

    private void initFindView() {
        _recyclerView = (RecyclerView) findViewById(R.id.act_block_contact_list_rv);
        _recyclerView.setLayoutManager(new LinearLayoutManager(this));
        _adapter = new BlockContactListAdapter();
        _recyclerView.setAdapter(_adapter);
    }

    private void initListener() {

    }

    /**
     * The first setData shows cached data at once. The reload after an OK reply assumes the
     * service has already written the refreshed list to the database.
     */
    private void loadData() {
        ArrayList<TiContactInfo> list = TiContactDb.getBlockList();
        _adapter.setData(list);
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.setEvent(TiBroadcast.SERVICE_LOAD_BLOCK_CONTACT_LIST);
        TiBroadcast tiBroadcast = TiBroadcast.create(request);
        tiBroadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {
                if(tiResponse.getResponseCode() == TiResponseCode.OK) {
                    // reload the block list from the local database
                    _recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<TiContactInfo> list = TiContactDb.getBlockList();
                            _adapter.setData(list);
                        }
                    });
                }
            }

            @Override
            public void timeOut(TiBroadcast tiBroadcast) {

            }
        });
        tiBroadcast.sendRequest();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadData();
    }
}
