/*
 * Lists the entries of a downloaded cloud directory and lets the user walk into subdirectories and
 * back out again. The starting entry arrives serialized in the "INFO" extra. Each entry's model
 * bytes decode to directory info, whose id, together with the entry's specialRandomKey, selects
 * the rows that TiCloudFileDb returns. titleList is a stack of visited entries, and _path mirrors
 * it as a local folder path with one name segment per level. Opening a level pushes onto both and
 * going back pops both, so the two must always change together.
 */
package com.brilerix.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brilerix.R;
import com.brilerix.im.db.TiCloudFileDb;
import com.brilerix.models.TiCloudDirectoryInfo;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.adapters.TransmissionNextAdatper;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.utils.Consts;

import java.io.File;
import java.util.ArrayList;

public class TransmissionNextActivity extends AppCompatActivity
{
    private RecyclerView act_transmission_next_rv; //表格
    private ArrayList<TiCloudFileExtraInfo> extraInfos;
    private TransmissionNextAdatper adapter;
    private TiToolbar toolbar_transmission_next;
    private Long directoryId = Long.valueOf(0);//文件夹目录
    /**
     * Stack of visited entries: index 0 is the entry from the intent and the last element is the
     * directory on screen; size 1 means the back button closes the activity.
     */
    private ArrayList<TiCloudFileExtraInfo> titleList = new ArrayList<>();
    /**
     * Local folder for the current directory, always ending in "/", handed to the adapter on every
     * load.
     */
    private String _path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transmisstion_next);
        // Views and the adapter must exist before the listener is attached and before loadData
        // touches them.
        initFindView();
        initListener();
        // 获取传过来的实体
        Intent intent = getIntent();
        byte[] bytes = intent.getByteArrayExtra("INFO");
        TiCloudFileExtraInfo info = TiObjectConverter.getObject(TiCloudFileExtraInfo.class, bytes);
        // The root entry is pushed first, so the back handler sees size 1 at the start and
        // finishes instead of stepping up.
        titleList.add(info);
        //初始化实体
        TiCloudDirectoryInfo directoryInfo = TiObjectConverter.getObject(TiCloudDirectoryInfo.class, info.model);
        toolbar_transmission_next.setLeftText(directoryInfo.getName());
        // Only the last name component is used, e.g. a name "a/Photos" gives base + "Photos/".
        _path = Consts.getUserCloudDriveImagePath() + fileName(directoryInfo.getName()) + "/";

        loadData(info.specialRandomKey, directoryInfo.id);

    }

    private void initFindView() {
        extraInfos = new ArrayList<TiCloudFileExtraInfo>();
        act_transmission_next_rv = (RecyclerView) findViewById(R.id.act_transmission_next_rv);
        act_transmission_next_rv.setLayoutManager(new LinearLayoutManager(this));
        // The callback passed here is how the adapter hands back an entry to open, which drives
        // the forward navigation below.
        adapter = new TransmissionNextAdatper(callback);
        act_transmission_next_rv.setAdapter(adapter);
        toolbar_transmission_next = (TiToolbar) findViewById(R.id.toolbar_transmission_next);
    }

    private void initListener() {
        toolbar_transmission_next.setToolbarLeftIvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With two or more levels, the parent is the second-to-last entry; otherwise there
                // is nowhere to go back to.
                if (titleList != null && titleList.size() > 1) {
                    //初始化实体
                    TiCloudDirectoryInfo directoryInfo = TiObjectConverter.getObject(TiCloudDirectoryInfo.class, titleList.get(titleList.size() - 2).model);
                    directoryId = directoryInfo.id;
                    // Strips the last segment in two steps, e.g. ".../Photos/Sub/" becomes
                    // ".../Photos/Sub" and then ".../Photos/", keeping the trailing slash.
                    _path = _path.substring(0,_path.length()-1);
                    _path = _path.substring(0,_path.lastIndexOf("/")+1);
                    // The parent is loaded before the current entry is popped, while index size-2
                    // still points at it.
                    loadData(titleList.get(titleList.size() - 2).specialRandomKey,directoryId);
                    titleList.remove(titleList.size() - 1);
                    toolbar_transmission_next.setLeftText(directoryInfo.getName());
                } else {
                    finish();
                }
            }
        });

    }

    TransmissionNextAdatper.Callback callback = new TransmissionNextAdatper.Callback() {
        @Override
        public void onSucceed(TiCloudFileExtraInfo info) {
            // Null entries are ignored, so nothing is pushed and the path is unchanged.
            if (info != null && !info.equals("")) {
                TiCloudDirectoryInfo directoryInfo = TiObjectConverter.getObject(TiCloudDirectoryInfo.class, info.model);
                directoryId = directoryInfo.id;
                // _path grows before loadData, because loadData passes the current _path to the
                // adapter.
                _path += fileName(directoryInfo.getName()) + "/";
                loadData(info.specialRandomKey, directoryInfo.id);
                titleList.add(info);
                toolbar_transmission_next.setLeftText(directoryInfo.getName());
            }
        }
    };

    /**
     * Reduces a name to its last path component so separators inside it cannot add folder levels,
     * e.g. "x/y" gives "y"; null stays null.
     */
    private static String fileName(String name) {
        return name == null ? null : new File(name).getName();
    }

    /**
     * Replaces the list with the database rows under this key and directory id, gives the adapter
     * the current _path, then redraws.
     */
    public void loadData(byte[] Key, long id) {
        extraInfos = TiCloudFileDb.getDownloadDirectoryAll(Key, id);
        adapter.setDataToAdapter(extraInfos);
        adapter.setPath(_path);
        adapter.notifyDataSetChanged();
    }


}
