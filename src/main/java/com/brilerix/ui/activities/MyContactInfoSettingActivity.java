/*
 * Shows the signed-in user's own contact record and lets the user change the avatar, nickname,
 * gender, phone numbers and email addresses, sending the whole record to a service after each
 * change. loadData builds _info from LoginInfo's userInfo and rebuilds the department, phone and
 * email rows, and each edit is written into _info and sent by updateMyContactInfo, whose OK reply
 * runs loadData again. An avatar change runs as a chain: a tap picks a random file name, then
 * camera or gallery, then a square crop into that file, then uploadAvator, whose reply stores a
 * picture URL and saves the record. Phone and email entries are held in _info as tag|value
 * strings.
 */
package com.brilerix.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.foamtrace.photopicker.SelectModel;
import com.foamtrace.photopicker.intent.PhotoPickerIntent;
import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.im.util.TiPermissionManager;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.controls.CropCircleTransformation;
import com.brilerix.ui.controls.Item_Set_ContactInfo_Add_Phone;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.ui.dialogs.TiDialogGlobal;
import com.brilerix.utils.Consts;
import com.brilerix.utils.TiFileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 我的信息设置页面
 */

public class MyContactInfoSettingActivity extends SwipeBackActivity {

    /**
     * Request codes tell onActivityResult which started activity is returning; each value must
     * stay distinct from the others for the switch there to pick the right branch.
     */
    public static final int REQUEST_CODE_ZOOM = 100;//Zoom
    public static final int REQUEST_CODE_NICKNAME = 200;//昵称
    public static final int REQUEST_CODE_GENDER = 300;//性别
    public static final int REQUEST_CODE_CAMERA = 400;//照相
    public static final int REQUEST_CODE_GALLERY = 500;//获取相册
    public static final int REQUEST_CODE_PHONE_NUMBER = 600;//号码
    public static final int REQUEST_CODE_EMAIL_ADDRESS = 700;//电子邮箱

    private TiToolbar _toolbar;
    private ImageView _avatorIv;
    private TextView _nameTv;
    private TextView _nickNameTv;
    private RelativeLayout _nickNameLayout;
    private TextView _genderTv;
    private RelativeLayout _genderLayout;
    private LinearLayout _departmentLayout;
    private LinearLayout _phoneLayout;
    private LinearLayout _emailLayout;
    private TextView _addPhoneTv;
    private TextView _addEmailTv;
    private AlertDialog _avatarDialog;
    private AlertDialog _genderDialog;

    /**
     * The contact record this screen edits; every save sends this whole object, and a successful
     * save replaces it through loadData.
     */
    private TiContactInfo _info;

    /**
     * Created in onCreate on the main thread, so Runnables posted to it run there; service replies
     * use it before touching views.
     */
    private Handler _handler;

    /**
     * Static, so one name is shared by every instance; it is set on each avatar tap and then used
     * by the camera, crop and upload steps, which all expect the same file under the user data
     * path.
     */
    private static String SAVE_NAME;//图片名称

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_contact_setting);
        _handler = new Handler();
        // Views must be found before loadData fills them and before initListener attaches click
        // handlers to them.
        initFindView();
        loadData();
        initListener();
    }

    private void initFindView() {
        _toolbar = (TiToolbar) findViewById(R.id.act_my_contactinfo_setting_toolbar);
        _avatorIv = (ImageView) findViewById(R.id.act_my_contactinfo_setting_avator_iv);
        _nameTv = (TextView) findViewById(R.id.act_my_contactinfo_setting_name_tv);
        _nickNameTv = (TextView) findViewById(R.id.act_my_contactinfo_setting_nickname_tv);
        _nickNameLayout = (RelativeLayout) findViewById(R.id.act_my_contactinfo_setting_nickname_rl);
        _genderTv = (TextView) findViewById(R.id.act_my_contactinfo_setting_gender_tv);
        _genderLayout = (RelativeLayout) findViewById(R.id.act_my_contactinfo_setting_gender_rl);

        _departmentLayout = (LinearLayout) findViewById(R.id.act_my_contactinfo_setting_department_layout);
        _phoneLayout = (LinearLayout) findViewById(R.id.act_my_contactinfo_setting_phone_layout);
        _emailLayout = (LinearLayout) findViewById(R.id.act_my_contactinfo_setting_email_layout);
        _addPhoneTv = (TextView) findViewById(R.id.act_my_contactinfo_setting_add_phone_tv);
        _addEmailTv = (TextView) findViewById(R.id.act_my_contactinfo_setting_add_email_tv);
    }

    private void loadData() {
        // Builds _info by converting LoginInfo's userInfo to bytes and back into a TiContactInfo,
        // so edits go into _info and not directly into the userInfo field.
        _info = TiObjectConverter.getObject(TiContactInfo.class, TiObjectConverter.getBytes(LoginInfo.getInstance().userInfo));
        String picUrl = _info.getPicUrl();
        // The placeholder drawable shows until the picture loads, and the circle transformation
        // gives the round avatar.
        Glide.with(getBaseContext()).load(picUrl).centerCrop().placeholder(R.drawable.img_defaulthead_nor).crossFade().bitmapTransform(new CropCircleTransformation(getBaseContext())).into(_avatorIv);

        if (_info.contactName != null) {
            _nameTv.setText(_info.contactName);
        }
        if (_info.nickName != null) {
            _nickNameTv.setText(_info.nickName);
        }
        _genderTv.setText(_info.getGender());

        // Each section is cleared first because loadData runs again after every successful save;
        // without this the rows would be appended a second time.
        _departmentLayout.removeAllViews();
        if (_info.department != null) {
            setDepartmentArray(_info.department);
        }
        // When no department row was added (null or empty list), a blank row is added so the
        // section is never empty; the phone and email sections below follow the same rule.
        if (_departmentLayout.getChildCount() == 0) {
            Item_Set_ContactInfo_Add_Phone layout = new Item_Set_ContactInfo_Add_Phone(this, true);      //创建电话布局
            layout.cleanLayout();     //清空布局
            _departmentLayout.addView(layout);    //将每一个layout都加到activity的layout中
        }

        // The phone section lists the main number first, then the tagged numbers from phoneArray
        // in order.
        _phoneLayout.removeAllViews();
        if (_info.mainPhone != null) {
            setMainPhone(_info.mainPhone);
        }
        if (_info.phoneArray != null) {
            setContactPhoneArray(_info.phoneArray);
        }
        if (_phoneLayout.getChildCount() == 0) {
            Item_Set_ContactInfo_Add_Phone layout = new Item_Set_ContactInfo_Add_Phone(this, true);      //创建电话布局
            layout.cleanLayout();     //清空布局
            _phoneLayout.addView(layout);    //将每一个layout都加到activity的layout中
        }

        // The email section lists the main addresses first, then the tagged addresses from
        // emailArray.
        _emailLayout.removeAllViews();
        if (_info.mainEmail != null) {
            setMainEmailArray(_info.mainEmail);
        }
        if (_info.emailArray != null) {
            setContactEmailArray(_info.emailArray);
        }
        if (_emailLayout.getChildCount() == 0) {
            Item_Set_ContactInfo_Add_Phone layout = new Item_Set_ContactInfo_Add_Phone(this, true);      //创建电话布局
            layout.cleanLayout();     //清空布局
            _emailLayout.addView(layout);    //将每一个layout都加到activity的layout中
        }
    }

    /**
     * Adds one row per department in list order; for a list of three, only the row at index 2 has
     * its background cleared.
     */
    private void setDepartmentArray(ArrayList<String> departmentArray) {
        for (int i = 0; i < departmentArray.size(); i++) {
            String departmentStr = departmentArray.get(i);

            Item_Set_ContactInfo_Add_Phone layout = new Item_Set_ContactInfo_Add_Phone(this, true);      //创建电话布局
            layout.setDepartment(departmentStr);
            // Only the last row of the list gets clearBackgroundColor, which sets it apart from
            // the rows above.
            if (i == departmentArray.size() - 1) {
                layout.clearBackgroundColor();
            }
            _departmentLayout.addView(layout);    //将每一个layout都加到activity的layout中
        }
    }

    /**
     * Adds the single main number as one row, ahead of the tagged numbers, through setMainNumber
     * rather than the tag/number setter.
     */
    private void setMainPhone(String mainPhone) {
        Item_Set_ContactInfo_Add_Phone layout = new Item_Set_ContactInfo_Add_Phone(this, true);      //创建电话布局
        layout.setMainNumber(mainPhone);
        _phoneLayout.addView(layout);    //将每一个layout都加到activity的layout中
    }


    private void setMainEmailArray(ArrayList<String> mainEmailArray) {
        for (int i = 0; i < mainEmailArray.size(); i++) {
            final String emailAddress = mainEmailArray.get(i);      //获取一个号码

            // Email rows are built with false where phone rows use true, and each main address is
            // shown with the shared main label through setNumberWithoutClick.
            Item_Set_ContactInfo_Add_Phone layout = new Item_Set_ContactInfo_Add_Phone(this, false);      //创建电话布局
            layout.setNumberWithoutClick(getString(R.string.contact_info_main), emailAddress);
            _emailLayout.addView(layout);    //将每一个layout都加到activity的layout中
        }
    }

    /**
     * Each entry is split at its first pipe into tag and number; the loop index goes to the row so
     * that a later edit can report which entry it changed.
     */
    private void setContactPhoneArray(ArrayList<String> phoneArray) {
        for (int i = 0; i < phoneArray.size(); i++) {
            String phone = phoneArray.get(i);

            Item_Set_ContactInfo_Add_Phone layout = new Item_Set_ContactInfo_Add_Phone(this, true);      //创建电话布局
            // For "Work|12345" the tag is "Work" and the number is "12345"; the entry must contain
            // a pipe, since indexOf returns -1 without one.
            layout.setNumber(phone.substring(0, phone.indexOf("|")), phone.substring(phone.indexOf("|") + 1, phone.length()), i);
            if (i == phoneArray.size() - 1) {
                layout.clearBackgroundColor();
            }
            _phoneLayout.addView(layout);    //将每一个layout都加到activity的layout中
        }
    }

    private void setContactEmailArray(ArrayList<String> emailArray) {
        for (int i = 0; i < emailArray.size(); i++) {
            String email = emailArray.get(i);      //获取一个号码

            Item_Set_ContactInfo_Add_Phone layout = new Item_Set_ContactInfo_Add_Phone(this, false);      //创建电话布局
            layout.setNumber(email.substring(0, email.indexOf("|")), email.substring(email.indexOf("|") + 1, email.length()), i);
            if (i == emailArray.size() - 1) {
                layout.clearBackgroundColor();
            }
            _emailLayout.addView(layout);    //将每一个layout都加到activity的layout中
        }
    }

    private void initListener() {
        _avatorIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new random name is chosen on each tap, so every capture and crop writes to a
                // fresh file in the user data path.
                byte[] randomKey = TiHelperDigest.getRandomKey();
                SAVE_NAME = TiHelperHex.getHexString(randomKey) + ".jpg";

                showAvatorDialog();
            }
        });
        _nickNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), EditContactNameActivity.class);
                // The current nickname is passed only when it is non-null and non-empty; otherwise
                // the editor gets no "text" extra.
                if (LoginInfo.getInstance().userInfo.nickName != null && LoginInfo.getInstance().userInfo.nickName.length() > 0) {
                    intent.putExtra("text", LoginInfo.getInstance().userInfo.nickName);
                }
                // The editor also gets the "emptyinputenable" flag set to true.
                intent.putExtra("emptyinputenable", true);
                startActivityForResult(intent, REQUEST_CODE_NICKNAME);
            }
        });
        _genderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGenderDialog();
            }
        });

        _addPhoneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "addphone" flag true marks a phone entry; its result comes back under
                // REQUEST_CODE_PHONE_NUMBER.
                Intent intent = new Intent(MyContactInfoSettingActivity.this, EditContactPhoneActivity.class);
                intent.putExtra("addphone", true);
                startActivityForResult(intent, REQUEST_CODE_PHONE_NUMBER);
            }
        });

        _addEmailTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same editor with "addphone" false is used for email; its result comes back
                // under REQUEST_CODE_EMAIL_ADDRESS.
                Intent intent = new Intent(MyContactInfoSettingActivity.this, EditContactPhoneActivity.class);
                intent.putExtra("addphone", false);
                startActivityForResult(intent, REQUEST_CODE_EMAIL_ADDRESS);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK, such as a cancelled camera or editor, are ignored, and
        // _info is left unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                // 调用相机拍照
                case REQUEST_CODE_CAMERA:
                    // The camera was told to write to this same file, so it is cropped only if the
                    // file now exists.
                    File temp = new File(Consts.getUserDataPath(), SAVE_NAME);
                    if (temp.exists()) {
                        startPhotoZoom(Uri.fromFile(temp));
                    }
                    break;

                // 取得裁剪后的图片
                case REQUEST_CODE_ZOOM:
                    // Both crop branches are given an output under the user data path, and the
                    // upload runs only if the file is present.
                    File avatarFile = new File(Consts.getUserDataPath(), SAVE_NAME);
                    if (avatarFile.exists()) {
                        uploadAvator();
                    }
                    break;

                // 取得相册图片
                case REQUEST_CODE_GALLERY:
                    // The picker runs in single-select mode, so only the first returned path is
                    // cropped; an empty or missing list does nothing.
                    ArrayList<String> images = data.getStringArrayListExtra("select_result");
                    if (images != null && images.size() > 0) {
                        startPhotoZoom(Uri.fromFile(new File(images.get(0))));
                    }
                    break;

                // A returned nickname, even an empty string, replaces _info.nickName and is saved
                // right away.
                case REQUEST_CODE_NICKNAME:
                    if (data.hasExtra("text")) {
                        String nickname = data.getStringExtra("text");
                        _info.nickName = nickname;
                        updateMyContactInfo();
                    }
                    break;

                case REQUEST_CODE_PHONE_NUMBER:
                    // A result with a tag is an add or an edit; one without a tag but with a
                    // position is a delete.
                    if (data.hasExtra("phone_tag")) {
                        String phone_tag = data.getStringExtra("phone_tag");
                        String phone_number = data.getStringExtra("phone_number");

                        if (_info.phoneArray == null) {
                            _info.phoneArray = new ArrayList<>();
                        }

                        // With a position the entry at that index is replaced, and without one the
                        // entry is appended. For ["Home|111"] and a result "Work"/"222": no
                        // position gives ["Home|111","Work|222"], and position 0 gives
                        // ["Work|222"].
                        if (data.hasExtra("position")) {
                            int i = data.getIntExtra("position", -1);
                            if (i != -1) {
                                _info.phoneArray.set(i, phone_tag + "|" + phone_number);
                            }
                        } else {
                            _info.phoneArray.add(phone_tag + "|" + phone_number);
                        }
                    } else {
                        // The delete only runs when the index is in range; for position 1 in a
                        // list of three it removes the second entry.
                        if (data.hasExtra("position")){
                            int i = data.getIntExtra("position", -1);
                            if (_info.phoneArray != null && i != -1 && i<_info.phoneArray.size()){
                                _info.phoneArray.remove(i);
                            }
                        }
                    }

                    // The save is sent in every RESULT_OK phone case, including when nothing was
                    // changed.
                    updateMyContactInfo();
                    break;

                case REQUEST_CODE_EMAIL_ADDRESS:
                    if (data.hasExtra("email_tag")) {
                        String email_tag = data.getStringExtra("email_tag");
                        String email_address = data.getStringExtra("email_address");

                        // Email results follow the same add, replace and delete rules as the phone
                        // branch, using the email_tag and email_address extras.
                        if (_info.emailArray == null) {
                            _info.emailArray = new ArrayList<>();
                        }
                        if (data.hasExtra("position")) {
                            int i = data.getIntExtra("position", -1);
                            if (i != -1) {
                                _info.emailArray.set(i, email_tag + "|" + email_address);
                            }
                        } else {
                            _info.emailArray.add(email_tag + "|" + email_address);
                        }
                    } else {
                        // For a delete the index must be in range and not -1; otherwise the list
                        // is left as it is.
                        if (data.hasExtra("position")){
                            int i = data.getIntExtra("position", -1);
                            if (_info.emailArray != null && i != -1 && i<_info.emailArray.size()){
                                _info.emailArray.remove(i);
                            }
                        }
                    }

                    updateMyContactInfo();
                    break;
            }
        }
    }

    /**
     * Sends _info to the service under header key 10, with the update-my-info event, and reports
     * the outcome with a toast.
     */
    private void updateMyContactInfo() {
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.addHeader(_info, (byte) 10);
        request.setEvent(TiBroadcast.SERVICE_UPDATE_MY_INFO);
        TiBroadcast broadcast = TiBroadcast.create(request);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse rsp) {
                // The reply is posted to _handler so that the toast and the view rebuild in
                // loadData run on the main thread.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (rsp.getResponseCode() == TiResponseCode.OK) {
                            BrilerixApplication.getInstance().shortToast(MyContactInfoSettingActivity.this.getString(R.string.save_success));
                            // On OK, loadData rebuilds _info and every row from LoginInfo's
                            // userInfo, so what is shown afterwards comes from there.
                            loadData();
                        } else {
                            BrilerixApplication.getInstance().shortToast(MyContactInfoSettingActivity.this.getString(R.string.save_failure));
                        }
                    }
                });
            }

            @Override
            public void timeOut(TiBroadcast broadcast) {
                // On timeout the failure toast is shown and _info keeps the unsent changes.
                BrilerixApplication.getInstance().shortToast(MyContactInfoSettingActivity.this.getString(R.string.save_failure));
            }
        });
        broadcast.sendRequest();
    }

    /**
     * 上传头像
     */
    private void showAvatorDialog() {
        // The dialog is built once and reused; later taps only show it again with the listeners
        // already set.
        if (_avatarDialog == null) {
            _avatarDialog = new AlertDialog.Builder(this, R.style.TiDialogGlobal).create();
            TiDialogGlobal.initAlertDialog(_avatarDialog);
            // show() is called before the window's content is set, so the custom layout replaces
            // the content the dialog builds when it is first shown.
            _avatarDialog.show();
            _avatarDialog.getWindow().setContentView(R.layout.dialog_leading);
            _avatarDialog.getWindow().findViewById(R.id.tv_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _avatarDialog.dismiss();
                    // The camera opens only once the permission check calls back; when the system
                    // asks the user instead, onRequestPermissionsResult opens it after a grant.
                    TiPermissionManager.checkPermission(MyContactInfoSettingActivity.this, TiPermissionManager.PERMISSION_CAMERA, 100, new TiPermissionManager.PermissionCallback() {
                        @Override
                        public void callback() {
                            MyContactInfoSettingActivity.this.getAvatarFromCamera();
                        }
                    });
                }
            });
            _avatarDialog.getWindow().findViewById(R.id.tv_upload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _avatarDialog.dismiss();
                    getAvatarFromGallery();
                }
            });
        } else {
            _avatarDialog.show();
        }
    }

    /**
     * Starts the system camera with EXTRA_OUTPUT set to the SAVE_NAME file, so the photo is
     * written there and not returned in the result Intent.
     */
    private void getAvatarFromCamera() {
        // 调用系统相机拍照
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //android 7.0调用相机 适配

            Uri pictureUri = TiFileProvider.getUriForFile(this, new File(Consts.getUserDataPath(), SAVE_NAME));
            grantUriPermission("com.android.camera", pictureUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri );
            startActivityForResult(intentCamera, REQUEST_CODE_CAMERA);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 指定调用相机拍照后照片的储存路径
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Consts.getUserDataPath(), SAVE_NAME)));
            startActivityForResult(intent, REQUEST_CODE_CAMERA);
        }
    }

    /**
     * Opens the photo picker in single-select mode; the chosen path arrives in onActivityResult
     * under "select_result".
     */
    private void getAvatarFromGallery() {
        PhotoPickerIntent intent = new PhotoPickerIntent(MyContactInfoSettingActivity.this);

        intent.setSelectModel(SelectModel.SINGLE);
        startActivityForResult(intent, REQUEST_CODE_GALLERY);
    }

    /**
     * 裁剪图片
     *
     * @param uri
     */
    private void startPhotoZoom(Uri uri) {
        // From Android 7.0 the source image is first copied into the SAVE_NAME file, and that file
        // is then cropped in place through a content Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File saveFile = new File(Consts.getUserDataPath(), SAVE_NAME);
            // When the copy fails the crop is not started, so no upload follows; when the source
            // already is that file, the copy is skipped and reports 0.
            if (CopySdcardFile(uri.getPath(), saveFile.getAbsolutePath()) != 0) {
                return;
            }
            Uri pictureUri = TiFileProvider.getUriForFile(this, saveFile);
            grantUriPermission("com.android.camera", pictureUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(pictureUri, "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("output", pictureUri);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            // With "return-data" false the cropper writes the square JPEG to the "output" Uri
            // instead of returning a bitmap in the result Intent.
            intent.putExtra("return-data", false);
            startActivityForResult(intent, REQUEST_CODE_ZOOM);
        } else {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uri, "image/*");
            // crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
            intent.putExtra("crop", "true");
            // aspectX aspectY 是宽高的比例
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("output", Uri.fromFile(new File(Consts.getUserDataPath() + SAVE_NAME)));
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("return-data", false);
            startActivityForResult(intent, REQUEST_CODE_ZOOM);
        }
    }

    /**
     * Returns 0 when the copy succeeds or both paths are equal, and -1 on any exception. The
     * caller does not crop when the copy fails.
     */
    private int CopySdcardFile(String fromFile, String toFile) {
        // Comparing the two paths stops a file from being opened for writing over itself while it
        // is being read.
        if (fromFile.equals(toFile)) {
            return 0;
        }
        InputStream fosfrom = null;
        OutputStream fosto = null;
        try {
            fosfrom = new FileInputStream(fromFile);
            fosto = new FileOutputStream(toFile);
            byte bt[] = new byte[1024];
            int c;
            // Copies in 1024-byte chunks until read returns -1 at end of stream; a 5000-byte file
            // takes five reads, the last of 904 bytes.
            while ((c = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, c);
            }
            fosfrom.close();
            fosto.close();
            return 0;

        } catch (Exception ex) {
            return -1;
        } finally {
            // The finally block also closes the streams when an exception came first; any error
            // from a second close is ignored.
            try { if (fosfrom != null) fosfrom.close(); } catch (Exception ignored) { }
            try { if (fosto != null) fosto.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * Uploads the cropped file named by SAVE_NAME, sending a new random key under header 7 and the
     * file path under header 9.
     */
    private void uploadAvator() {
        String filePath = Consts.getUserDataPath() + SAVE_NAME;
        TiRequest request = new TiRequest(TiRequestMethod.Service);
        request.addHeader((byte) 7, TiHelperDigest.getRandomKey());
        request.addHeader((byte) 9, filePath);
        request.setEvent(TiBroadcast.SERVICE_UPLOAD_AVATAR);
        TiBroadcast prop = TiBroadcast.create(request);
        prop.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast sentBroadcast, TiResponse r) {
                // Only an OK reply that carries header 10 is used; that header is read as a
                // TiCloudFileInfo, which is turned into the URL that is saved.
                if (r.getResponseCode() == TiResponseCode.OK && r.getHeader((byte) 10) != null) {
                    TiCloudFileInfo info = TiObjectConverter.getObject(TiCloudFileInfo.class, r.getHeader((byte) 10).getValue());
                    String fileUrl = Consts.getFileInfoPath(info);
                    _info.pictureUrl = fileUrl;
                    // Storing the URL in _info.pictureUrl and then saving the whole record is what
                    // links the uploaded file to the contact.
                    updateMyContactInfo();
                }
            }

            // On timeout nothing is shown and _info keeps its old picture.
            @Override
            public void timeOut(TiBroadcast sentBroadcast) {

            }

        });
        prop.sendRequest();
    }

    /**
     * Built once like the avatar dialog; each choice closes it, writes the gender code into _info
     * and saves right away.
     */
    private void showGenderDialog() {
        if (_genderDialog == null) {
            _genderDialog = new AlertDialog.Builder(this, R.style.TiDialogGlobal).create();
            TiDialogGlobal.initAlertDialog(_genderDialog);
            _genderDialog.show();
            _genderDialog.getWindow().setContentView(R.layout.dialog_set_gender);
            _genderDialog.getWindow().findViewById(R.id.tv_male).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _genderDialog.dismiss();
                    // The male option stores 1 and the female option stores 2; loadData shows the
                    // result through getGender().
                    _info.gender = 1;
                    updateMyContactInfo();
                }
            });
            _genderDialog.getWindow().findViewById(R.id.tv_female).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _genderDialog.dismiss();
                    _info.gender = 2;
                    updateMyContactInfo();
                }
            });
        } else {
            _genderDialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result is used only when it has entries and the two arrays match in length, so each
        // permission can be paired with its grant value by index.
        if (grantResults != null && grantResults.length > 0 && permissions.length == grantResults.length) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                // A grant value of 0 is PackageManager.PERMISSION_GRANTED; a granted camera
                // permission opens the camera, and a denial shows a toast asking the user to turn
                // on the camera permission in system settings.
                boolean granted = grantResults[i] == 0;
                if (permission.equals(TiPermissionManager.getPermissionString(TiPermissionManager.PERMISSION_CAMERA))){
                    if(granted){
                        MyContactInfoSettingActivity.this.getAvatarFromCamera();
                    }else{
                        BrilerixApplication.getInstance().shortToast("请到系统设置页面打开相机权限");
                    }
                }
            }
        }
    }
}
