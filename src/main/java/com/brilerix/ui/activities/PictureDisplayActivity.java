/*
 * Shows a swipeable, full-screen gallery of chat images and lets the user fetch a page's full-size
 * original or save it to the phone or a cloud drive. The caller packs every page's message into
 * one byte array with goToWholePictureDisplayActivity. onCreate unpacks it into _urlList, which
 * the pager adapter, the download button and the broadcast listener all index by page position.
 * Each page change rebuilds the download button and stores the page index in its tag. Download
 * progress broadcasts update the progress views only while that tag points at the page whose file
 * is being fetched.
 */
package com.brilerix.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brilerix.R;
import com.brilerix.im.network.TiDownloader;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastListener;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.controls.PictureViewPager;
import com.brilerix.ui.dialogs.TiDialogGlobal;
import com.brilerix.utils.Consts;
import com.brilerix.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PictureDisplayActivity extends SwipeBackActivity {

    private PictureViewPager _viewPager;

    /**
     * One parsed message per page, in page order. A message with one header holds only the key of
     * a remote image. A message with two headers also carries a TiCloudFileInfo in its second
     * header, describing an original that can be downloaded.
     */
    private ArrayList<TiMessage> _urlList;
    /**
     * Starting page read from the intent; it becomes 1 when the extra is missing.
     */
    private int position;
    private WholePictureDisplayAdapter _adapter;
    private String _imgPrefix;
    private String _imgPostfix;

    private AlertDialog _saveDialog;
    /**
     * The save dialog is built only once and its click handlers read this field, so showSaveDialog
     * must set it before each show.
     */
    private TiCloudFileInfo _saveFileInfo;

    /**
     * Its tag holds the index of the page the button belongs to, or null when the current page has
     * nothing to download.
     */
    private TextView _downloadOriginalPicTv;
    private ImageView _downloadCancelIv;
    private TextView _downloadProgressTv;
    private ImageView _showChatAllPicIv;
    private ImageView _savePicIv;

    private static String URL_LIST = "url_list";
    private static String URL_POSITION = "url_position";
    private static String URL_SESSION_ID = "url_session_id";
    private static String IMG_PREFIX = "img_prefix";
    private static String THUMB_PREFIX = "thumb_prefix";
    private static String AVATAR_URL = "avatar_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen is requested before setContentView so the layout is laid out without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_whole_picture_display);
        // Views are found first because initLoad and the broadcast listener use them, and
        // initIntent must run before initLoad because the adapter reads _urlList and position.
        initFindView();
        initIntent();
        initLoad();
        TiBroadcast.registerBroadcastListener(65, fileDownloadListener);
    }

    private void initIntent() {
        _urlList = new ArrayList<TiMessage>();
        // The extra is a message whose headers each carry the bytes of one page message, as packed
        // by goToWholePictureDisplayActivity.
        for (TiHeader head : TiMessageParser.parse(getIntent().getByteArrayExtra(URL_LIST)).getHeaders()) {
            _urlList.add(TiMessageParser.parse(head.getValue()));
        }
        position = getIntent().getIntExtra(URL_POSITION, 1);
        // finish() does not end onCreate, so initLoad still runs; its size check keeps it from
        // selecting a page in an empty list.
        if (_urlList.size() == 0) finish();

    }

    private void initFindView() {
        _viewPager = (PictureViewPager) findViewById(R.id.act_whole_picture_display_vp);
        _downloadOriginalPicTv = (TextView) findViewById(R.id.act_whole_picture_display_download_original_pic_tv);
        _downloadCancelIv = (ImageView) findViewById(R.id.act_whole_picture_display_download_original_cancel_iv);
        _downloadProgressTv = (TextView) findViewById(R.id.act_whole_picture_display_download_original_progress);
        _showChatAllPicIv = (ImageView) findViewById(R.id.act_whole_picture_display_show_chat_pic_tv);
        _savePicIv = (ImageView) findViewById(R.id.act_whole_picture_display_save_pic_tv);

        // The "all chat pictures" button is hidden when no session id was passed (missing or 0).
        if (getIntent().getLongExtra(URL_SESSION_ID, 0) == 0)
            _showChatAllPicIv.setVisibility(View.GONE);

        _viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Rebuilds the download-original button for the newly shown page.
                setViewPagerIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        _downloadOriginalPicTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden but its tag is left set, which is what lets the broadcast
                // listener keep showing progress for this page.
                _downloadOriginalPicTv.setVisibility(TextView.GONE);
                int index = (Integer) v.getTag();

                TiMessage timessage = _urlList.get(index);
                if (timessage.getHeaders().size() == 2) {
                    TiHeader header = timessage.getHeaders((byte) 10).get(1);
                    TiCloudFileInfo mFlieInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, header.getValue());

                    File file = new File(Consts.getUserLocalImagePath() + getLocalFileName(mFlieInfo));
                    // A local file counts as complete only when its length equals the size in the
                    // file info. In that case the pages are simply rebuilt so instantiateItem
                    // picks up the local copy.
                    if (file.exists() && file.length() == mFlieInfo.size) {
                        _adapter.notifyDataSetChanged();
                    } else {
                        // The file is written to the user's local image folder under its base
                        // name. Progress on screen comes from fileDownloadListener, not from this
                        // callback.
                        TiDownloader.downloadChatFile(mFlieInfo, file.getAbsolutePath(), new TiCallback<TiResponse>() {
                            @Override
                            public void process(TiResponse object) {
                                // Only response code -16 triggers a page rebuild; a timeout brings none.
                                if (object != null && object.getResponseCode() == TiResponseCode.OK) {
                                    _adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }

            }
        });


        _showChatAllPicIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(v.getContext(), ChatImagesHistoryActivity.class);
                mIntent.putExtra("sessionid", getIntent().getLongExtra(URL_SESSION_ID, 0L));
                v.getContext().startActivity(mIntent);
            }
        });
        _savePicIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current pager item is the index into _urlList.
                TiMessage mMessage = _urlList.get(_viewPager.getCurrentItem());
                TiCloudFileInfo mCloudFileInfo = null;
                // Every header is converted and only the object from the last header is kept.
                for (TiHeader mHeader : mMessage.getHeaders()) {
                    mCloudFileInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, mHeader.getValue());
                }
                if (mCloudFileInfo != null)
                    showSaveDialog(mCloudFileInfo);
            }
        });
    }

    private void initLoad() {
        _adapter = new WholePictureDisplayAdapter();
        _viewPager.setAdapter(_adapter);
        // Selecting the start page does not fire onPageSelected here, so the download button is
        // set up by an explicit call.
        if (position >= 0 && _urlList.size() > 0) {
            _viewPager.setCurrentItem(position);
            setViewPagerIndex(position);
        }
    }

    private void setViewPagerIndex(int item) {
        setDownloadOriginalPicButton(item);
    }

    private void setDownloadOriginalPicButton(int index) {
        // Everything is reset first so a page without a downloadable original shows no leftover
        // button, progress or tag from the previous page.
        _downloadOriginalPicTv.setVisibility(TextView.GONE);
        _downloadProgressTv.setVisibility(TextView.GONE);
        _downloadCancelIv.setVisibility(ImageView.GONE);
        _downloadOriginalPicTv.setTag(null);
        TiMessage timessage = _urlList.get(index);
        if (timessage.getHeaders().size() == 2) {
            TiHeader header = timessage.getHeaders((byte) 10).get(1);
            TiCloudFileInfo mFlieInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, header.getValue());

            File file = new File(Consts.getUserLocalImagePath() + getLocalFileName(mFlieInfo));
            // The button appears when the local copy is missing or its length differs from the
            // expected size. Its text adds the size as formatted by FileUtils, e.g. "Full
            // Image(…)".
            if (!(file.exists() && file.length() == mFlieInfo.size)) {
                _downloadOriginalPicTv.setVisibility(TextView.VISIBLE);
                _downloadOriginalPicTv.setText("Full Image(" + FileUtils.FormatFileSize(mFlieInfo.size) + ")");
                _downloadOriginalPicTv.setTag(index);
            }
        }
    }

    /**
     * Pager adapter that reuses page views through a small pool and can force every page to be
     * rebuilt after a data change.
     */
    class WholePictureDisplayAdapter extends PagerAdapter {

        /**
         * Views released by destroyItem, reused last-in first-out by getViewHolder.
         */
        private ArrayList<View> _viewHolderList;
        /**
         * Number of upcoming getItemPosition calls that must answer POSITION_NONE.
         */
        private int _childCount = 0;

        public WholePictureDisplayAdapter() {
            _viewHolderList = new ArrayList<View>();
        }

        private View getViewHolder(ViewGroup container) {
            View mViewHolder = null;
            // A new view is inflated only when the pool is empty. The zoom limit of 5 is set only
            // then; reused views keep it.
            if (_viewHolderList.size() == 0) {
                mViewHolder = LayoutInflater.from(container.getContext()).inflate(R.layout.inflate_whole_picture_display, container, false);
                PhotoView _mainImg = (PhotoView) mViewHolder.findViewById(R.id.inflate_whole_picture_display_main_iv);
                _mainImg.setMaximumScale(5);
            } else {
                mViewHolder = _viewHolderList.get(_viewHolderList.size() - 1);
                _viewHolderList.remove(_viewHolderList.size() - 1);
            }

            // The view is attached here, so instantiateItem returns a view that is already in the
            // container.
            container.addView(mViewHolder);
            return mViewHolder;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View mView = (View) object;
            container.removeView(mView);
            // The removed view goes back into the pool instead of being discarded.
            _viewHolderList.add(mView);
        }

        @Override
        public void notifyDataSetChanged() {
            // The counter is set before the base call because the base call is what makes
            // ViewPager query getItemPosition. With 4 pages, the next 4 calls return
            // POSITION_NONE.
            _childCount = getCount();
            super.notifyDataSetChanged();
        }

        // After a data change, every current page is reported as gone once so the pager rebuilds it
        @Override
        public int getItemPosition(Object object) {
            if (_childCount > 0) {
                _childCount--;
                return POSITION_NONE;
            }
            // Once the counter reaches 0, the base PagerAdapter answer (POSITION_UNCHANGED) is
            // used.
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View mViewHolder = getViewHolder(container);
            PhotoView _mainImg = (PhotoView) mViewHolder.findViewById(R.id.inflate_whole_picture_display_main_iv);
            ImageView _thumbImg = (ImageView) mViewHolder.findViewById(R.id.inflate_whole_picture_display_thumb_iv);
            TiMessage timessage = _urlList.get(position);
            // With a single header, the image URL is Consts.PREFIX_FILE_URL followed by the hex
            // form of the header's bytes.
            if (timessage.getHeaders().size() == 1) {
                TiHeader header = timessage.getHeaders((byte) 10).get(0);
                String hex = TiHelperHex.getHexString(header.getValue());
                Glide.with(_mainImg.getContext())
                        .load(Consts.PREFIX_FILE_URL + hex)
                        .placeholder(R.drawable.chat_bg_pic_default)
                        .fitCenter()
                        .into(_mainImg);
            } else if (timessage.getHeaders().size() == 2) {
                TiHeader header = timessage.getHeaders((byte) 10).get(1);
                TiCloudFileInfo mFlieInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, header.getValue());
                File file = new File(Consts.getUserLocalImagePath() + getLocalFileName(mFlieInfo));
                // A complete local original is loaded from disk, and Glide keeps no disk-cache
                // copy of it.
                if (file.exists() && file.length() == mFlieInfo.size) {
                    Glide.with(_mainImg.getContext())
                            .load(file.getAbsolutePath())
                            .fitCenter()
                            .placeholder(R.drawable.chat_bg_pic_default)
                            .crossFade()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(_mainImg);
                } else {
                    // Until the original is on disk, the remote image named by the first header is
                    // shown. A later notifyDataSetChanged rebuilds the page and switches it to the
                    // local file.
                    header = timessage.getHeaders((byte) 10).get(0);
                    String hex = TiHelperHex.getHexString(header.getValue());
                    Glide.with(_mainImg.getContext())
                            .load(Consts.PREFIX_FILE_URL + hex)
                            .placeholder(R.drawable.chat_bg_pic_default)
                            .fitCenter()
                            .into(_mainImg);
                }
            }


            // Tapping the image closes the whole viewer.
            _mainImg.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    finish();
                }

            });
            return mViewHolder;
        }

        @Override
        public int getCount() {
            return _urlList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is the match.
            return view == object;
        }
    }


    private void showSaveDialog(final TiCloudFileInfo info) {
        _saveFileInfo = info;
        // The dialog and its listeners are created on the first call only; later calls just show
        // it again.
        if (_saveDialog == null) {
            _saveDialog = new AlertDialog.Builder(this, R.style.TiDialogGlobal).create();
            TiDialogGlobal.initAlertDialog(_saveDialog);
            _saveDialog.show();
            // The layout is set after show() so it replaces the content that AlertDialog installs
            // when it is first shown.
            _saveDialog.getWindow().setContentView(R.layout.dialog_pic_display_save_pic);
            _saveDialog.getWindow().findViewById(R.id.dialog_pic_display_save_to_phone_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves into the external Download folder under the file's base name. The
                    // result is ignored and the dialog closes at once without waiting for the
                    // download.
                    TiDownloader.downloadChatFile(_saveFileInfo, getDownloadPath() + getLocalFileName(_saveFileInfo), new TiCallback<TiResponse>() {

                        @Override
                        public void process(TiResponse object) {

                        }
                    });
                    dismissSaveDialog();
                }
            });
            _saveDialog.getWindow().findViewById(R.id.dialog_pic_display_save_to_cloud_drive_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mIntent = new Intent(PictureDisplayActivity.this, MyCloudDriveActivity.class);
                    // The cloud drive screen gets a root id, a title, the "save" tag and the
                    // serialized file info as extras.
                    mIntent.putExtra("ROOTID", 1L);
                    mIntent.putExtra("NAME", getString(R.string.my_cloud));
                    mIntent.putExtra("TAG", "save");
                    mIntent.putExtra("MODEL", TiObjectConverter.getBytes(_saveFileInfo));
                    startActivity(mIntent);
                    dismissSaveDialog();
                }
            });
        } else _saveDialog.show();
    }


    private void dismissSaveDialog() {
        if (_saveDialog != null && _saveDialog.isShowing()) _saveDialog.dismiss();
    }

    private String getDownloadPath() {
        // External SD card path followed by "/Download/".
        return Consts.getExternalSdCardPath() + "/Download/";
    }

    /**
     * Turns the file info's name into a bare file name, so a name such as "a/b/pic.jpg" becomes
     * "pic.jpg". "." and ".." become "_", and a null name gives null.
     */
    private static String getLocalFileName(TiCloudFileInfo info) {
        String name = info.getName();
        if (name == null) return null;
        String baseName = new File(name).getName();
        if (baseName.equals("..") || baseName.equals(".")) return "_";
        return baseName;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the same listener under the same code used in onCreate.
        TiBroadcast.unRegisterBroadcastListener(65, fileDownloadListener);
        super.onDestroy();
    }

    /**
     * Each page message becomes one header of type 10 in a wrapper message, whose bytes travel in
     * the intent. imgPrefix and avatarUrl are not put into the intent.
     */
    public static void goToWholePictureDisplayActivity(Context context, long sessionId, ArrayList<TiMessage> urlList, int position, String imgPrefix, String avatarUrl) {
        TiMessage mMessage = new TiMessage((byte) 1);
        for (int i = 0; i < urlList.size(); i++) {
            mMessage.addHeader((byte) 10, urlList.get(i).toBytes());
        }
        Intent mIntent = new Intent(context, PictureDisplayActivity.class);
        mIntent.putExtra(URL_LIST, mMessage.toBytes());
        mIntent.putExtra(URL_POSITION, position);
        mIntent.putExtra(URL_SESSION_ID, sessionId);
        context.startActivity(mIntent);
    }

    /**
     * Download-progress listener, registered under code 65 for the activity's lifetime.
     */
    private TiBroadcastListener fileDownloadListener = new TiBroadcastListener() {
        @Override
        public void receive(TiMessage broadcastMessage) {
            if (broadcastMessage.getHeader((byte) 10) != null) {
                TiCloudFileExtraInfo extraInfo = TiObjectConverter.getObject(TiCloudFileExtraInfo.class, broadcastMessage.getHeader((byte) 10).getValue());
                TiCloudFileInfo mFlieInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, extraInfo.model);
                // Acts only while the button's tag names a page, that is, while the current page
                // has an original that was not yet complete locally.
                if (_downloadOriginalPicTv.getTag() != null) {
                    int index = (Integer) _downloadOriginalPicTv.getTag();
                    TiMessage timessage = _urlList.get(index);
                    if (timessage != null && timessage.getHeaders().size() == 2) {
                        TiHeader header = timessage.getHeaders((byte) 10).get(1);
                        TiCloudFileInfo currentCloudFileInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, header.getValue());
                        // Progress for any other file is ignored.
                        if (currentCloudFileInfo.id == mFlieInfo.id) {
                            // Percentage of bytes received. For example, processSize 300 of size
                            // 1200 gives 300*100/1200 = 25, shown as "25%".
                            int currentDownloadProgress = (int) (extraInfo.processSize * 100 / mFlieInfo.size);
                            if (currentDownloadProgress >= 0 && currentDownloadProgress < 100) {
                                _downloadProgressTv.setVisibility(TextView.VISIBLE);
                                _downloadProgressTv.setText("" + currentDownloadProgress + "%");
                                _downloadCancelIv.setVisibility(ImageView.VISIBLE);
                            } else if (currentDownloadProgress == 100) {
                                _downloadProgressTv.setVisibility(TextView.VISIBLE);
                                _downloadProgressTv.setText("已完成");
                                _downloadCancelIv.setVisibility(ImageView.GONE);
                            } else {
                                _downloadOriginalPicTv.setVisibility(TextView.GONE);
                                _downloadProgressTv.setVisibility(TextView.GONE);
                                _downloadCancelIv.setVisibility(ImageView.GONE);
                            }
                        }
                    }
                }
            }
        }
    };
}
