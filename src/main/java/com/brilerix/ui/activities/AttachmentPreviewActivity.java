/*
 * Shows a preview page for an attachment, which is either a local file given by path or a cloud
 * file given as a serialized TiCloudFileInfo, and lets the user download, open, share, forward or
 * email it. onCreate picks the source and sets the download button's tag to a starting ActionType.
 * onClick reads that tag to decide what the button does. The broadcast listener updates the tag
 * and progress bar as download progress messages arrive. The preview itself is a bundled HTML page
 * loaded in a WebView, with the file details passed as query parameters that showWebview builds.
 * Sending to contacts goes out to MultipleChoiceActivity and comes back through onActivityResult
 * with request code 1.
 */
package com.brilerix.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.network.TiDownloader;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.models.TiContactsMap;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiDateFormatter;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.ui.dialogs.NoticeDialog;
import com.brilerix.ui.dialogs.TiDialogGlobal;
import com.brilerix.utils.Consts;
import com.brilerix.utils.FileUtils;
import com.brilerix.utils.SendFileMessageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AttachmentPreviewActivity extends SwipeBackActivity implements View.OnClickListener{

    /**
     * Action codes stored as the download label's tag; onClick switches on them and the broadcast
     * listener changes them as download progress arrives.
     */
    public static final int ActionType_PREDOWNLOADING = -1;
    public static final int ActionType_DOWNLOAD = 1;
    public static final int ActionType_DOWNLOADING = 2;
    public static final int ActionType_OPEN = 3;

    private TiToolbar _toolbar;
    private RelativeLayout act_download_rl;
    private TextView act_download_tv;
    private RelativeLayout act_sendtocontact_rl;
    private RelativeLayout act_share_rl;
    private RelativeLayout act_more_rl;
    private ProgressBar act_attachment_pb;
    private RelativeLayout act_rl;
    private WebView act_attachment_preview_wv;

    /**
     * Local path of the file; for a cloud file it is the cloud-drive image folder plus the file
     * name, which is where the download is written and where the open and share actions look.
     */
    private String _path;
    private File _file;
    /**
     * Set only when the activity was started with a "desc" extra; null means a plain local file,
     * and several methods branch on this.
     */
    private TiCloudFileInfo _model;

    /**
     * Starts the download into _path. This callback only handles the failure case; progress and
     * completion reach the UI through the broadcast listener, which switches the label to open at
     * 100%.
     */
    private void downloadFile() {
        TiDownloader.downloadChatFile(_model,_path,new TiCallback<TiResponse>() {
            @Override
            public void process(final TiResponse tiResponse) {
                // The downloader callback may arrive off the main thread, so the dialog and view
                // changes are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // -5 / -4: the file is no longer available on the server
                        if (tiResponse == null || tiResponse.getResponseCode() == -5 ||
                                tiResponse.getResponseCode() == -4){
                            try {
                                final NoticeDialog _noticeDialog = new NoticeDialog(AttachmentPreviewActivity.this);
                                _noticeDialog.setContentText(getString(R.string.dialog_file_not_exist));
                                _noticeDialog.show();
                                // On dismissal the preview page is reloaded and the progress bar
                                // shown by onClick is hidden again, so the button can be used for
                                // another download attempt.
                                _noticeDialog.setButtonClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        _noticeDialog.dismiss();
                                        showWebview();
                                        act_attachment_pb.setVisibility(View.GONE);
                                    }
                                });
                            }catch (Exception ex){
                            }
                        }
                    }
                });
            }
        });
    }

    // Receives download progress updates for cloud files
    private TiBroadcastListener listener = new TiBroadcastListener() {
        @Override
        public void receive(final TiMessage msg) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (_model == null) {
                        return;
                    }
                    // A message carrying header 10 holds a TiCloudFileExtraInfo whose model field
                    // is itself a serialized TiCloudFileInfo. A message without it resets the
                    // button to download and hides the progress bar.
                    if (msg.getHeader((byte) 10) != null) {
                        TiCloudFileExtraInfo extraInfo = TiObjectConverter.getObject(TiCloudFileExtraInfo.class, msg.getHeader((byte) 10).getValue());
                        TiCloudFileInfo model = TiObjectConverter.getObject(TiCloudFileInfo.class, extraInfo.model);
                        if (_model.id == model.id) {
                            // The multiply is done in long so large byte counts cannot overflow
                            // before the divide. For example, 512 of 2048 bytes gives 51200 / 2048
                            // = 25 percent.
                            int processSize = (int) (extraInfo.processSize * 100L / model.size);
                            act_attachment_pb.setProgress(processSize);
                            // Reaching 100 percent turns the button into open. Anything less marks
                            // it as downloading, which onClick treats as a no-op so a second
                            // download cannot start.
                            if (processSize >= 100) {
                                act_attachment_pb.setVisibility(View.GONE);
                                act_download_tv.setText(getString(R.string.open));
                                act_download_tv.setTag(ActionType_OPEN);
                            } else {
                                act_attachment_pb.setVisibility(View.VISIBLE);
                                act_download_tv.setText(getString(R.string.downloading));
                                act_download_tv.setTag(ActionType_DOWNLOADING);
                            }
                        }
                    } else {
                        act_attachment_pb.setVisibility(View.GONE);
                        act_download_tv.setText(getString(R.string.download));
                        act_download_tv.setTag(ActionType_DOWNLOAD);
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the views are looked up. The listener returns early while _model is
        // null, so early messages are harmless.
        TiBroadcast.registerBroadcastListener(65, listener);
        setContentView(R.layout.activity_attachment_preview);
        _toolbar=(TiToolbar)findViewById(R.id.act_toolbar);
        _toolbar.setMode(9);
        act_download_rl=(RelativeLayout)findViewById(R.id.act_download_rl);
        act_download_rl.setOnClickListener(this);
        act_sendtocontact_rl=(RelativeLayout)findViewById(R.id.act_sendtocontact_rl);
        act_sendtocontact_rl.setOnClickListener(this);
        act_share_rl=(RelativeLayout)findViewById(R.id.act_share_rl);
        act_share_rl.setOnClickListener(this);
        act_more_rl=(RelativeLayout)findViewById(R.id.act_more_rl);
        act_more_rl.setOnClickListener(this);
        act_attachment_pb=(ProgressBar)findViewById(R.id.act_attachment_pb);
        act_download_tv=(TextView)findViewById(R.id.act_download_tv);
        act_rl = (RelativeLayout) findViewById(R.id.act_rl);

        // The intent is expected to carry either "path" or "desc". If both are present, "path"
        // wins and _model stays null.
        if(getIntent().hasExtra("path")) {
            _path = getIntent().getStringExtra("path");
            _file = new File(_path);
            _toolbar.setLeftText(_file.getName());
        }
        else if(getIntent().hasExtra("desc")) {
            _model = TiObjectConverter.getObject(TiCloudFileInfo.class,getIntent().getByteArrayExtra("desc"));
            _path = Consts.getUserCloudDriveImagePath()+_model.getName();
            _file = new File(_path);
            _toolbar.setLeftText(_model.getName());
        }

        // The initial action depends only on whether the file is already on disk at _path. A cloud
        // file that was downloaded earlier therefore opens directly.
        if(_file.exists()){
            act_download_tv.setText(getString(R.string.open));
            act_download_tv.setTag(ActionType_OPEN);
        }else{
            act_download_tv.setText(getString(R.string.download));
            act_download_tv.setTag(ActionType_DOWNLOAD);
        }


        showWebview();
    }


    /**
     * Builds the previewer URL and loads it. The same page is used for both sources, with
     * different parameters: a cloud file also passes its serialized model as a hex string and a
     * remote base URL, and a local file passes its own path.
     */
    private void showWebview() {
            act_attachment_preview_wv = (WebView) findViewById(R.id.act_attachment_preview_wv);
            initWebviewSetting();
            StringBuilder builder = new StringBuilder();
            if (_model == null) {
            // The extension is the text after the last dot, lowercased, so "Report.PDF" gives
            // "pdf". A name with no dot gives lastIndexOf -1, and the whole name is used.
            String extension = _file.getName().substring(_file.getName().lastIndexOf(".") + 1).toLowerCase();
            builder.append("file:///android_asset/TiFilePreview/filepreviewer.html?");
            // Each value is encoded with Uri.encode so spaces, ampersands or other reserved
            // characters in names and sizes cannot break the query string.
            builder.append("name=" + Uri.encode(_file.getName()));
            builder.append("&exet=" + Uri.encode(extension));
            builder.append("&datetime=" + Uri.encode(TiDateFormatter.format(_file.lastModified(), "yyyy-MM-dd HH:mm")));
            builder.append("&size=" + Uri.encode(FileUtils.FormatFileSize(_file.length())));
            builder.append("&baseurl=" + Uri.encode(_path));
            } else {
                String extension = _model.getName().substring(_model.getName().lastIndexOf(".") + 1).toLowerCase();
                builder.append("file:///android_asset/TiFilePreview/filepreviewer.html?");
                builder.append("name=" + Uri.encode(_model.getName()));
                builder.append("&exet=" + Uri.encode(extension));
                builder.append("&datetime=" + Uri.encode(TiDateFormatter.format(_model.createTime, "yyyy-MM-dd HH:mm")));
                builder.append("&size=" + Uri.encode(FileUtils.FormatFileSize(_model.size)));
                builder.append("&info=" + TiHelperHex.getHexString(TiObjectConverter.getBytes(_model)));
                builder.append("&baseurl=" + Uri.encode(Consts.FILE_PREVIEW_BASE_URL + _model.getName()));
            }
            act_attachment_preview_wv.loadUrl(builder.toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.act_download_rl:
                // The tag is always set in onCreate before any click can happen, so unboxing it
                // here has a value.
                int actionType = (int) act_download_tv.getTag();
                switch (actionType) {
                    // The predownloading and downloading states do nothing, so the button cannot
                    // start another download while one is running.
                    case ActionType_PREDOWNLOADING:
                        break;
                    case ActionType_DOWNLOAD:
                        act_attachment_pb.setVisibility(View.VISIBLE);
                        downloadFile();
                        break;
                    case ActionType_DOWNLOADING:
                        break;
                    case ActionType_OPEN:
                        // The file opens in an external viewer chosen by the MIME type of its
                        // name. If no app can handle it, startActivity throws and a toast is shown
                        // instead.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            String mimeType = FileUtils.getMimeType(_file.getName());
                            Uri path = Uri.fromFile(_file);
                            intent.setDataAndType(path, mimeType);
                            startActivity(intent);
                        }catch (Exception ex){
                            BrilerixApplication.getInstance().shortToast(getString(R.string.not_install_open_file_app));
                        }
                        break;
                }
                break;
            case R.id.act_sendtocontact_rl:
                LinkedHashMap<Long,TiChatListModel> map = new LinkedHashMap<>();
                // Opens the contact picker with an empty initial selection and request code 1. The
                // selection comes back through onActivityResult.
                MultipleChoiceActivity.goToMultipleChoiceActivity(this, MultipleChoiceActivity.STATE_SEND_CLOUD_FILE_DIR, 1,
                        TiContactsMap.List, map, new HashMap<Long, TiContactInfo>(), _model, _path);
                break;
            case R.id.act_share_rl:
                try {
                    // Sharing is offered only for a file already on disk; for a cloud file that is
                    // not downloaded yet, nothing happens.
                    if (_file.exists()) {
                        Uri imagerUri = Uri.fromFile(_file);
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imagerUri);
                        shareIntent.setType(FileUtils.getMimeType(_file.getName()));
                        startActivity(shareIntent);
                    }
                } catch (Exception ex) {
                    BrilerixApplication.getInstance().shortToast(getString(R.string.not_install_open_file_app));
                }
                break;
            case R.id.act_more_rl:
                showMoreDialog();
                break;
        }
    }

    private void showMoreDialog() {
        // A new dialog is built on every call. The layout is set after show() because AlertDialog
        // installs its own content view when first shown and would replace an earlier one.
        final AlertDialog _saveDialog = new AlertDialog.Builder(this, R.style.TiDialogGlobal).create();
        TiDialogGlobal.initAlertDialog(_saveDialog);
        _saveDialog.show();
        _saveDialog.getWindow().setContentView(R.layout.dialog_pic_display_save_pic);
        TextView saveToPhoneTv = (TextView) _saveDialog.getWindow().findViewById(R.id.dialog_pic_display_save_to_phone_tv);
        saveToPhoneTv.setText(getString(R.string.send_email_attachment));
        saveToPhoneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _saveDialog.dismiss();
                Intent intent = new Intent(AttachmentPreviewActivity.this, NewEmailActivity.class);
                // A local file is attached by path, and a cloud file by its serialized model,
                // matching the two kinds of extra the email screen reads.
                if (_model == null) {
                    intent.putExtra(NewEmailActivity.SEND_MAIL_FILE, _path);
                } else {
                    intent.putExtra(NewEmailActivity.SEND_MAIL_ATTACHMENT, TiObjectConverter.getBytes(_model));
                }
                startActivity(intent);
            }
        });
        TextView saveToCloudDriveTv = (TextView) _saveDialog.getWindow().findViewById(R.id.dialog_pic_display_save_to_cloud_drive_tv);
        saveToCloudDriveTv.setText(getString(R.string.save_to_my_cloud));
        saveToCloudDriveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AttachmentPreviewActivity.this, MyCloudDriveActivity.class);
                // Opens the cloud drive at root id 1 in save mode, passing either the local path
                // or the serialized cloud model as the item to save.
                intent.putExtra("ROOTID", 1L);
                intent.putExtra("NAME", getString(R.string.my_cloud));
                intent.putExtra("TAG", "save");
                if (_model == null) {
                    intent.putExtra("PATH", _path);
                } else {
                    intent.putExtra("MODEL", TiObjectConverter.getBytes(_model));
                }
                startActivity(intent);
                _saveDialog.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 1, the contact picker started from onClick, is
        // handled.
        if(resultCode != RESULT_OK)
            return;
        if (1 == requestCode) {
            ArrayList<TiChatListModel> modelList = new ArrayList<TiChatListModel>();
            // The chosen chats are read from MultipleChoiceActivity's static selection map, not
            // from the result intent.
            for(Map.Entry<Long,TiChatListModel> entityList:MultipleChoiceActivity._selectedContactMap.entrySet()){
                modelList.add(entityList.getValue());
            }
            // A "model" extra takes precedence over "path". The sent toast is shown whenever this
            // branch runs, whichever extra was present.
            if (data.hasExtra("model"))
            {
                sendFileToContact(modelList,TiObjectConverter.<TiCloudFileInfo>getObject(TiCloudFileInfo.class, data.getByteArrayExtra("model")));
            } else if (data.hasExtra("path")) {
                sendLocalFile(modelList,data.getStringExtra("path"));
            }
            BrilerixApplication.getInstance().shortToast(getString(R.string.has_been_sent));
        }
    }

    /**
     * Sends the cloud file info to each selected chat, passing its session id and whether it is a
     * group.
     */
    private void sendFileToContact(ArrayList<TiChatListModel> modelList,final TiCloudFileInfo model) {
        for (final TiChatListModel tiChatListModel:modelList) {
                SendFileMessageUtils.sendFileInfo(tiChatListModel.sessionId, tiChatListModel.isGroup(), model);
        }
    }
    /**
     * Same per-chat loop as sendFileToContact, but it uploads the local file at path.
     */
    private void sendLocalFile(ArrayList<TiChatListModel> modelList,final String path) {
        for (final TiChatListModel tiChatListModel:modelList) {
                SendFileMessageUtils.sendLocalFile(tiChatListModel.sessionId, tiChatListModel.isGroup(), path);
        }
    }


    /**
     * Configures the WebView for the bundled previewer. JavaScript and file access are needed by
     * the asset page and for local file URLs. Caching is off, so each load reflects the current
     * file.
     */
    private void initWebviewSetting() {
        WebSettings webSettings = act_attachment_preview_wv.getSettings();
        act_attachment_preview_wv.requestFocusFromTouch();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // setDisplayZoomControls was added in API level 11, so it is guarded for older platforms.
        if(Build.VERSION.SDK_INT >= 11) {
            webSettings.setDisplayZoomControls(true);
        }
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webSettings.supportMultipleWindows();
        webSettings.setAllowFileAccess(true);
        webSettings.setNeedInitialFocus(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadsImagesAutomatically(true);
        // Mixed content mode exists from API 21. Allowing it lets the local page load remote
        // preview content.
        if(Build.VERSION.SDK_INT >= 21 ){
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed first so late progress messages cannot touch views that are
        // being torn down. The WebView is detached from its parent before destroy().
        TiBroadcast.unRegisterBroadcastListener(65, listener);
        act_rl.removeView(act_attachment_preview_wv);
        act_attachment_preview_wv.removeAllViews();
        act_attachment_preview_wv.destroy();
        act_attachment_preview_wv = null;
        super.onDestroy();
    }
}
