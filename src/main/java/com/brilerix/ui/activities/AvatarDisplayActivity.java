/*
 * Shows an avatar image full screen with pinch zoom. The URL arrives in the AVATAR_URL extra, and
 * Glide loads it into a PhotoView. A save button opens a two-option dialog. Both options first
 * write the bitmap currently displayed to a JPEG file through downloadToLocal. The result path is
 * then either reported with a toast or handed to the cloud drive screen in save mode. The dialog
 * is built on first use and reused afterwards.
 */
package com.brilerix.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.dialogs.TiDialogGlobal;
import com.brilerix.utils.Consts;
import com.brilerix.utils.TiBitmapConverter;

import uk.co.senab.photoview.PhotoView;

public class AvatarDisplayActivity extends SwipeBackActivity {

    public static final String AVATAR_URL = "avatar_url";
    private PhotoView _avatarIv;

    private ImageView _savePicIv;

    private String _avatarUrl;

    private AlertDialog _saveDialog;

    /**
     * The views are found before initLoad needs them, and the URL is read from the intent before
     * Glide loads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_avatar_display);
        initFindView();
        initIntent();
        initLoad();
    }

    private void initIntent() {
        _avatarUrl = getIntent().getStringExtra(AVATAR_URL);
    }

    private void initFindView() {
        _avatarIv = (PhotoView) findViewById(R.id.act_avatar_display_iv);
        _savePicIv = (ImageView) findViewById(R.id.act_avatar_display_save_avatar_tv);
        _savePicIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSaveDialog();
            }
        });
    }

    private void initLoad() {
        Glide.with(this).load(_avatarUrl).fitCenter().into(_avatarIv);
    }

    /**
     * On first use the dialog is created, shown, filled with its layout and wired up; later calls
     * only show it again. The layout must be set after show() because AlertDialog installs its own
     * content when first shown.
     */
    private void showSaveDialog() {
        if(_saveDialog == null) {
            _saveDialog = new AlertDialog.Builder(this, R.style.TiDialogGlobal).create();
            TiDialogGlobal.initAlertDialog(_saveDialog);
            _saveDialog.show();
            _saveDialog.getWindow().setContentView(R.layout.dialog_pic_display_save_pic);
            TextView saveToPhoneTv = (TextView) _saveDialog.getWindow().findViewById(R.id.dialog_pic_display_save_to_phone_tv);
            saveToPhoneTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSaveDialog();
                    downloadToLocal(new TiCallback<String>() {
                        @Override
                        public void process(String path) {
                            if(path != null) {
                                BrilerixApplication.getInstance().shortToast(getString(R.string.save_success));
                            }else {
                                BrilerixApplication.getInstance().shortToast(getString(R.string.save_failure));
                            }
                        }
                    });
                }
            });
            TextView saveToCloudDriveTv = (TextView) _saveDialog.getWindow().findViewById(R.id.dialog_pic_display_save_to_cloud_drive_tv);
            saveToCloudDriveTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cloud-drive option also saves a local JPEG first and passes that path as
                    // PATH. If the save fails, nothing is opened.
                    dismissSaveDialog();
                    downloadToLocal(new TiCallback<String>() {
                        @Override
                        public void process(String path) {
                            if((path != null)) {
                                Intent intent = new Intent(AvatarDisplayActivity.this, MyCloudDriveActivity.class);
                                intent.putExtra("ROOTID", 1L);
                                intent.putExtra("NAME", getString(R.string.my_cloud));
                                intent.putExtra("TAG", "save");
                                intent.putExtra("PATH", path);
                                startActivity(intent);
                            }
                        }
                    });
                }
            });
        }else {
            _saveDialog.show();
        }
    }

    /**
     * Saves what is on screen rather than downloading the URL again. This works only when Glide
     * has finished loading and the drawable is a GlideBitmapDrawable; otherwise the callback gets
     * null. The file name is the current time in milliseconds plus ".jpg" under the user's local
     * image folder.
     */
    private void downloadToLocal(TiCallback<String> callback) {
        GlideBitmapDrawable bitmapDrawable = _avatarIv.getDrawable() instanceof GlideBitmapDrawable ? (GlideBitmapDrawable)_avatarIv.getDrawable() : null;
        if(bitmapDrawable != null) {
            Bitmap bitmap = bitmapDrawable.getBitmap();
            String saveImageName = Consts.getUserLocalImagePath() + System.currentTimeMillis() + ".jpg";
            try {
                TiBitmapConverter.saveAsJpeg(bitmap, saveImageName);
                if(callback != null) {
                    callback.process(saveImageName);
                }
            }catch (Exception ex) {
                callback.process(null);
            }
        }else {
            callback.process(null);
        }
    }

    /**
     * Safe to call before the dialog exists or while it is hidden.
     */
    private void dismissSaveDialog() {
        if(_saveDialog != null) {
            if(_saveDialog.isShowing()) {
                _saveDialog.dismiss();
            }
        }
    }

    private String getAlbum() {
        return Consts.getExternalSdCardPath()+"/DCIM/Camera/";
    }

    /**
     * Convenience starter that puts the URL into the AVATAR_URL extra read by initIntent.
     */
    public static void showAvatorImage(Context context,String avatorUrl) {
        Intent intent = new Intent(context,AvatarDisplayActivity.class);
        intent.putExtra(AVATAR_URL, avatorUrl);
        context.startActivity(intent);
    }

}
