/*
 * Lists cloud drive entries in a RecyclerView, filled from CloudWorker.getCloudDriveSize while a
 * loading view is shown. If the activity is started with any extras, it switches to file-selection
 * mode: the transmission icon is hidden, the extras go to the adapter and the title changes. The
 * screen finishes itself when broadcast 66 arrives. The listener is registered in onCreate and
 * removed in onDestroy.
 */
package com.brilerix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brilerix.R;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.models.TiCloudDriveInfo;
import com.brilerix.network.CloudWorker;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.adapters.CloudDriveAdapter;
import com.brilerix.ui.controls.Item_Loading;
import com.brilerix.ui.controls.TiToolbar;

import java.util.ArrayList;

public class CloudDriveActivity extends SwipeBackActivity{
    private TiToolbar toolbar;
    private RecyclerView act_clouddrive_rv;
    private CloudDriveAdapter _adapter;
    private Item_Loading _loading;
    /**
     * Closes this screen whenever broadcast 66 is received. It is a field so that the same
     * instance can be unregistered.
     */
    private TiBroadcastListener finishlistener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage message) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_drive);
        TiBroadcast.registerBroadcastListener(66,finishlistener);
        initFindView();
        initListener();
        loadData();
    }
    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, so a finished activity no longer receives the
        // broadcast.
        TiBroadcast.unRegisterBroadcastListener(66,finishlistener);
        super.onDestroy();
    }

    private void initFindView(){
        _loading = (Item_Loading) findViewById(R.id.act_clouddrive_loading_iv);
        toolbar = (TiToolbar) findViewById(R.id.tiToolbar_clouddrive);
        toolbar.setMode(13);
        act_clouddrive_rv = (RecyclerView) findViewById(R.id.act_clouddrive_rv);
        act_clouddrive_rv.setLayoutManager(new LinearLayoutManager(this));
        _adapter = new CloudDriveAdapter();
        act_clouddrive_rv.setAdapter(_adapter);
        // A non-empty extras bundle means the caller wants a file picked. The toolbar icon for the
        // transmission screen is hidden, so initListener's handler for it cannot be reached in
        // this mode.
        if(getIntent().getExtras() != null && getIntent().getExtras().size() > 0){
            toolbar.setToolbarRightIv2Visibilty(View.GONE);
            _adapter.setTagAdapter(getIntent().getExtras());
            toolbar.setLeftText(getString(R.string.select_file_titlebar));
        }
    }
    private void initListener(){
        toolbar.setToolbarRightIv2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CloudDriveActivity.this,TransmissionActivity.class);
                startActivity(intent);
            }
        });
    }
    private void loadData(){
        // The loading view stays visible until the callback below has handed the list to the
        // adapter.
        _loading.setVisibility(View.VISIBLE);
        CloudWorker.getCloudDriveSize(new TiCallback<ArrayList<TiCloudDriveInfo>>() {
            @Override
            public void process(final ArrayList<TiCloudDriveInfo> list) {
                // The callback result is moved onto the UI thread before touching the adapter and
                // the loading view, since these are views.
                CloudDriveActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _adapter.setDataToAdatper(list);
                        _loading.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

}
