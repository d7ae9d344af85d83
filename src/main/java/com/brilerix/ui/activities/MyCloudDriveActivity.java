/*
 * Shows one directory of a cloud drive at a time and, depending on the TAG extra, works as a
 * browser with batch management, a picker for a move or save target, or a file chooser for chat or
 * mail. Directory listings come from CloudWorker.loadCloudDirectory into _arrayList, which
 * MyCloudDriveAdapter displays; the adapter reports taps on directories through callback and
 * selection counts through selectCallback. The current directory is held in directoryId, and
 * titleList holds the breadcrumb path from the starting directory down to it. Going up, a
 * breadcrumb tap and a directory tap all change both of these and then call loadData. Worker and
 * broadcast callbacks switch to the UI thread before touching views or the list.
 */
package com.brilerix.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.network.TiDownloader;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.im.util.TiPermissionManager;
import com.brilerix.models.TiMediaData;
import com.brilerix.models.TiBasicModel;
import com.brilerix.models.TiCloudDirectoryInfo;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.network.CloudWorker;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.adapters.CloudDriveChoiceListAdapter;
import com.brilerix.ui.adapters.MyCloudDriveAdapter;
import com.brilerix.ui.controls.Item_Loading;
import com.brilerix.ui.controls.MyLinkMovementMethod;
import com.brilerix.ui.controls.PopupWindowBottomShowList;
import com.brilerix.ui.controls.SearchEditText;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.ui.controls.WithScrollRecyclerView;
import com.brilerix.ui.dialogs.FileUploadBottomDialog;
import com.brilerix.ui.dialogs.MyCloudDriveDialog;
import com.brilerix.utils.Consts;
import com.brilerix.utils.TiBitmapConverter;
import com.brilerix.utils.TiDoubleCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 个人网盘 and 选择网盘目录
 */
public class MyCloudDriveActivity extends SwipeBackActivity implements View.OnClickListener{

    /**
     * Text from the NAME extra; it is the label for the starting directory, the toolbar title and
     * the first breadcrumb, and it is passed to the adapter.
     */
    private String _mode;
    /**
     * Read from the ROOTID extra with 1 as the default; every CloudWorker call and the upload
     * broadcast filter are scoped by it.
     */
    private long _rootId;//默认个人网盘模式
    private TextView act_myclouddrive_folder_tv;//空白页面
    private Item_Loading _loading;//加载
    private SearchEditText _editText;//搜索
    private WithScrollRecyclerView act_myclouddrive_rv;//data

    /**
     * The rows shown by the adapter: directories first, then files, in the order the listing
     * returned them; search results replace this reference.
     */
    private ArrayList<TiBasicModel> _arrayList;
    private MyCloudDriveAdapter adapter;
    private TiToolbar _toolbar;//toolbar
    private LinearLayout act_myclouddrive_bottombar_ll;
    private RelativeLayout act_myclouddrive_rl;
    private TextView act_myclouddrive_move_tv;//保存 or 移动
    private TextView act_myclouddrive_moveto_tv;

    private RelativeLayout act_myclouddrive_name_rl;
    private TextView act_myclouddrive_name_tv;//当前目录
    private TextView act_myclouddrive_bottombar_savetolocal_tv;//保存到本地
    private TextView act_myclouddrive_bottombar_move_tv;//移动
    private TextView act_myclouddrive_bottombar_delete_tv;//删除
    private TextView act_myclouddrive_newfolder_tv;//新建文件夹
    /**
     * Breadcrumb stack: index 0 is the starting directory and the last entry is the directory now
     * shown; going up truncates it through removeHistoryList.
     */
    private ArrayList<TiCloudDirectoryInfo> titleList=new ArrayList<>();//历史目录
    private ImageView act_emaildrafts_fab;//fab
    private FileUploadBottomDialog dialog;
    private TextView act_myclouddrive_movetofile_tv;
    private RelativeLayout act_myclouddrive_select_bottombar_rl;
    /**
     * Local target of the most recent directory download; it is overwritten on each pass of
     * batchSaveToLocal and downloadDirectory.
     */
    private String _path;
    private TextView act_myclouddrive_bottombar_size_tv;
    private TextView act_myclouddrive_bottombar_done_tv;
    private PopupWindowBottomShowList _selectListView;

    /**
     * The upload listener is registered before any view is built, so upload broadcasts on channel
     * 64 can reach this screen while it is open; onDestroy unregisters it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_cloud_drive);
        TiBroadcast.registerBroadcastListener(64, _uploadFileListener);
        initFindView();
        initListener();
        loadData();
    }

    /**
     * Reads the launch extras, binds the views and sets the toolbar, bottom bars and adapter for
     * one of four modes: TAG "select", TAG "save", TAG "move", or no TAG for plain browsing.
     */
    private void initFindView(){
        //初始化控件
        _rootId=getIntent().getLongExtra("ROOTID", 1);
        _mode=getIntent().getStringExtra("NAME");
        // Root breadcrumb entry: id 0 unless DIRID is given, in which case it and directoryId both
        // start at that id; its name is set from the label further down.
        TiCloudDirectoryInfo info=new TiCloudDirectoryInfo();
        info.id=0l;
        if (getIntent().hasExtra("DIRID")){
            // directoryId is declared further down with initializer 0, but field initializers run
            // at construction, so this assignment is not overwritten.
            directoryId=getIntent().getLongExtra("DIRID",0);
             info.id=directoryId;

        }
        _loading=(Item_Loading)findViewById(R.id.act_myclouddrive_loading_iv);
        _editText=(SearchEditText) findViewById(R.id.edit);
        _editText.setNorState();
        act_myclouddrive_rv=(WithScrollRecyclerView) findViewById(R.id.act_myclouddrive_rv);
        act_myclouddrive_rv.setLayoutManager();
        _arrayList = new ArrayList<>();
        // The adapter receives the same list object that loadData fills in place, so
        // notifyDataSetChanged is enough after each reload.
        adapter = new MyCloudDriveAdapter(_arrayList, callback, selectCallback, _rootId,_mode);
        if (getIntent().hasExtra("DIRNAME")){
            String dirName=getIntent().getStringExtra("DIRNAME");
            adapter.setDirName(dirName);
        }
        act_myclouddrive_rv.setAdapter(adapter);
        _toolbar = (TiToolbar) findViewById(R.id.tiToolbar_myclouddrive);
        act_myclouddrive_bottombar_ll=(LinearLayout)findViewById(R.id.act_myclouddrive_bottombar_ll);
        act_myclouddrive_rl=(RelativeLayout)findViewById(R.id.act_myclouddrive_rl);
        act_myclouddrive_move_tv=(TextView)findViewById(R.id.act_myclouddrive_move_tv);
        act_myclouddrive_moveto_tv=(TextView)findViewById(R.id.act_myclouddrive_moveto_tv);
        act_myclouddrive_newfolder_tv=(TextView)findViewById(R.id.act_myclouddrive_newfolder_tv);
        act_myclouddrive_name_rl=(RelativeLayout)findViewById(R.id.act_myclouddrive_name_rl);
        act_myclouddrive_folder_tv=(TextView)findViewById(R.id.act_myclouddrive_folder_tv);
        act_myclouddrive_bottombar_savetolocal_tv=(TextView)findViewById(R.id.act_myclouddrive_bottombar_savetolocal_tv);
        act_myclouddrive_bottombar_move_tv=(TextView)findViewById(R.id.act_myclouddrive_bottombar_move_tv);
        act_myclouddrive_bottombar_delete_tv=(TextView)findViewById(R.id.act_myclouddrive_bottombar_delete_tv);
        act_myclouddrive_movetofile_tv=(TextView) findViewById(R.id.act_myclouddrive_movetofile_tv);
        act_myclouddrive_select_bottombar_rl=(RelativeLayout)findViewById(R.id.act_myclouddrive_select_bottombar_rl);
        act_myclouddrive_bottombar_size_tv=(TextView)findViewById(R.id.act_myclouddrive_bottombar_size_tv);
        act_myclouddrive_bottombar_done_tv=(TextView)findViewById(R.id.act_myclouddrive_bottombar_done_tv);
        act_emaildrafts_fab=(ImageView) findViewById(R.id.act_emaildrafts_fab);
        _selectListView=(PopupWindowBottomShowList)findViewById(R.id.layout_choice_list);

        //设置toolbar
        _toolbar.setLeftText(_mode);
        act_myclouddrive_bottombar_size_tv.setText("0"+getString(R.string.selected));
        // Any TAG means the screen was opened to pick something, so upload and search are hidden.
        if (getIntent().hasExtra("TAG")){//移动、保存或选择文件界面
            act_emaildrafts_fab.setVisibility(View.GONE);
            _toolbar.setMode(3);
            _editText.setVisibility(View.GONE);
            // Select mode starts the adapter in choose state with a select-all toggle on the right
            // and the chooser bar at the bottom; the MAIL extra picks the adapter's two-flag
            // variant.
            if (getIntent().getStringExtra("TAG").equals("select")){
                _toolbar.setRightText(getString(R.string.select_all));
                _toolbar.setLeftText(getString(R.string.select_file_titlebar));
                act_myclouddrive_select_bottombar_rl.setVisibility(View.VISIBLE);
                adapter.setChoseState(true);
                if (getIntent().hasExtra("MAIL")){
                    adapter.setNextRightSrc(true,true);
                }else adapter.setNextRightSrc(true);
            }else {
                // Move and save modes show only a destination picker: no row arrows and no back
                // arrow at the root, with Cancel on the right and the move/save bar at the bottom.
                adapter.setRightSrcGone();
                _toolbar.setToolbarLeftIvVisibilty(View.GONE);
                _toolbar.setRightText(getString(R.string.cancel));
                act_myclouddrive_rl.setVisibility(View.VISIBLE);
                // The bar defaults to move wording; only "save" relabels it, and its click handler
                // picks moveCloud or saveCloud by the same TAG.
                if (getIntent().getStringExtra("TAG").equals("save")) {
                    act_myclouddrive_move_tv.setText(getString(R.string.save));
                    act_myclouddrive_moveto_tv.setText(getString(R.string.save_to));
                }
                act_myclouddrive_name_rl.setVisibility(View.GONE);
                _toolbar.setLeftText(_mode);
                act_myclouddrive_movetofile_tv.setText(_mode);
            }
        }else {
            act_emaildrafts_fab.setVisibility(View.VISIBLE);
            _toolbar.setMode(12);
        }
        act_myclouddrive_name_tv=(TextView)findViewById(R.id.act_myclouddrive_name_tv);
        act_myclouddrive_name_tv.setText(_mode);
        // The breadcrumb name is copied from the text view after setText, so it equals _mode.
        info.name=act_myclouddrive_name_tv.getText().toString();
        titleList.add(info);
        adapter.setPosition(act_myclouddrive_name_tv.getText().toString(), directoryId);
        // A link movement method is needed for the ClickableSpans that initCompanyDepartment puts
        // in the breadcrumb to receive taps; horizontal scrolling keeps the path on one line.
        act_myclouddrive_name_tv.setMovementMethod(new MyLinkMovementMethod());
        act_myclouddrive_name_tv.setHorizontallyScrolling(true);
        act_myclouddrive_name_tv.setLongClickable(false);
        _editText.setTextChangedCallback(searchCallback);
    }

    /**
     * Wires search, toolbar, bottom bar and breadcrumb handlers; it must run after initFindView
     * because every view it touches is bound there.
     */
    private void initListener(){

        // Focus on the search box switches to a search-only view by hiding the toolbar, breadcrumb
        // and upload button and emptying the list; losing focus calls loadData, which brings them
        // back because the toolbar is hidden.
        _editText._edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    act_myclouddrive_name_rl.setVisibility(View.GONE);
                    _toolbar.setVisibility(View.GONE);
                    if (_arrayList != null && _arrayList.size() > 0) {
                        _arrayList.clear();
                        adapter.notifyDataSetChanged();
                    }
                    act_emaildrafts_fab.setVisibility(View.GONE);
                }else loadData();
            }
        });

        _editText.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        act_myclouddrive_bottombar_savetolocal_tv.setOnClickListener(this);
        act_myclouddrive_bottombar_move_tv.setOnClickListener(this);
        act_myclouddrive_bottombar_delete_tv.setOnClickListener(this);
        act_myclouddrive_bottombar_done_tv.setOnClickListener(this);
        _toolbar.setToolbarLeftIvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In picker modes the back arrow walks up one level. Example: titleList [root, A,
                // B] takes A's id, truncates to [root, A], reloads A and retitles with A's name;
                // if only the root is left, the arrow hides.
                if (getIntent().hasExtra("TAG")){

                    if (getIntent().getStringExtra("TAG").equals("select") ){
                        finish();
                        return;
                    }
                 if (titleList.size() > 1) {
                        Long _dirId = titleList.get(titleList.size() - 2).id;

                        removeHistoryList(_dirId);
                        directoryId = _dirId;
                        loadData();
                     act_myclouddrive_movetofile_tv.setText(titleList.get(titleList.size()-1).getName());
                     _toolbar.setLeftText(titleList.get(titleList.size()-1).getName());
                     if (titleList.size() == 1) _toolbar.setToolbarLeftIvVisibilty(View.GONE);
                 }else finish();
                  } else{
		// Outside picker modes the arrow first leaves batch-choose mode and only finishes the
		// screen when not choosing.
		if (adapter.getChoseState()) initCurrentView();
                    else finish();
                }
            }
        });

        // The right icon enters batch-choose mode: selection on, management bar shown, and search,
        // upload and breadcrumb hidden until initCurrentView reverses it.
        _toolbar.setToolbarRightIvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _toolbar.setMode(6);
                adapter.setChoseState(true);
                act_myclouddrive_bottombar_ll.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                _editText.setVisibility(View.GONE);
                act_emaildrafts_fab.setVisibility(View.GONE);
                act_myclouddrive_name_rl.setVisibility(View.GONE);

            }
        });
        _toolbar.setToolbarRightIv2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MyCloudDriveActivity.this,TransmissionActivity.class);
                startActivity(intent);
            }
        });

        // The right text is one control with three roles, told apart only by its current label:
        // select all, unselect all, or Cancel in picker modes, which returns RESULT_OK and closes.
        _toolbar.setToolbarRightTvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_toolbar.getToolbarRightTv().equals(getString(R.string.select_all))){
                    _toolbar.setRightText(getString(R.string.unselect_all));
                    adapter.selectAll();
                }else if (_toolbar.getToolbarRightTv().equals(getString(R.string.unselect_all))){
                    _toolbar.setRightText(getString(R.string.select_all));
                    adapter.unSelectAll();

                }else if (_toolbar.getToolbarRightTv().equals(getString(R.string.cancel))){
                    setResult(RESULT_OK);
                    MyCloudDriveActivity.this.finish();
                }
            }
        });
        act_myclouddrive_newfolder_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog creates a folder under the current directory; addDirectory is public,
                // which lets the new folder be inserted into this screen's list.
                new MyCloudDriveDialog(MyCloudDriveActivity.this,directoryId,_rootId).show();
            }
        });
        act_myclouddrive_move_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getStringExtra("TAG") is non-null here because this bar is only made visible in
                // the TAG branch of initFindView.
                if (getIntent().getStringExtra("TAG").equals("move")){
                    //移动模式
                    moveCloud();
                }else {
                    //保存模式
                    saveCloud();
                }
            }
        });
        act_emaildrafts_fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog = new FileUploadBottomDialog(MyCloudDriveActivity.this,directoryId,_rootId);
                dialog.setCallback(cameraCallback);
                dialog.show();
            }
        });
        act_myclouddrive_name_tv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
             return true;
            }
        });
        act_myclouddrive_bottombar_size_tv.setOnClickListener(this);
// The close icon only hides the selected-items popup; the selection is left unchanged.
_selectListView._closeIv.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View v) {
        _selectListView.setVisibility(View.GONE);
    }
});
    }

    //移动
    private void moveCloud(){
        if (getIntent().hasExtra("LIST")){//移动多个文件夹和文件
            TiMessage message= TiMessageParser.parse(getIntent().getByteArrayExtra("LIST"));
            if (message != null){
                 for (TiHeader header:message.getHeaders((byte)10)) {//文件夹
                     if (header != null)  moveCloudDirectoryOrFile(TiObjectConverter.getObject(TiCloudDirectoryInfo.class,header.getValue()));
                }
                for (TiHeader header:message.getHeaders((byte)9)){//文件
                   if (header != null)  moveCloudDirectoryOrFile(TiObjectConverter.getObject(TiCloudFileInfo.class,header.getValue()));
                }
            }
        }
        if (getIntent().hasExtra("TYPE")){//移动单个文件夹或文件

           TiBasicModel model=getIntent().getBooleanExtra("TYPE",false) ?
                    TiObjectConverter.getObject(TiCloudDirectoryInfo.class,getIntent().getByteArrayExtra("MODEL")):
                    TiObjectConverter.getObject(TiCloudFileInfo.class,getIntent().getByteArrayExtra("MODEL"));
            moveCloudDirectoryOrFile(model);
        }
    }

    /**
     * The ID extra is the source directory (0 when the browser was opened through DIRID);
     * directoryId is the destination. Each item's callback sets RESULT_OK and finishes, so with
     * several items the first reply closes the screen, and a success toast appears only for
     * replies with TiResponseCode.OK.
     */
    private void moveCloudDirectoryOrFile(TiBasicModel model){
        Long dirId= getIntent().getLongExtra("ID",0);
        // The null argument is passed in the slot between the model and the target directory; this
        // screen only moves and supplies nothing there.
        CloudWorker.modifyOrMoveCloudDirectoryOrFile(_rootId,dirId,model, null, directoryId, new TiCallback<TiResponse>() {
                            @Override
                            public void process(final TiResponse tiResponse) {
                                MyCloudDriveActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setResult(RESULT_OK);
                                        finish();
                                        if (tiResponse!= null && tiResponse.getResponseCode() == TiResponseCode.OK) {
                                            BrilerixApplication.getInstance().shortToast(getString(R.string.file_move_success));

                                        }
                                    }
                                });
                            }
                        });
    }

    //保存到网盘
  private void saveCloud(){
      finish();

      // A MODEL extra holds cloud data that is copied server-side into directoryId; without it the
      // PATH extra names a local file that is uploaded the same way as the upload button does it.
      if (getIntent().hasExtra("MODEL")){//保存文件 or 多文件
          CloudWorker.copyFile(directoryId, getIntent().getByteArrayExtra("MODEL"),false, new TiCallback<TiResponse>() {
              @Override
              public void process(final TiResponse response) {
                  MyCloudDriveActivity.this.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          if (response!= null && response.getResponseCode() == TiResponseCode.OK) {
                              BrilerixApplication.getInstance().shortToast(getString(R.string.save_success));

                          }else BrilerixApplication.getInstance().shortToast(getString(R.string.save_failure));
                      }
                  });
              }
          });
      }else {//保存本地文件
          BrilerixApplication.getInstance().shortToast(getString(R.string.added_to_transmission));
          TiCloudFileExtraInfo.initUpload(getIntent().getStringExtra("PATH"),
                  directoryId, _rootId, null, new TiCallback<TiCloudFileExtraInfo>() {
                      @Override
                      public void process(TiCloudFileExtraInfo tiCloudFileExtraInfo) {
                          // The upload goes to the directory chosen when Save was tapped, captured
                          // through directoryId at that moment; the 1 matches the value
                          // uploadCloud passes.
                          CloudWorker.uploadCloudFile(directoryId, 1, tiCloudFileExtraInfo, new TiCallback<TiResponse>() {
                              @Override
                              public void process(final TiResponse response) {
                                  MyCloudDriveActivity.this.runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
                                          if (response!= null && response.getResponseCode() == TiResponseCode.OK) {
                                              BrilerixApplication.getInstance().shortToast(getString(R.string.save_success));

                                          }else BrilerixApplication.getInstance().shortToast(getString(R.string.save_failure));
                                      }
                                  });
                              }
                          });

                      }
                  });
      }


  }
    //创建文件夹成功
    public void addDirectory(TiCloudDirectoryInfo info){
        if (getIntent().hasExtra("TAG")){
            loadData();
        }else {
            if (_arrayList.size()>0){
                for (int i = 0; i < _arrayList.size(); i++) {
                    if (!_arrayList.get(i).getType()){
                        _arrayList.add(i,info);
                        adapter.notifyDataSetChanged();
                        return;
                    }else if (i ==_arrayList.size()-1 ){
                        _arrayList.add(i+1,info);
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
            }else {
                _arrayList.add(info);
                adapter.notifyDataSetChanged();
            }initNotExistFile();
        }

    }
    //拍照
    private TiCallback cameraCallback=new TiCallback() {
        @Override
        public void process(Object o) {
            callCamera();

        }
    };
    /**
     * Search ignores the breadcrumb: it queries the whole root by the trimmed text and swaps in a
     * new list object, handed over with setDataToAdapter; blank text just empties the list.
     */
    private SearchEditText.textChangedCallback searchCallback=new SearchEditText.textChangedCallback() {
        @Override
        public void textChanged(final String s) {
            if (s != null && !s.trim().equals("")) {
                CloudWorker.searchFileByNameConditions(_rootId, s.trim(), new TiCallback<ArrayList<TiBasicModel>>() {
                    @Override
                    public void process(final ArrayList<TiBasicModel> arrayList) {
                        MyCloudDriveActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (arrayList != null) {
                                    _arrayList = arrayList;
                                    adapter.setSelectContent(s.trim());
                                    adapter.setDataToAdapter(_arrayList);
                                }
                            }
                        });

                    }
                });
            } else {
                if (_arrayList != null && _arrayList.size() > 0) {
                    _arrayList.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
    /**
     * Id of the directory now listed; 0 is the top, and initNotExistFile picks its illustration
     * from that.
     */
    private Long directoryId=0l;
   /**
    * Reloads the current directory into _arrayList. It restores the normal chrome, or hides the
    * action controls when opened from a chat directory, shows the spinner, and fills the list on
    * the UI thread when the worker answers.
    */
   public void loadData(){
        if (getIntent().hasExtra("CHAT_DIR")) {//群聊目录进来
            act_emaildrafts_fab.setVisibility(View.GONE);
            _toolbar.setToolbarRightGone();
            adapter.setRightSrcGone();
            adapter.notifyDataSetChanged();
            _editText.setVisibility(View.GONE);
        } else{
            // A hidden toolbar means search mode was active, so the upload button and breadcrumb
            // hidden by the focus handler are shown again.
            if (_toolbar.getVisibility()==View.GONE){
                act_emaildrafts_fab.setVisibility(View.VISIBLE);
                act_myclouddrive_name_rl.setVisibility(View.VISIBLE);
            }
            _toolbar.setVisibility(View.VISIBLE);
            _editText.setRestoreEditState();
            adapter.setSelectContent(null);
        }
        _loading.setVisibility(View.VISIBLE);
        CloudWorker.loadCloudDirectory(_rootId, directoryId, new TiDoubleCallback<ArrayList<TiCloudDirectoryInfo>, ArrayList<TiCloudFileInfo>>() {
            @Override
            public void process(final ArrayList<TiCloudDirectoryInfo> dir, final ArrayList<TiCloudFileInfo> file) {
                MyCloudDriveActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is cleared in place on every reply, so rows from the previous
                        // directory never mix with the new ones.
                        _arrayList.clear();
                        if (dir != null || file != null) {
                            if (dir != null){
                                for (TiCloudDirectoryInfo info: dir){
                                    if (info != null){
                                        // In move mode the directories being moved are left out,
                                        // so nothing can be moved into itself. Example: LIST with
                                        // directories X and Y and a listed Z: i=0 X≠Z, i=1 Y≠Z at
                                        // the last index, so Z is added; a listed X breaks out at
                                        // i=0 and is skipped.
                                        if (getIntent().hasExtra("TAG") && getIntent().getStringExtra("TAG").equals("move"))  {
                                            if (getIntent().hasExtra("LIST")){//移动的文件夹不显示
                                                TiMessage message= TiMessageParser.parse(getIntent().getByteArrayExtra("LIST"));
                                                if (message != null){
                                                    List<TiHeader> headerList=message.getHeaders((byte)10);
                                                    if (headerList != null && headerList.size()>0){
                                                        for (int i = 0; i <headerList.size() ; i++) {
                                                            if (headerList.get(i) != null) {
                                                                TiCloudDirectoryInfo directoryInfo = TiObjectConverter.getObject(TiCloudDirectoryInfo.class, headerList.get(i).getValue());
                                                                if (directoryInfo.getId().equals(info.id)) {
                                                                    break;
                                                                } else {
                                                                    if (i == headerList.size() - 1) _arrayList.add(info);
                                                                }
                                                            }

                                                        }
                                                    }else _arrayList.add(info);

                                                }
                                            }else if (getIntent().hasExtra("TYPE")) {
                                                if (getIntent().getBooleanExtra("TYPE", false)) {
                                                    TiCloudDirectoryInfo directoryInfo = TiObjectConverter.getObject(TiCloudDirectoryInfo.class, getIntent().getByteArrayExtra("MODEL"));
                                                    if (! directoryInfo.getId().equals(info.id))_arrayList.add(info);
                                                }else _arrayList.add(info);
                                                }
                                        }else  _arrayList.add(info);
                                    }
                                }
                            }
                            // Move mode lists directories only, since only a directory can be a
                            // move target.
                            if (getIntent().hasExtra("TAG")  && getIntent().getStringExtra("TAG").equals("move") ) {}else {
                                if (file != null){
                                    for (TiCloudFileInfo info:file){
                                        if (info != null)
                                        _arrayList.add(info);
                                    }
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }

                        initNotExistFile();
                        _loading.setVisibility(View.GONE);
                    }
                });
            }
        });
    }
    //空白页面
    private void initNotExistFile(){
        if (_arrayList.size()==0 ){
            act_myclouddrive_folder_tv.setVisibility(View.VISIBLE);
            if (directoryId==0){
                Drawable topDrawable=ContextCompat.getDrawable(MyCloudDriveActivity.this, R.drawable.file_not_exist_first);
                act_myclouddrive_folder_tv.setCompoundDrawablesWithIntrinsicBounds(null,topDrawable,null,null);
            }else {
                Drawable topDrawable=ContextCompat.getDrawable(MyCloudDriveActivity.this, R.drawable.file_not_exist_bg);
                act_myclouddrive_folder_tv.setCompoundDrawablesWithIntrinsicBounds(null,topDrawable,null,null);
            }
        }else {
            act_myclouddrive_folder_tv.setVisibility(View.GONE);
        }
    }


    /**
     * Called by the adapter when a directory row is opened: it switches directoryId, reloads, and
     * pushes the directory onto titleList. Picker modes other than select show its name in the
     * title and enable the back arrow; the others rebuild the clickable breadcrumb.
     */
    TiCallback<TiBasicModel> callback=new TiCallback<TiBasicModel>() {
        @Override
        public void process(TiBasicModel tiBasicModel) {
            if (tiBasicModel != null && !tiBasicModel.equals("")) {
                TiCloudDirectoryInfo info = (TiCloudDirectoryInfo) tiBasicModel;
                MyCloudDriveActivity.this.directoryId = info.id;
                loadData();
                MyCloudDriveActivity.this.titleList.add(info);
                if (getIntent().hasExtra("TAG") && !getIntent().getStringExtra("TAG").equals("select")) {
                    _toolbar.setLeftText(tiBasicModel.getName());
                    act_myclouddrive_movetofile_tv.setText(tiBasicModel.getName());
                    _toolbar.setToolbarLeftIvVisibilty(View.VISIBLE);

                } else {
                    initCompanyDepartment();
                    adapter.setPosition(act_myclouddrive_name_tv.getText().toString(), directoryId);
                }
            }

        }
    };


    /**
     * Receives the adapter's selected count, with null treated as 0. Example: 3 gives "3" followed
     * by the selected string, shown in the chooser bar when the adapter is in next-right-src mode
     * and in the toolbar title otherwise; 0 or null disables the bottom buttons and closes the
     * selected-items popup.
     */
    TiCallback<Integer> selectCallback=new TiCallback<Integer>() {
        @Override
        public void process(Integer integer) {
            if (adapter.getNextRightSrcMode()){
                act_myclouddrive_bottombar_size_tv.setText(integer == null ? "0" + getString(R.string.selected) : integer + getString(R.string.selected));
            }else _toolbar.setLeftText(integer == null ? "0" + getString(R.string.selected) : integer + getString(R.string.selected));
            if (integer==null || integer==0) {
                initBottomState(false);
                _selectListView.setVisibility(View.GONE);
            }else initBottomState(true);
        }
    };

    //跳转权限
    private TiPermissionManager.PermissionCallback permissionCallback = new TiPermissionManager.PermissionCallback() {
        @Override
        public void callback() {
            ChatCallCameraActivity.goToChatCallCameraActivityForPicture(MyCloudDriveActivity.this, 1);
        }
    };
    /**
     * Requests camera and audio recording together under request code 702; the callback runs when
     * they are already granted or, through onRequestPermissionsResult, once granted.
     */
    private void callCamera(){
        TiPermissionManager.checkPermission(this,
                new String[]{TiPermissionManager.getPermissionString(TiPermissionManager.PERMISSION_CAMERA),
                        TiPermissionManager.getPermissionString(TiPermissionManager.PERMISSION_RECORD_AUDIO)},
                702, permissionCallback);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is inspected, the camera permission in the order callCamera asks;
        // denial shows a toast asking the user to enable it in system settings.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            BrilerixApplication.getInstance().shortToast("请到系统设置页打开相机和录音权限");
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionCallback.callback();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; cancelled children leave the screen as it was.
        if (resultCode!=RESULT_OK)return;
        switch (requestCode){
            case  1://拍照
                if (data.hasExtra("path")) {
                    String path = data.getStringExtra("path");
                    uploadCloud(path,directoryId,_rootId);
                }
                break;
            case 2://选择本地图片
                if (data != null) {
                    final ArrayList<String> results = TiMediaData.paths(data.<TiMediaData>getParcelableArrayListExtra("result_image_list"));
                    boolean isOriginalStorage = data.getBooleanExtra("original", false);
                    // Original-size images upload as they are; otherwise each image is resized on
                    // its own thread and saved as JPEG in the temp folder under "thumb_" plus its
                    // file name, and that copy is uploaded from the UI thread. Example:
                    // /sdcard/DCIM/a.png becomes the temp path plus thumb_a.png.
                    if (isOriginalStorage) {
                        for (String imgPath : results) {
                            uploadCloud(imgPath, directoryId,_rootId);
                        }
                    } else {
                        for (final String imgPath : results) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Bitmap bitmap = TiBitmapConverter.revisionImageSize(imgPath);
                                        if (bitmap != null) {
                                            final String path = Consts.getUserCloudDriveTempPath() + "thumb_" + imgPath.substring(imgPath.lastIndexOf("/") + 1);
                                            TiBitmapConverter.saveAsJpeg(bitmap, Consts.getUserCloudDriveTempPath(), "thumb_" + imgPath.substring(imgPath.lastIndexOf("/") + 1));
                                            MyCloudDriveActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    uploadCloud(path, directoryId,_rootId);
                                                }
                                            });
                                        }
                                    } catch (IOException e) {
                                        // A failed resize or write only logs the stack trace; that
                                        // image is not uploaded.
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }

                }
                break;
            case 3://本地文件
                if (data != null) {
                    ArrayList<String> arrayList = data.getStringArrayListExtra("FILES");
                    for (String s : arrayList) {
                        uploadCloud(s, directoryId,_rootId);
                    }
                }
                break;
            // Returning from the move picker reloads the list, since items may have left this
            // directory, and leaves batch-choose mode.
            case 4://移动文件夹完成
                loadData();
                initCurrentView();
                break;

            case 5://发送给联系人
                // Recipients are read from MultipleChoiceActivity's static selection map, not from
                // the result intent.
                final ArrayList<TiChatListModel> chatSet=new ArrayList<>();
                for(Map.Entry<Long,TiChatListModel> entry: MultipleChoiceActivity._selectedContactMap.entrySet()) {
                    TiChatListModel model=entry.getValue();
                    chatSet.add(model);
                }
                if (! data.getBooleanExtra("isdir",false)){
                    TiCloudFileInfo fileInfo=TiObjectConverter.getObject(TiCloudFileInfo.class,data.getByteArrayExtra("model"));
                    sendFileToContact(chatSet,fileInfo);

                }else {
                    TiCloudDirectoryInfo directoryInfo=TiObjectConverter.getObject(TiCloudDirectoryInfo.class,data.getByteArrayExtra("model"));
                    CloudWorker.copyCoudDirectory(directoryId, -1l, directoryInfo, new TiCallback<TiCloudDirectoryInfo>() {
                        @Override
                        public void process(final TiCloudDirectoryInfo tiCloudDirectoryInfo) {
                            MyCloudDriveActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sendDirToContact(chatSet,tiCloudDirectoryInfo);
                                }
                            });
                        }
                    });
                }
                // The toast is shown as soon as the requests are started, not when they are
                // answered.
                BrilerixApplication.getInstance().shortToast(getString(R.string.has_been_sent));
                break;
        }
    }

    //发送文件
    private void sendFileToContact(ArrayList<TiChatListModel> chatSet,TiCloudFileInfo fileInfo){
        for(TiChatListModel model:chatSet){
            TiRequest request=new TiRequest(model.isGroup() ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
            request.addHeader((byte) 2, model.sessionId.longValue());
            request.addHeader((byte) 7, TiHelperDigest.getRandomKey());
            request.addHeader((byte) 11, 2);
            request.addHeader(fileInfo, (byte) 13);
            TiBroadcast broadcast = TiBroadcast.create(request);
            broadcast.setEvent(new TiBroadcastEvent() {
                @Override
                public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {
                }

                @Override
                public void timeOut(TiBroadcast tiBroadcast) {

                }
            });
            broadcast.sendRequest();
        }

    }

    /**
     * Adds newly uploaded files to the end of the list, but only when the broadcast's root (header
     * 11) and directory (header 9) match the ones shown; the local _rootId shadows the field, so
     * the field is named through the outer instance.
     */
    private TiBroadcastListener _uploadFileListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage tiMessage) {
            if (tiMessage == null|| tiMessage.getHeader((byte) 10) == null) return;
            long _rootId=tiMessage.getHeader((byte) 11).getLong();
            long _dirId=tiMessage.getHeader((byte) 9).getLong();
            if (_rootId==MyCloudDriveActivity.this._rootId && _dirId==directoryId){
                TiCloudFileInfo info=TiObjectConverter.getObject(TiCloudFileInfo.class,tiMessage.getHeader((byte) 10).getValue());
                _arrayList.add(_arrayList.size(),info);
                adapter.notifyDataSetChanged();
                initNotExistFile();
            }
        }
    };
    //发送文件夹
    private void sendDirToContact(ArrayList<TiChatListModel> chatSet,TiCloudDirectoryInfo directoryInfo){
        for(TiChatListModel model:chatSet){
            TiRequest request=new TiRequest(model.isGroup() ? TiRequestMethod.GroupMessage : TiRequestMethod.Message);
            request.addHeader((byte) 2, model.sessionId.longValue());
            request.addHeader((byte) 7, TiHelperDigest.getRandomKey());
            request.addHeader((byte) 11, 1);
            request.addHeader(directoryInfo, (byte) 10);
            TiBroadcast broadcast = TiBroadcast.create(request);
            broadcast.setEvent(new TiBroadcastEvent() {
                @Override
                public void responseReceived(TiBroadcast tiBroadcast, TiResponse tiResponse) {

                }

                @Override
                public void timeOut(TiBroadcast tiBroadcast) {

                }
            });
            broadcast.sendRequest();
        }

    }

    //上传文件
    private void uploadCloud(String path,final long directoryId,final long rootId){
        BrilerixApplication.getInstance().shortToast(getString(R.string.added_to_transmission));
        TiCloudFileExtraInfo.initUpload(path,directoryId,rootId,null, new TiCallback<TiCloudFileExtraInfo>() {
            @Override
            public void process(TiCloudFileExtraInfo tiCloudFileExtraInfo) {
                CloudWorker.uploadCloudFile(directoryId, 1, tiCloudFileExtraInfo, new TiCallback<TiResponse>() {
                    @Override
                    public void process(final TiResponse tiResponse) {
                        MyCloudDriveActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (tiResponse!=null && tiResponse.getResponseCode()== -2){
                                    BrilerixApplication.getInstance().shortToast(getString(R.string.upload_failure));
                                }
                            }
                        });
                    }
                });
            }
        });
    }


    //初始化title目录
    private void initCompanyDepartment(){
        act_myclouddrive_name_tv.setText("");
        for (int i = 0; i < titleList.size(); i++) {
            TiCloudDirectoryInfo info = titleList.get(i);
            act_myclouddrive_name_tv.append(appendDepartment(info.name, info.id, i == titleList.size() - 1));
        }
        // getLayout is used right after the text changes, so the view must already be laid out;
        // the breadcrumb is only rebuilt after the screen is shown.
        int lineWordHeight = (int) act_myclouddrive_name_tv.getLayout().getLineWidth(0);
        int width = act_myclouddrive_name_tv.getRight() - act_myclouddrive_name_tv.getLeft();
        if (lineWordHeight > width) {
            act_myclouddrive_name_tv.scrollTo(lineWordHeight - act_myclouddrive_name_tv.getWidth(), 0);
        } else act_myclouddrive_name_tv.scrollTo(0, 0);
        adapter.setPosition(act_myclouddrive_name_tv.getText().toString(), directoryId);
    }
    /**
     * Builds one breadcrumb segment; isBelow marks the last (current) directory, which gets no
     * separator and does nothing when tapped.
     */
    private SpannableStringBuilder appendDepartment(String name, final Long id, final boolean isBelow){
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(name);
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Tapping an earlier segment truncates the history to it, loads it and redraws the
                // breadcrumb; in select mode the toggle resets to select all, since nothing in the
                // new listing is selected.
                if (!isBelow) {
                   removeHistoryList(id);
                    directoryId=id;
                    loadData();
                    initCompanyDepartment();
                    if (getIntent().hasExtra("TAG")  && getIntent().getStringExtra("TAG").equals("select") ){
                        _toolbar.setRightText(getString(R.string.select_all));
                    }

                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                int id = R.color.green_color;
                if (isBelow) id = R.color.text_color;
                ds.setColor(ContextCompat.getColor(MyCloudDriveActivity.this, id));
                ds.setUnderlineText(false);
            }
        };
        builder.setSpan(span, 0, builder.length(), 0);
        if (!isBelow) builder.append(" > ");
        return builder;
    }
    //移除历史集合
    private void removeHistoryList(Long id){
        ArrayList<TiCloudDirectoryInfo> list=new ArrayList<>();
        for (int i = 0; i <titleList.size() ; i++) {
            TiCloudDirectoryInfo info=titleList.get(i);
            list.add(info);
            if (id==info.id) break;
        }
        titleList.clear();
        titleList.addAll(list);

    }
    @Override
    protected void onDestroy() {
        // Unregistering with the same channel and listener instance stops broadcasts reaching this
        // screen after it is destroyed.
        TiBroadcast.unRegisterBroadcastListener(64, _uploadFileListener);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!getIntent().hasExtra("TAG")) {//文件夹
            if (!adapter.getChoseState()) {
                if (_toolbar.getVisibility() == View.GONE){
                    loadData();
                }else {

                    if (titleList.size() > 1) {
                        Long dirId = titleList.get(titleList.size() - 2).id;
                        removeHistoryList(dirId);
                        directoryId = dirId;
                        loadData();
                        initCompanyDepartment();
                    } else super.onBackPressed();
                }
            } else initCurrentView();
        }else super.onBackPressed();
        if (adapter.getSelectedAll()==null || adapter.getSelectedAll().size()==0)  initBottomState(false);
        else initBottomState(true);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Starts the downloads for the selected items, then leaves choose mode, which clears
            // the selection.
            case R.id.act_myclouddrive_bottombar_savetolocal_tv:
                batchSaveToLocal();
                initCurrentView();
                break;
            // Opens this same activity as a move picker. The selection is serialized into one
            // message (header 10 for directories, 9 for files), and ID is the source directory, 0
            // when browsing through DIRID. Request code 4 brings the reload back.
            case R.id.act_myclouddrive_bottombar_move_tv:
                Intent intent=new Intent(this,MyCloudDriveActivity.class);
                intent.putExtra("TAG","move");
                intent.putExtra("ID",getIntent().hasExtra("DIRID") ? 0 :directoryId);
                intent.putExtra("ROOTID", _rootId);
                intent.putExtra("NAME",getIntent().hasExtra("DIRNAME") ? getIntent().getStringExtra("DIRNAME"):_mode);
                TiMessage message=new TiMessage((byte) 1);
                for (TiBasicModel model:adapter.getSelectedList()){
                    if (model != null) {
                    if (model.getType()){//文件夹
                        message.addHeader((byte) 10, TiObjectConverter.getBytes(model));
                        }else  message.addHeader((byte) 9, TiObjectConverter.getBytes(model));
                    }
                }
                intent.putExtra("LIST",message.toBytes());
                startActivityForResult(intent,4);
                break;
            // Each selected item gets its own delete request and each successful one triggers a
            // reload; choose mode is left right away, without waiting for the replies.
            case R.id.act_myclouddrive_bottombar_delete_tv:
                for (TiBasicModel model:adapter.getSelectedList()){
                    if (model != null) {
                        CloudWorker.deleteCloudDirectoryOrFile(_rootId, directoryId, model, new TiCallback<Boolean>() {
                           @Override
                          public void process(final Boolean aBoolean) {
                            MyCloudDriveActivity.this.runOnUiThread(new Runnable() {
                                 @Override
                             public void run() {
                                    if (aBoolean) loadData();
                                    }});}});
                    }
                }
                initCurrentView();
                break;

            case R.id.act_myclouddrive_bottombar_done_tv:
                final ArrayList<TiBasicModel> selectedAll=adapter.getSelectedAll();
               if (selectedAll != null && selectedAll.size()>0)  {
                   // With MAIL the selection goes back to the compose screen as a local broadcast
                   // on channel 66 and this screen closes without any copying.
                   if (getIntent().hasExtra("MAIL")){//回到邮件写信界面
                       TiMessage msg = new TiMessage((byte) 1);
                       for (TiBasicModel model:adapter.getSelectedAll()) {
                           if (model != null) {
                               if (model.getType()) {//文件夹
                                   msg.addHeader((byte) 10, TiObjectConverter.getBytes(model));
                               } else msg.addHeader((byte) 9, TiObjectConverter.getBytes(model));
                           }
                       }
                       TiBroadcast.sendLocalBroadcast(66, msg);
                       finish();
                       return;
                   }
                   // For chat, directories are copied first by getResultCloudList, then
                   // ChatActivity opens with the message and the session and group flags passed
                   // through from the launch intent.
                   getResultCloudList(selectedAll, new TiCallback<TiMessage>() {
                       @Override
                       public void process(TiMessage message) {
                           Intent intent = new Intent(MyCloudDriveActivity.this, ChatActivity.class);
                           intent.putExtra("LIST", message.toBytes());
                           intent.putExtra("session_id", getIntent().getLongExtra("session_id", 0));
                           intent.putExtra("is_group", getIntent().getBooleanExtra("is_group", false));
                           startActivity(intent);
                           finish();
                       }
                   });
               }
                break;

            case R.id.act_myclouddrive_bottombar_size_tv:
                // The selection count acts as a toggle for a popup listing the selected items; a
                // fresh list adapter is built on each opening, so it reflects the current
                // selection.
                if (_selectListView.getVisibility()==View.VISIBLE){
_selectListView.setVisibility(View.GONE);
                }else {
                    CloudDriveChoiceListAdapter adapter=new CloudDriveChoiceListAdapter();
                    adapter.setDataToAdpater(this.adapter.getSelectedAll(),choiceCallback);
                    _selectListView.setRecyclerViewAdapter(adapter);
                    _selectListView.setVisibility(View.VISIBLE);
                }

                break;

        }
    }
    /**
     * Removing an entry from the popup removes it from the main adapter's selection.
     */
    private TiCallback<TiBasicModel> choiceCallback=new TiCallback<TiBasicModel>() {
        @Override
        public void process(TiBasicModel tiBasicModel) {
            adapter.deleteCurrentModel(tiBasicModel);
        }
    };

    //返回选中的文件和文件夹，文件夹先复制
    private void getResultCloudList(final ArrayList<TiBasicModel> selectedList , final TiCallback<TiMessage> callback){
        final TiMessage msg=new TiMessage((byte) 1);
       final  AtomicInteger _initCount = new AtomicInteger();//原子
       ArrayList<TiCloudDirectoryInfo> directoryInfos=new ArrayList<>();
        for (TiBasicModel model:selectedList){
            if (!model.getType()) msg.addHeader((byte) 9, TiObjectConverter.getBytes(model));
            else directoryInfos.add((TiCloudDirectoryInfo) model);
        }
        if(directoryInfos.size()>0){
            for(TiCloudDirectoryInfo info :directoryInfos){
                _initCount.incrementAndGet();
                CloudWorker.copyCoudDirectory(directoryId, -1l, info, new TiCallback<TiCloudDirectoryInfo>() {
                    @Override
                    public void process(final TiCloudDirectoryInfo tiCloudDirectoryInfo) {
                        MyCloudDriveActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                msg.addHeader((byte) 10, TiObjectConverter.getBytes(tiCloudDirectoryInfo));
                                if (_initCount.decrementAndGet() == 0) callback.process(msg);
                            }
                        });
                    }
                });
            }
        }else callback.process(msg);
    }

    /**
     * Downloads the selection into the user's cloud-drive folder under each item's name.
     * Directories are mirrored recursively by downloadDirectory with one random key shared by the
     * whole tree; files download with their own key and the result is ignored.
     */
    private void batchSaveToLocal(){
        ArrayList <TiBasicModel> selectedList=adapter.getSelectedList();
        BrilerixApplication.getInstance().shortToast(getString(R.string.added_to_transmission));
        for (TiBasicModel model:selectedList) {
            if (model != null) {
                if (model.getType()){
                    _path= Consts.getUserCloudDriveImagePath() + model.getName();
                    // Names that resolve outside the download folder, such as ones with ".."
                    // parts, are skipped and nothing is written for them.
                    if (!isInsideDownloadFolder(_path)) continue;
                        TiCloudFileExtraInfo info=new TiCloudFileExtraInfo();
                    info.model= TiObjectConverter.getBytes(model);
                                    info.parentDirectoryId = model.getId();
                                     info.specialRandomKey = TiHelperDigest.getRandomKey();
                    info.rootId=_rootId;
                        downloadDirectory(_rootId,_path,model,info);
                }else {
                    String filePath = Consts.getUserCloudDriveImagePath()+model.getName();
                    if (!isInsideDownloadFolder(filePath)) continue;
                    byte[] _fileKey = TiHelperDigest.getRandomKey();
                    TiCloudFileExtraInfo info=new TiCloudFileExtraInfo();
                    info.model= TiObjectConverter.getBytes(model);
                     TiDownloader.downloadService(info, filePath, _fileKey, new TiCallback<TiResponse>() {
                         @Override
                         public void process(TiResponse tiResponse) {
                         }
                     });
                }

            }
        }
    }

    /**
     * Resolves both paths to canonical form and requires the target to start with the base plus a
     * separator. Example: a name "../x" resolves beside the folder and fails the test, and the
     * base folder itself fails too, since it lacks the trailing separator.
     */
    private static boolean isInsideDownloadFolder(String path){
        try {
            String base = new File(Consts.getUserCloudDriveImagePath()).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the path is treated as outside the folder.
            return false;
        }
    }

    /**
     * Creates the local folder, lists the cloud directory with the same extra info, downloads its
     * files into the folder, and recurses into each subdirectory. mkdir makes only one level, so
     * this works because each parent is created before its children are visited.
     */
    private void downloadDirectory(final Long rootId,final String path,final TiBasicModel _model , final TiCloudFileExtraInfo extraInfo){
        if (!isInsideDownloadFolder(path)) return;
        File file=new File(path);
        if (!file.exists()) file.mkdir();
        CloudWorker.loadCloudDirectory(rootId, _model.getId(), extraInfo, new TiDoubleCallback<ArrayList<TiCloudDirectoryInfo>, ArrayList<TiCloudFileInfo>>() {
            @Override
            public void process(final ArrayList<TiCloudDirectoryInfo> dirs, final ArrayList<TiCloudFileInfo> files) {
                MyCloudDriveActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (files != null && files.size()>0){
                            for (TiCloudFileInfo fileInfo:files ){
                                String filePath = path+"/"+fileInfo.name;
                                if (!isInsideDownloadFolder(filePath)) continue;
                                byte[] randomKey = TiHelperDigest.getRandomKey();
                                TiCloudFileExtraInfo info = new TiCloudFileExtraInfo();
                                info.model = TiObjectConverter.getBytes(fileInfo);
                                info.parentDirectoryId = _model.getId();
                                // Files inside the tree reuse the top directory's
                                // specialRandomKey, while each file still gets its own random key.
                                info.specialRandomKey = extraInfo.specialRandomKey;
                                TiDownloader.downloadService(info, filePath, randomKey, new TiCallback<TiResponse>() {
                                    @Override
                                    public void process(TiResponse tiResponse) {
                                    }
                                });
                            }
                        }
                           if (dirs != null && dirs.size()>0){
                            for (TiCloudDirectoryInfo directoryInfo:dirs) {
                                TiCloudFileExtraInfo extraInfo1=  new TiCloudFileExtraInfo();
                                extraInfo1.model= TiObjectConverter.getBytes(directoryInfo);
                                extraInfo1.parentDirectoryId= _model.getId();
                                extraInfo1.specialRandomKey= extraInfo.specialRandomKey;
                                extraInfo1.rootId=rootId;
                                _path=path+"/"+directoryInfo.getName();
                                  // Recursion happens inside the listing callback, so each level
                                  // is requested only after its parent's listing has arrived.
                                  downloadDirectory(rootId,path+"/"+directoryInfo.getName(),directoryInfo,extraInfo1);
                              }
                        }
                    }
                });
            }
        });

    }



    /**
     * Enables or disables every action in both bottom bars together, so nothing acts on an empty
     * selection.
     */
    private void initBottomState(boolean isBoolean){
        act_myclouddrive_bottombar_size_tv.setEnabled(isBoolean);
        act_myclouddrive_bottombar_done_tv.setEnabled(isBoolean);
        act_myclouddrive_bottombar_savetolocal_tv.setEnabled(isBoolean);
        act_myclouddrive_bottombar_move_tv.setEnabled(isBoolean);
        act_myclouddrive_bottombar_delete_tv.setEnabled(isBoolean);
    }

    /**
     * Leaves batch-choose mode: the simple toolbar comes back, the management bar hides, search,
     * upload and breadcrumb show again, and the adapter's selection is cleared.
     */
    private void initCurrentView(){
        _toolbar.setBatchmanagementToSimple(_mode);
        adapter.setChoseState(false);
        act_myclouddrive_bottombar_ll.setVisibility(View.GONE);
        act_emaildrafts_fab.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        _editText.setVisibility(View.VISIBLE);
        act_myclouddrive_name_rl.setVisibility(View.VISIBLE);
        adapter.clearSelectedList();
    }

}
