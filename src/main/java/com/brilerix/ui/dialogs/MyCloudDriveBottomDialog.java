/*
 * Shows a bottom action sheet for one cloud-drive entry, either a directory or a file. Its actions
 * are send to contacts, email, save to device, move, rename, copy and delete, plus removal of an
 * entry from the transfer list. The constructor positions the window, and onCreate builds the rows
 * and picks which ones show from _rootId and _model.getType(). onClick dismisses the sheet and
 * then starts an activity or calls a helper, which opens a second dialog or calls CloudWorker.
 * Results come back through callbacks that post to the UI thread, where _context is cast to the
 * hosting activity and asked to reload. Saving a directory walks it recursively and keeps every
 * local path inside the user's cloud drive folder.
 */
package com.brilerix.ui.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.network.TiDownloader;
import com.brilerix.models.TiBasicModel;
import com.brilerix.models.TiCloudDirectoryInfo;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.models.TiContactsMap;
import com.brilerix.network.CloudWorker;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiHelperDigest;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.activities.FileDetailsActivity;
import com.brilerix.ui.activities.MultipleChoiceActivity;
import com.brilerix.ui.activities.MyCloudDriveActivity;
import com.brilerix.ui.activities.NewEmailActivity;
import com.brilerix.ui.activities.TransmissionActivity;
import com.brilerix.ui.activities.TransmissionNextActivity;
import com.brilerix.ui.controls.Item_Loading;
import com.brilerix.utils.Consts;
import com.brilerix.utils.FileUtils;
import com.brilerix.utils.TiDoubleCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class MyCloudDriveBottomDialog extends AlertDialog implements View.OnClickListener{

    /**
     * Host context. Handlers cast it to Activity, MyCloudDriveActivity, TransmissionActivity or
     * TransmissionNextActivity, so it must be the matching type for each action used.
     */
    private Context _context;
    /**
     * Entry being acted on. getType() true means a directory: save walks it with
     * downloadDirectory, and a successful rename decodes it as TiCloudDirectoryInfo. A successful
     * rename replaces this value.
     */
    private TiBasicModel _model;
    /**
     * Passed unchanged to FileDetailsActivity as the "POSITION" extra for drive entries.
     */
    private String _position;
    /**
     * Name passed to the move screen as "NAME" when setSearchMode has not supplied one.
     */
    private String _name;

    /**
     * Directory that holds _model. It is the parent for rename, copy and delete, and the starting
     * "ID" of the move screen.
     */
    private long _parentDirectoryId;
    /**
     * Chooses the layout: 1 shows copy (and email for files), a negative value switches to the
     * transfer-list layout, and any other value hides copy.
     */
    private long _rootId;

    /**
     * Null unless setSearchMode was called; when set, it replaces _name as the move screen's
     * "NAME".
     */
    private String _dirName;

    /**
     * Save confirmation dialog, kept in a field so its three button listeners can dismiss it.
     */
    private AlertDialog _saveDialog;

    private ImageView dialog_file_icon_iv;
    private ImageView dialog_file_tip_iv;
    private TextView dialog_file_tv;
    private RelativeLayout dialog_contact_rl;
    private RelativeLayout dialog_email_rl;
    private RelativeLayout dialog_local_rl;
    private RelativeLayout dialog_move_rl;
    private RelativeLayout dialog_rename_rl;
    private RelativeLayout dialog_copy_rl;
    private RelativeLayout dialog_delete_rl;
    private RelativeLayout dialog_delete_transmission_rl;
    private ScrollView sv_all;

    /**
     * Transfer record supplied through setDbId. The details and transfer-delete paths read it
     * directly when _rootId is negative, so it must be set before those rows are tapped.
     */
    private TiCloudFileExtraInfo _extraInfo;

    private ProgressDialog progressDialog;

    /**
     * parentDirectoryId is a boxed Long that is unboxed into a long field, so passing null throws
     * here.
     */
    public MyCloudDriveBottomDialog(Context context, TiBasicModel model, String position, Long parentDirectoryId, long rootId, String name) {
        super(context, R.style.TiDialogGlobal);
        _model = model;
        _context = context;
        _position = position;
        _parentDirectoryId = parentDirectoryId;
        _rootId = rootId;
        _name = name;
        init();
    }

    /**
     * Supplies the transfer record used by the details button and by transfer deletion when
     * _rootId is negative.
     */
    public void setDbId(TiCloudFileExtraInfo extraInfo) {
        _extraInfo = extraInfo;
    }

    /**
     * Marks search mode by storing the directory name the move screen should show instead of
     * _name.
     */
    public void setSearchMode(String dirName) {
        _dirName = dirName;
    }

    /**
     * Makes the dialog a bottom sheet: no title, zero decor padding so it spans the full width,
     * bottom gravity, an animation style and 0.36 dim behind. requestFeature must run before any
     * content is set, which is why this runs from the constructor ahead of onCreate.
     */
    private void init() {
        Window mWindow = getWindow();
        mWindow.requestFeature(Window.FEATURE_NO_TITLE);
        mWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.windowAnimations = R.style.popwindow_anima;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        lp.dimAmount=0.36f;
        mWindow.setAttributes(lp);
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_my_cloud_drive_file);
        // findViewById only works after setContentView, so binding has to follow it.
        initFindViewById();
    }

    /**
     * Binds every row to this listener and sets row visibility. For example, _rootId 1 with a file
     * shows email and copy; _rootId 7 with a directory hides both; _rootId -1 hides the whole
     * scroll area and shows only the transfer-delete row.
     */
    private void initFindViewById() {
        dialog_file_icon_iv = findViewById(R.id.dialog_file_icon_iv);
        dialog_file_tip_iv = findViewById(R.id.dialog_file_tip_iv);
        dialog_file_tip_iv.setOnClickListener(this);
        dialog_file_tv = findViewById(R.id.dialog_file_tv);

        dialog_contact_rl = findViewById(R.id.dialog_contact_rl);
        dialog_contact_rl.setOnClickListener(this);

        dialog_email_rl = findViewById(R.id.dialog_email_rl);
        dialog_email_rl.setOnClickListener(this);

        dialog_local_rl = findViewById(R.id.dialog_local_rl);
        dialog_local_rl.setOnClickListener(this);

        dialog_move_rl = findViewById(R.id.dialog_move_rl);
        dialog_move_rl.setOnClickListener(this);

        dialog_rename_rl = findViewById(R.id.dialog_rename_rl);
        dialog_rename_rl.setOnClickListener(this);

        dialog_copy_rl = findViewById(R.id.dialog_copy_rl);
        dialog_copy_rl.setOnClickListener(this);

        dialog_delete_rl = findViewById(R.id.dialog_delete_rl);
        dialog_delete_rl.setOnClickListener(this);

        dialog_delete_transmission_rl = findViewById(R.id.dialog_delete_transmission_rl);
        dialog_delete_transmission_rl.setOnClickListener(this);

        sv_all = findViewById(R.id.sv_all);

        if(_rootId == 1) {
            if(_model.getType()) {
                dialog_email_rl.setVisibility(View.GONE);
                dialog_copy_rl.setVisibility(View.GONE);
            }else {
                dialog_email_rl.setVisibility(View.VISIBLE);
                dialog_copy_rl.setVisibility(View.VISIBLE);
            }
        }else if(_rootId < 0){
            sv_all.setVisibility(View.GONE);
            dialog_delete_transmission_rl.setVisibility(View.VISIBLE);
        }else {
            if(_model.getType()) {
                dialog_email_rl.setVisibility(View.GONE);
            }else {
                dialog_email_rl.setVisibility(View.VISIBLE);
            }
            dialog_copy_rl.setVisibility(View.GONE);
        }

        // A null name is shown as empty text rather than the word "null".
        dialog_file_tv.setText(_model.getName() == null ? "" : _model.getName());

        // Directories get a fixed folder icon, and files get an icon FileUtils picks from the
        // name.
        if(_model.getType()) {
            dialog_file_icon_iv.setImageResource(R.drawable.drive_ic_filecommon_default);
        }else {
            dialog_file_icon_iv.setImageResource(FileUtils.getImageResouse(_model.getName(), true));
        }
    }

    @Override
    public void onClick(View v) {
        // Most branches dismiss before opening the next dialog or activity so the sheet does not
        // stay underneath. The details and move branches dismiss after starting the activity.
        switch (v.getId()) {
            case R.id.dialog_local_rl:
                dismiss();
                showSaveToLocalDialog();
                break;
            case R.id.dialog_contact_rl:
                dismiss();
                // Opens the contact picker in cloud-file send mode with empty preselection maps
                // and the model attached. The 5 and TiContactsMap.List arguments are passed as
                // they are.
                MultipleChoiceActivity.goToMultipleChoiceActivity(_context, MultipleChoiceActivity.STATE_SEND_CLOUD_FILE_DIR, 5, TiContactsMap.List, new LinkedHashMap<Long, TiChatListModel>(), new HashMap<Long, TiContactInfo>(), _model, null);
                break;
            case R.id.dialog_email_rl:
                dismiss();
                Intent emailIntent = new Intent(getContext(), NewEmailActivity.class);
                // The model is serialized to bytes because Intent extras carry byte arrays, not
                // arbitrary objects.
                emailIntent.putExtra(NewEmailActivity.SEND_MAIL_ATTACHMENT, TiObjectConverter.getBytes(_model));
                getContext().startActivity(emailIntent);
                break;
            case R.id.dialog_file_tip_iv:
                // Transfer entries open details from their extra-info record. Drive entries pass
                // the position, the serialized model and the directory flag instead.
                if(_rootId < 0) {
                    Intent intent = new Intent(_context, FileDetailsActivity.class);
                    intent.putExtra("TICLOUDFILEEXTRAINFO", TiObjectConverter.getBytes(_extraInfo));
                    _context.startActivity(intent);
                }else {
                    Intent intent = new Intent(getContext(), FileDetailsActivity.class);
                    intent.putExtra("POSITION", _position);
                    intent.putExtra("TIBASICMODEL", TiObjectConverter.getBytes(_model));
                    intent.putExtra("TYPE", _model.getType());
                    getContext().startActivity(intent);
                }
                dismiss();
                break;
            case R.id.dialog_rename_rl:
                dismiss();
                showRenameDialog();
                break;
            case R.id.dialog_copy_rl:
                dismiss();
                showCopyDialog();
                break;
            case R.id.dialog_delete_rl:
                dismiss();
                showDeleteDialog();
                break;
            case R.id.dialog_move_rl:
                // Opens another MyCloudDriveActivity in "move" mode, starting at the current
                // parent. Request code 4 lets the host's onActivityResult recognise the result,
                // which needs _context to be an Activity.
                Intent intent = new Intent(_context, MyCloudDriveActivity.class);
                intent.putExtra("ROOTID", _rootId);
                intent.putExtra("NAME", (_dirName == null ? _name : _dirName));
                intent.putExtra("TAG", "move");
                intent.putExtra("ID", _parentDirectoryId);
                intent.putExtra("MODEL", TiObjectConverter.getBytes(_model));
                intent.putExtra("TYPE", _model.getType());
                ((Activity)_context).startActivityForResult(intent, 4);

                dismiss();
                break;
            case R.id.dialog_delete_transmission_rl:
                dismiss();
                showTransmissionDeleteDialog();
                break;
        }
    }

    /**
     * Local target of the latest save. downloadDirectory overwrites it with each subdirectory it
     * enters.
     */
    private String _path;

    /**
     * Confirmation for saving to the device. Because it is not cancelable, only the cancel, close
     * and save buttons close it.
     */
    private void showSaveToLocalDialog() {
        _saveDialog = new AlertDialog.Builder(getContext(), R.style.TiDialogGlobal).create();
        _saveDialog.setCanceledOnTouchOutside(false);
        _saveDialog.setCancelable(false);
        TiDialogGlobal.initAlertDialog(_saveDialog);

        _saveDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        _saveDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        _saveDialog.show();
        // The layout is set after show(), because AlertDialog installs its own content when first
        // shown, which would replace a layout set earlier.
        _saveDialog.getWindow().setContentView(R.layout.dialog_mail_warning);

        ((ImageView)_saveDialog.getWindow().findViewById(R.id.dialog_pic_iv)).setVisibility(View.VISIBLE);
        ((TextView)_saveDialog.getWindow().findViewById(R.id.dialog_title_tv)).setText(_context.getString(R.string.dialog_download_text));

        _saveDialog.getWindow().findViewById(R.id.dialog_cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _saveDialog.dismiss();
            }
        });

        _saveDialog.getWindow().findViewById(R.id.dialog_close_tip_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _saveDialog.dismiss();
            }
        });

        TextView tv = _saveDialog.getWindow().findViewById(R.id.dialog_send_tv);
        tv.setText(_context.getString(R.string.save));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _saveDialog.dismiss();
                BrilerixApplication.getInstance().shortToast(_context.getString(R.string.added_to_transmission));
                // For a directory, the local folder is named after it, under the cloud drive
                // folder. extraInfo carries the serialized model, the directory's own id as
                // parent, rootId, and a fresh specialRandomKey that every file in the walk reuses.
                if(_model.getType()) {
                    _path = Consts.getUserCloudDriveImagePath() + _model.getName();
                    // A name containing ".." or a separator could resolve outside the drive
                    // folder; such a save stops here after the toast.
                    if(!isInsideCloudDriveFolder(_path)) {
                        return;
                    }
                    TiCloudFileExtraInfo extraInfo = new TiCloudFileExtraInfo();
                    extraInfo.model = TiObjectConverter.getBytes(_model);
                    extraInfo.parentDirectoryId = _model.getId();
                    extraInfo.specialRandomKey = TiHelperDigest.getRandomKey();
                    extraInfo.rootId = _rootId;
                    downloadDirectory(_rootId, _path, _model, extraInfo);
                }else {
                    // A single file is queued directly with its own random key. The callback is
                    // empty, so progress is left to the downloader and the transfer list.
                    String filePath = Consts.getUserCloudDriveImagePath() + _model.getName();
                    if(!isInsideCloudDriveFolder(filePath)) {
                        return;
                    }
                    final byte[] key = TiHelperDigest.getRandomKey();
                    TiCloudFileExtraInfo extraInfo = new TiCloudFileExtraInfo();
                    extraInfo.model = TiObjectConverter.getBytes(_model);
                    TiDownloader.downloadService(extraInfo, filePath,
                            key, new TiCallback<TiResponse>() {
                        @Override
                        public void process(TiResponse response) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Canonicalizes both paths, which resolves ".", ".." and links, before comparing them.
     * Appending the separator rejects the base itself and siblings that share its prefix. Example:
     * base /d/drive and path /d/drive/../x resolve to /d/x, which fails; /d/drive2/a also fails.
     * An IOException counts as outside.
     */
    private boolean isInsideCloudDriveFolder(String path) {
        try {
            String base = new File(Consts.getUserCloudDriveImagePath()).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Recursively mirrors one remote directory to path. It creates the local folder, asks
     * CloudWorker for the children of model.getId(), then on the UI thread queues each file and
     * recurses into each subdirectory. Each level waits for its own listing callback, so deeper
     * levels start only after their parent's listing arrives. A null or empty list ends that
     * branch.
     */
    private void downloadDirectory(final long rootId, final String path, final TiBasicModel model, final TiCloudFileExtraInfo extraInfo) {
        File file = new File(path);
        if(!file.exists()) {
            // mkdir creates only the last level; the parent was made by the enclosing call.
            file.mkdir();
        }
        CloudWorker.loadCloudDirectory(rootId, model.getId(), extraInfo, new TiDoubleCallback<ArrayList<TiCloudDirectoryInfo>, ArrayList<TiCloudFileInfo>>() {
            @Override
            public void process(final ArrayList<TiCloudDirectoryInfo> tiCloudDirectoryInfos, final ArrayList<TiCloudFileInfo> tiCloudFileInfos) {
                ((Activity)_context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(tiCloudFileInfos != null && tiCloudFileInfos.size() > 0) {
                            //当前加载目录下的文件
                            for(final TiCloudFileInfo fileInfo : tiCloudFileInfos) {
                                // Server-provided names are joined with "/" and rechecked, so a
                                // name like "../x" is skipped rather than written outside the
                                // folder.
                                String filePath = path + "/" + fileInfo.name;
                                if(!isInsideCloudDriveFolder(filePath)) {
                                    continue;
                                }
                                final byte[] key = TiHelperDigest.getRandomKey();
                                TiCloudFileExtraInfo tiCloudFileExtraInfo = new TiCloudFileExtraInfo();
                                tiCloudFileExtraInfo.model = TiObjectConverter.getBytes(fileInfo);
                                tiCloudFileExtraInfo.parentDirectoryId = model.getId();
                                // Every file in one walk shares the same specialRandomKey and
                                // records the listed directory as its parent.
                                // TransmissionNextActivity.loadData queries by exactly that key
                                // and parent id.
                                tiCloudFileExtraInfo.specialRandomKey = extraInfo.specialRandomKey;
                                TiDownloader.downloadService(tiCloudFileExtraInfo, filePath, key, new TiCallback<TiResponse>() {
                                    @Override
                                    public void process(TiResponse response) {

                                    }
                                });
                            }
                        }
                        //当前加载目录下的目录（需要继续获取）
                        if(tiCloudDirectoryInfos != null && tiCloudDirectoryInfos.size() > 0) {
                            for(final TiCloudDirectoryInfo info : tiCloudDirectoryInfos) {
                                if(!isInsideCloudDriveFolder(path + "/" + info.getName())) {
                                    continue;
                                }
                                // Subdirectory records carry the same key and rootId so their own
                                // files are tagged the same way.
                                TiCloudFileExtraInfo tiCloudFileExtraInfo = new TiCloudFileExtraInfo();
                                tiCloudFileExtraInfo.model = TiObjectConverter.getBytes(info);
                                tiCloudFileExtraInfo.parentDirectoryId = model.getId();
                                tiCloudFileExtraInfo.specialRandomKey = extraInfo.specialRandomKey;
                                tiCloudFileExtraInfo.rootId = rootId;
                                _path = path + "/" + info.getName();
                                downloadDirectory(rootId, path + "/" + info.getName(), info, tiCloudFileExtraInfo);
                            }
                        }
                    }
                });
            }
        });
    }



    /**
     * Rename dialog with a text field prefilled with the current name. It is not cancelable, so
     * only close, cancel or save dismiss it.
     */
    private void showRenameDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.TiDialogGlobal).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        TiDialogGlobal.initAlertDialog(dialog);

        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // AlertDialog sets FLAG_ALT_FOCUSABLE_IM when its view has no text input, which keeps the
        // soft keyboard away. A placeholder EditText, together with the clearFlags above, lets the
        // layout's EditText bring up the keyboard.
        dialog.setView(new EditText(dialog.getContext()));

        dialog.show();
        dialog.getWindow().setContentView(R.layout.dialog_my_cloud_drive);
        ((TextView)dialog.getWindow().findViewById(R.id.dialog_myclouddrive_title_tv)).setText(_context.getString(R.string.rename));
        final EditText dialog_et = dialog.getWindow().findViewById(R.id.dialog_myclouddrive_et);
        dialog_et.setHint("");
        dialog_et.setText(_model.getName() == null ? "" : _model.getName());
        // Puts the cursor after the prefilled name.
        dialog_et.setSelection(dialog_et.getText().length());

        dialog.getWindow().findViewById(R.id.dialog_myclouddrive_close_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().findViewById(R.id.dialog_mycloudrive_cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final TextView saveTv = dialog.getWindow().findViewById(R.id.dialog_myclouddrive_create_tv);
        saveTv.setText(_context.getString(R.string.save));
        if(dialog_et.getText().toString() == null) {
            saveTv.setEnabled(false);
        }else {
            saveTv.setEnabled(true);
        }


        // Keeps Save enabled only while the trimmed text is non-empty, so typing only spaces
        // disables it.
        dialog_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (charSequence.toString().trim().equals("")) {
                    saveTv.setEnabled(false);
                } else {
                    saveTv.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        saveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String getting = dialog_et.getText().toString();
                // The comparison uses the untrimmed text but the request sends it trimmed. For
                // example, "a.txt " differs from "a.txt", so a request goes out with "a.txt". An
                // identical name sends nothing and just closes the dialog.
                if(!getting.equals(_model.getName())){//如果修改名字与原有名字不一样,才请求修改
                    // Renames through the modify-or-move call, keeping the same root and parent
                    // and passing null as the fifth argument.
                    CloudWorker.modifyOrMoveCloudDirectoryOrFile(
                            _rootId,
                            _parentDirectoryId,
                            _model,
                            getting.trim(),
                            null,
                            new TiCallback<TiResponse>() {
                                @Override
                                public void process(final TiResponse rsp) {
                                    ((Activity)_context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On OK, the host list reloads and _model is replaced
                                            // by the updated entry decoded from response header
                                            // 10. It is decoded as a directory or a file according
                                            // to the old model's type.
                                            if(rsp != null && rsp.getResponseCode() == TiResponseCode.OK){
                                                ((MyCloudDriveActivity)_context).loadData();
                                                _model = _model.getType() ? (TiObjectConverter.getObject(TiCloudDirectoryInfo.class, rsp.getHeader((byte) 10).getValue()))
                                                        : TiObjectConverter.getObject(TiCloudFileInfo.class, rsp.getHeader((byte) 10).getValue());
                                                BrilerixApplication.getInstance().shortToast(_context.getString(R.string.file_rename_success));
                                            }else{
                                                BrilerixApplication.getInstance().shortToast(_context.getString(R.string.file_rename_failure));
                                            }
                                        }
                                    });
                                }
                            });
                }
                // Closes at once; the outcome is reported later by toast from the callback.
                dialog.dismiss();
            }
        });
    }

    /**
     * Copies without asking for confirmation. A full-screen loading overlay is added on top of the
     * host activity, and the copy goes into _parentDirectoryId with the true flag passed as is.
     */
    private void showCopyDialog() {
        final Item_Loading loading = new Item_Loading(_context);
        ((Activity)_context).addContentView(loading, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loading.setVisibility(View.VISIBLE);

        CloudWorker.copyFile(_parentDirectoryId, TiObjectConverter.getBytes(_model), true, new TiCallback<TiResponse>() {
            @Override
            public void process(final TiResponse response) {
                ((Activity)_context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The overlay is hidden and detached on every response, success or
                        // failure, so repeated copies do not pile up overlays.
                        loading.setVisibility(View.GONE);
                        if(loading.getParent() instanceof ViewGroup) {
                            ((ViewGroup)loading.getParent()).removeView(loading);
                        }
                        // A null response counts as failure and shows the failure toast.
                        if(response != null && response.getResponseCode() == TiResponseCode.OK) {
                            ((MyCloudDriveActivity)_context).loadData();
                            BrilerixApplication.getInstance().shortToast(_context.getString(R.string.file_copy_success));
                        }else {
                            BrilerixApplication.getInstance().shortToast(_context.getString(R.string.file_copy_failure));
                        }
                    }
                });
            }
        });
    }

    /**
     * Delete confirmation with the same non-cancelable setup and keyboard flags as the rename
     * dialog.
     */
    private void showDeleteDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.TiDialogGlobal).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        TiDialogGlobal.initAlertDialog(dialog);

        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        dialog.setView(new EditText(dialog.getContext()));

        dialog.show();
        dialog.getWindow().setContentView(R.layout.dialog_delete_file);

        ((TextView)dialog.getWindow().findViewById(R.id.dialog_title_tv)).setText(_context.getString(R.string.dialog_delete_file_text));

        dialog.getWindow().findViewById(R.id.dialog_close_tip_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().findViewById(R.id.dialog_cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().findViewById(R.id.dialog_delete_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //删除操作
                dialog.dismiss();

                // Deletes the entry from its parent directory. A true result reloads the host
                // list; false changes nothing and shows no message.
                CloudWorker.deleteCloudDirectoryOrFile(_rootId, _parentDirectoryId, _model, new TiCallback<Boolean>() {
                    @Override
                    public void process(final Boolean isDelete) {
                        ((Activity)_context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(isDelete) {
                                    ((MyCloudDriveActivity)_context).loadData();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Confirmation for removing an entry from the upload or download list, which needs _extraInfo
     * to be set.
     */
    private void showTransmissionDeleteDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.TiDialogGlobal).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        TiDialogGlobal.initAlertDialog(dialog);

        dialog.show();
        dialog.getWindow().setContentView(R.layout.dialog_delete_file);

        TextView titlTv = dialog.getWindow().findViewById(R.id.dialog_title_tv);
        // Type 0 uses the download-list wording; any other type uses the upload-list wording.
        if(_extraInfo.type == 0){
            titlTv.setText(_context.getString(R.string.dialog_download_list_delete_text));
        }else {
            titlTv.setText(_context.getString(R.string.dialog_upload_list_delete_text));
        }

        dialog.getWindow().findViewById(R.id.dialog_close_tip_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().findViewById(R.id.dialog_cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().findViewById(R.id.dialog_delete_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Removes the transfer record. Only an OK response reloads the host.
                CloudWorker.deleteTransmission(_extraInfo, new TiCallback<TiResponse>() {
                    @Override
                    public void process(final TiResponse response) {
                        ((Activity)_context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            if(response != null && response.getResponseCode() == TiResponseCode.OK) {
                                // TransmissionActivity reloads by transfer type. Any other host is
                                // treated as TransmissionNextActivity and reloads the group given
                                // by the record's key and parent id.
                                if(_context instanceof TransmissionActivity) {
                                    ((TransmissionActivity)_context).loadData(_extraInfo.type);
                                }else {
                                    ((TransmissionNextActivity)_context).loadData(_extraInfo.specialRandomKey, _extraInfo.parentDirectoryId);
                                }
                            }
                            }
                        });
                    }
                });
            }
        });
    }
}
