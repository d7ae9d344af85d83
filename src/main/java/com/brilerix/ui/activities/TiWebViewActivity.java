/*
 * Shows a web page or a downloadable mini-application in a WebView and lets that application's
 * scripts call back into the app. A launch either loads a plain address, loads an application's
 * web address, or downloads the application's zip, unpacks it into a folder per application and
 * version, and opens its index.html. The page reaches native code through the bridge object named
 * jsObj, which can send service requests, open a contact picker or open an image picker. Answers
 * go back to the page as calls to recvTimCubeMessage with the page's action, -1 for image uploads
 * or -2 for picked contacts. The current page address in _url and the opened application in
 * _appInfo decide whether a bridge call is answered at all.
 */
package com.brilerix.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.im.db.TiApplicationListDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.network.TiDownloader;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.models.TiApplicationInfo;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.models.TiContactsMap;
import com.brilerix.models.TiMediaData;
import com.brilerix.network.CloudWorker;
import com.brilerix.ticommon.timessage.TiBody;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.controls.Item_Loading;
import com.brilerix.utils.Consts;
import com.brilerix.utils.JsonUtils;
import com.brilerix.utils.TiBitmapConverter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class TiWebViewActivity extends SwipeBackActivity implements View.OnClickListener {

    private static final int FILE_CHOOSER_RESULT_CODE = 10000;

    private WebView act_webview;
    private ProgressBar act_webview_pb;
    private RelativeLayout act_rl;
    private ImageView toolbar_left_cancel;
    private ImageView toolbar_left_close;
    private TextView toolbar_title_tv;
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;

    /**
     * Current page address. Navigation callbacks and onPageFinished update it, and
     * isApplicationPage reads it on every bridge call.
     */
    private String _url;
    /**
     * Set only when the launch intent carries "TiApplicationInfo". For a plain-address launch it
     * stays null, so isApplicationPage returns false and every bridge call is ignored.
     */
    private TiApplicationInfo _appInfo;

    /**
     * Spinner shown while a package download or a bridge service request is running.
     */
    private Item_Loading item_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ti_web_view);

        act_rl = (RelativeLayout) findViewById(R.id.act_rl);

        toolbar_left_cancel = (ImageView) findViewById(R.id.toolbar_left_cancel);
        toolbar_left_cancel.setOnClickListener(this);
        toolbar_left_close = (ImageView) findViewById(R.id.toolbar_left_close);
        toolbar_left_close.setOnClickListener(this);
        toolbar_title_tv = (TextView) findViewById(R.id.toolbar_title_tv);

        item_loading = (Item_Loading) findViewById(R.id.act_webview_loading_iv);

        act_webview_pb = (ProgressBar) findViewById(R.id.act_webview_pb);

        // Runs after the toolbar views, spinner and progress bar are looked up, because the
        // WebView clients and download callbacks write to those fields.
        showWebview();
    }

    private void showWebview(){

        act_webview = (WebView) findViewById(R.id.act_webview);
        WebSettings webSettings = act_webview.getSettings();
        // The bridge works only through page scripts, so JavaScript must be on. DOM storage and
        // script-opened windows are enabled for the application pages.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Every @JavascriptInterface method of NativeJavaScriptInterface becomes callable from
        // page scripts as jsObj.
        act_webview.addJavascriptInterface(new NativeJavaScriptInterface(), "jsObj");

        // The mixed-content setting exists only from API 21. Older versions keep their default
        // handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        act_webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                toolbar_title_tv.setText(title);
            }

        });
        // A download link is not fetched here. Its address is handed to whichever app handles
        // ACTION_VIEW for it.
        act_webview.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {


                Uri uri = Uri.parse(url);

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                startActivity(intent);

            }
        });
        act_webview.setWebViewClient(new WebViewClient() {

            // Used by newer WebView versions, with the String overload below serving older ones.
            // Both keep http and https links in this WebView. Any other scheme returns false, so
            // the WebView continues with it itself. _url is recorded before the scheme test,
            // whatever the scheme.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                String scheme = request.getUrl().getScheme();

                _url = request.getUrl().toString();

                if (scheme.equals("http") || scheme.equals("https")) {
                    view.loadUrl(request.getUrl().toString());
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                String lowerUrl = url.toLowerCase();
                _url = url;
                if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                } else {
                    return false;
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                _url = url;

                // The close button appears only when there is history to go back through. With no
                // history, the back arrow already finishes the activity.
                if (!view.canGoBack()){
                    toolbar_left_close.setVisibility(View.GONE);
                }else{
                    toolbar_left_close.setVisibility(View.VISIBLE);
                }
            }

        });

        // "URL" wins when both extras are present. With neither extra, nothing is loaded.
        if (getIntent().hasExtra("URL")){
            _url = getIntent().getStringExtra("URL");
            act_webview.loadUrl(_url);
        }
        else if (getIntent().hasExtra("TiApplicationInfo")){
            _appInfo = TiObjectConverter.getObject(TiApplicationInfo.class,getIntent().getByteArrayExtra("TiApplicationInfo"));
            // An appSize of 0 marks an application that is only a web address. It is opened
            // directly, and isApplicationPage then matches pages by scheme and authority instead
            // of by folder.
            if (_appInfo.appSize == 0){
                _url = _appInfo.appUrl;
                act_webview.loadUrl(_url);
            }else{
                // Unpacked layout is <unzip root><appId>/<versionCode>/index.html. For example,
                // version 3 of application X opens from <unzip root>X/3/index.html.
                final File indexFile = new File(Consts.getUserAppUnZipPath() + _appInfo.appId + "/" + _appInfo.versionCode + "/index.html");
                // The unpacked copy is reused only when the database's recorded version equals
                // this launch's version and index.html is present. Otherwise the package is
                // downloaded and unpacked again.
                if (_appInfo.versionCode == TiApplicationListDb.getCurrentAppVersion(_appInfo.appId) && indexFile.exists()){
                    _url = "file://" + indexFile.getAbsolutePath();
                    act_webview.loadUrl(_url);
                }else{

                    //删除版本较低的解压失败目录
                    File file = new File(Consts.getUserAppUnZipPath() + _appInfo.appId);
                    // This pass removes the direct children of the recorded-version folder, then
                    // that folder, then the application folder. File.delete removes only files and
                    // empty directories and returns false, rather than throwing, when it cannot.
                    if (file.isDirectory() && file.exists()){
                        File sonFile = new File(file.getAbsolutePath() + "/" + TiApplicationListDb.getCurrentAppVersion(_appInfo.appId));
                        if (sonFile.isDirectory() && sonFile.exists()){
                            File[] deleteFiles = sonFile.listFiles();
                            for (File deleteFile : deleteFiles){
                                deleteFile.delete();
                            }

                            sonFile.delete();
                        }

                        file.delete();
                    }

                    // Both indicators stay up until loadApplicationData reports back. The progress
                    // bar receives the download percentage meanwhile.
                    item_loading.setVisibility(View.VISIBLE);
                    act_webview_pb.setVisibility(View.VISIBLE);
                    loadApplicationData(_appInfo,new TiCallback<Boolean>() {
                        @Override
                        public void process(final Boolean aBoolean) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    act_webview_pb.setVisibility(View.GONE);
                                    item_loading.setVisibility(View.GONE);
                                    // onDestroy sets act_webview to null, so a download that ends
                                    // after the activity has closed loads nothing. A false or null
                                    // result hides the indicators and leaves the page empty.
                                    if (act_webview == null || aBoolean == null || !aBoolean) {
                                        return;
                                    }
                                    _url = "file://" + indexFile.getAbsolutePath();
                                    act_webview.loadUrl(_url);
                                }
                            });
                        }
                    });
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled pickers return no other result code, so the page hears nothing in that case.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request code 1 is the number uploadImages passes to the image picker.
                case 1: {
                    if (intent != null) {
                        final ArrayList<String> list = TiMediaData.paths(intent.<TiMediaData>getParcelableArrayListExtra("result_image_list"));
                        boolean isOriginal = intent.getBooleanExtra("original", false);
                        if (isOriginal){
                            for (String imgPath : list) {
                                uploadCloud(imgPath);
                            }
                        }else{
                            for (final String imgPath : list) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Bitmap bitmap = TiBitmapConverter.revisionImageSize(imgPath);
                                            // An image that cannot be decoded or resized is
                                            // skipped, and no answer reaches the page for it.
                                            if (bitmap != null) {
                                                final String thumbPath = Consts.getUserCloudDriveTempPath() + "thumb_" + imgPath.substring(imgPath.lastIndexOf("/") + 1);
                                                TiBitmapConverter.saveAsJpeg(bitmap, Consts.getUserCloudDriveTempPath(), "thumb_" + imgPath.substring(imgPath.lastIndexOf("/") + 1));

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        uploadCloud(thumbPath);
                                                    }
                                                });
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();

                            }
                        }
                    }
                }
                break;
                // Request code 2 is the number selectCCUser passes. The picked sessions are read
                // from MultipleChoiceActivity's static _selectedContactMap, not from the result
                // intent.
                case 2: {
                    ArrayList<Map<String,Object>> listSsids = new ArrayList<>();
                    for (Map.Entry<Long,TiChatListModel> entry : MultipleChoiceActivity._selectedContactMap.entrySet()){
                        TiChatListModel model = entry.getValue();
                        try {
                            // Each picked session's contact is turned into a field map. A contact
                            // whose conversion throws is logged and left out of the list.
                            Map<String,Object> object = JsonUtils.beanToMap(TiContactsMap.get(model.sessionId));
                            listSsids.add(object);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }

                    // The page always receives code 200 with action -2, even when the list is
                    // empty.
                    HashMap<String,Object> maps = new HashMap<>();
                    maps.put("code",200);
                    maps.put("data",listSsids);
                    maps.put("message","OK");
                    String info = JsonUtils.getJsonString(maps);
                    act_webview.loadUrl("javascript:recvTimCubeMessage(-2, 200 ," + info + ")");
                    break;
                }
            }
        }
    }

    /**
     * Builds thumbnail bytes for the file, prepares the upload description, then uploads it. The
     * page hears back only on an OK response. Null or failed responses send nothing. Each uploaded
     * file produces its own recvTimCubeMessage(-1, ...) call.
     */
    private void uploadCloud(final String path){
        byte [] thumb = TiBitmapConverter.revisionThumb(path);
        TiCloudFileExtraInfo.initUpload(path, 0l, -1l, thumb, new TiCallback<TiCloudFileExtraInfo>() {
            @Override
            public void process(TiCloudFileExtraInfo extraInfo) {
                CloudWorker.uploadCloudFile(0l, 1,
                        extraInfo, new TiCallback<TiResponse>() {
                            @Override
                            public void process(final TiResponse tiResponse) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (tiResponse != null){
                                            if (tiResponse.getResponseCode() == TiResponseCode.OK){
                                                String info = "";
                                                // Header 10 of the reply supplies the data value, as
                                                // a hex string, together with the thumbnail address
                                                // prefix the page needs to build a display address.
                                                if (tiResponse.getHeader((byte) 10) != null){
                                                    HashMap<String,Object> json = new HashMap<>();
                                                    json.put("code",200);
                                                    json.put("data",tiResponse.getHeader((byte) 10).getHexString());
                                                    json.put("message","OK");
                                                    json.put("prefixfile", Consts.PREFIX_THUMB_URL);
                                                    info = JsonUtils.getJsonString(json);
                                                }
                                                if (act_webview != null){
                                                    // The response code is masked to its low eight bits,
                                                    // so the page receives a number from 0 to 255.
                                                    act_webview.loadUrl("javascript:recvTimCubeMessage( -1 ,"
                                                            + (tiResponse.getResponseCode() & 0xFF)
                                                            + "," + info + ")");
                                                }
                                            }
                                        }
                                    }
                                });

                            }
                        });
            }
        });
    }
    /**
     * The back arrow steps back through page history, and closes the activity only when there is
     * none. The close button always finishes.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.toolbar_left_cancel:
                if (act_webview.canGoBack()) {
                    act_webview.goBack();
                } else {
                    finish();
                }
                break;
            case R.id.toolbar_left_close:
                finish();
                break;

        }
    }

    /**
     * Back steps through page history and consumes the key. With no history it finishes the
     * activity and still passes the key on to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (act_webview.canGoBack()){
                act_webview.goBack();
                return true;
            }else{
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Reports exactly one outcome through callback, always on the UI thread. A null progress, -1
     * or any exception gives false. A progress of 100 unpacks the package, cleans up, records the
     * version and gives true. Every other value only moves the progress bar.
     */
    private void loadApplicationData(final TiApplicationInfo appInfo, final TiCallback<Boolean> callback){

        // A leftover zip from an earlier attempt is removed first, so the download writes to an
        // empty target.
        final String zipPath = Consts.getUserAppTempPath() + "/" + appInfo.appId + ".zip";
        final File zipFile = new File(zipPath);
        if (zipFile.exists()){
            zipFile.delete();
        }


        TiDownloader.httpDownlaod(appInfo.appUrl, appInfo.appSize, zipPath, new TiCallback<Integer>() {
            @Override
            public void process(final Integer progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            if (progress == null){
                                callback.process(false);
                            }else{
                                act_webview_pb.setProgress(progress);
                                if (progress == 100){
                                    // A bad archive throws ZipException here. The catch below then
                                    // reports false before the version is recorded, so the next
                                    // launch fails the version check and downloads again.
                                    unzip(zipFile,Consts.getUserAppUnZipPath() + appInfo.appId + "/" + appInfo.versionCode + "/",callback);
                                    if (zipFile.exists()){
                                        zipFile.delete();
                                    }
                                    // Removes the temp folder itself, which File.delete does only
                                    // when the folder is empty.
                                    File tempFile = new File(Consts.getUserAppTempPath());
                                    if (tempFile.exists()){
                                        tempFile.delete();
                                    }

                                    // The version is recorded only after extraction returns, which
                                    // is what makes the reuse check in showWebview trust the
                                    // unpacked folder.
                                    TiApplicationListDb.updateAppVersion(appInfo.appId,appInfo.versionCode);

                                    callback.process(true);
                                }
                                if(progress == -1){
                                    callback.process(false);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.process(false);
                        }
                    }
                });

            }
        });


    }

    /**
     * Checks the archive with zip4j and extracts every entry under destinationPath. An invalid
     * archive is reported by throwing, not through the callback.
     */
    private static void unzip(File zipFile, String destinationPath, TiCallback<Boolean> callback) throws ZipException {
        ZipFile zf = new ZipFile(zipFile);
        if (!zf.isValidZipFile()) {
            throw new ZipException("invalid zip file");
        }
        File destDir = new File(destinationPath);
        if (destDir.isDirectory() && !destDir.exists()) {
            destDir.mkdir();
        }
        zf.extractAll(destinationPath);
    }

    /**
     * The bridge answers only the opened application's own page: its unpacked files, or, for a web-address
     * application, a page on its address's scheme, host and port.
     */
    private boolean isApplicationPage() {
        if (_appInfo == null || _url == null) {
            return false;
        }
        if (_appInfo.appSize != 0) {
            return _url.startsWith("file://" + Consts.getUserAppUnZipPath() + _appInfo.appId + "/");
        }
        // Scheme and encoded authority (host, port and any user info) are compared ignoring case,
        // and the path is not compared. An address of https on h:8443 therefore admits any https
        // page on h:8443, but not an http page on the same host.
        Uri page = Uri.parse(_url);
        Uri app = Uri.parse(_appInfo.appUrl);
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(app.getScheme())
                && page.getEncodedAuthority() != null && page.getEncodedAuthority().equalsIgnoreCase(app.getEncodedAuthority());
    }

    /**
     * WebView calls these methods on its own background thread. Each method first checks
     * isApplicationPage, returns silently if the check fails, and moves all view work onto the UI
     * thread.
     */
    public class NativeJavaScriptInterface {

        /**
         * Sends the page's request as a service request with event SERVICE_APPROVE, header 9 set
         * to the application id and header 11 set to action. The reply body text, or "" without a
         * body, is passed to recvTimCubeMessage with the same action and the masked response code.
         */
        @JavascriptInterface
        public void sendTimCubeMessage(final int action, final String content){
            if (!isApplicationPage()) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    item_loading.setVisibility(View.VISIBLE);
                }
            });


            TiRequest request = new TiRequest(TiRequestMethod.Service);
            request.setEvent(TiBroadcast.SERVICE_APPROVE);
            request.addHeader((byte) 9, _appInfo.appId);
            request.addHeader((byte) 11, action);

            // The page's JSON object is extended with the user id, domain and picture address
            // prefixes. Any keys of those names sent by the page are overwritten.
            HashMap<String,Object> data = JsonUtils.getJsonObject(content);
            data.put("userid", LoginInfo.getInstance().userId);
            data.put("domain",Consts.REGISTER_DOMAIN);
            data.put("pictureprefix", Consts.PREFIX_FILE_URL);
            data.put("picturethumb", Consts.PREFIX_THUMB_URL);
            request.setBody(JsonUtils.getJsonString(data));
            TiBroadcast broadcast = TiBroadcast.create(request);
            broadcast.setEvent(new TiBroadcastEvent() {
                    @Override
                    public void responseReceived(TiBroadcast tiBroadcast, final TiResponse response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                item_loading.setVisibility(View.GONE);
                                TiBody body = response.getBody();
                                String info = "";
                                if (body != null) {
                                    info = body.getString();
                                }
                                if (act_webview != null) {
                                    act_webview.loadUrl("javaScript:recvTimCubeMessage(" + action + ","
                                            + (response.getResponseCode() & 0xFF)
                                            + "," + info + ")");
                                }
                            }
                        });
                    }

                    @Override
                    public void timeOut(TiBroadcast broadcast) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                item_loading.setVisibility(View.GONE);
                                if (act_webview != null) {
                                    HashMap<String, Object> maps = new HashMap<String, Object>();
                                    maps.put("code", 405);
                                    maps.put("data", null);
                                    maps.put("message", "Time out.");
                                    String info = JsonUtils.getJsonString(maps);
                                    act_webview.loadUrl("javascript:recvTimCubeMessage(" + action + ",-1," + info + ")");
                                }
                            }
                        });
                    }
            });
            broadcast.sendRequest();
        }

        /**
         * userids is a JSON object whose values are session ids, and only the values are used. The
         * contact picker opens with those sessions preselected. It is passed 2, the number
         * onActivityResult handles by reading MultipleChoiceActivity's selection.
         */
        @JavascriptInterface
        public void selectCCUser(final String userids){
            if (!isApplicationPage()) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Map<String,Object> sessionIds = new HashMap<String, Object>();
                    if (userids != null){
                        sessionIds = JsonUtils.getJsonObject(userids);
                    }

                    // A LinkedHashMap keeps the page's order. Duplicate ids collapse into one
                    // entry.
                    LinkedHashMap<Long,TiChatListModel> chatModles = new LinkedHashMap<Long, TiChatListModel>();
                    if (sessionIds != null && sessionIds.size() > 0){
                        TiChatListModel chatModel;
                        for(Map.Entry<String,Object> entry : sessionIds.entrySet()){
                            chatModel = new TiChatListModel();
                            // The cast requires every value to arrive as a Long. The map key is
                            // the same id reparsed from its text.
                            chatModel.sessionId = (Long)entry.getValue();
                            chatModles.put(Long.parseLong(entry.getValue().toString()),chatModel);
                        }
                    }

                    MultipleChoiceActivity.goToMultipleChoiceActivity(TiWebViewActivity.this, MultipleChoiceActivity.STATE_ASKFOR_LEAVE,
                            2, TiContactsMap.List, chatModles, new HashMap<Long, TiContactInfo>());
                }
            });
        }

        /**
         * Opens the multi-image picker. It is passed 1, the number onActivityResult uses to upload
         * the chosen images.
         */
        @JavascriptInterface
        public void uploadImages(){
            if (!isApplicationPage()) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ChoiceImagesActivity.choiceImagesMultiple(TiWebViewActivity.this, new ArrayList<String>(), 1);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached and destroyed before super. Setting the field to null is what
        // the pending download, upload and bridge callbacks test before loading anything into the
        // page.
        act_rl.removeView(act_webview);
        act_webview.removeAllViews();
        act_webview.destroy();
        act_webview = null;
        super.onDestroy();
    }
}
