/*
 * Shows a fixed-size modal dialog that collects a folder name and asks CloudWorker to create that
 * folder under the given root and parent directory. The constructor sizes and dims the window and
 * stores the ids. onCreate inflates the layout and wires the views, and a text watcher enables the
 * create button only for non-blank input. onClick dispatches by view id. Create sends the request
 * and dismisses at once. Its callback switches to the hosting activity's UI thread, then either
 * adds the new directory to MyCloudDriveActivity or shows a failure toast, so the context must be
 * that activity.
 */
package com.brilerix.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.models.TiCloudDirectoryInfo;
import com.brilerix.network.CloudWorker;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.activities.MyCloudDriveActivity;

public class MyCloudDriveDialog extends AlertDialog implements View.OnClickListener {
    private Context _context;
    private ImageView dialog_myclouddrive_close_iv;
    private RelativeLayout dialog_myclouddrive_folder_rl, dialog_myclouddrive_prompt_rl;
    private TextView dialog_mycloudrive_cancel_tv, dialog_mycloudrive_create_tv, dialog_myclouddrive_tv, dialog_myclouddrive_yes_tv;
    private EditText dialog_myclouddrive_et;

    private long _rootId;
    /**
     * Boxed so a null parent can be passed; it goes unchanged to CloudWorker.createCloudDirectory.
     */
    private Long _parentDirectoryId;

    public MyCloudDriveDialog(Context context, Long parentDirectoryId, long rootId) {
        super(context, R.style.TiDialogGlobal);
        _context = context;
        // With both flags off, neither the back key nor an outside tap closes the dialog; only the
        // close, cancel, yes and create views do.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // 250dp converted to pixels; for example, density 2.0 gives 500 px, and the int cast drops
        // any fraction.
        int width = (int) (250 * _context.getResources().getDisplayMetrics().density);
        layoutParams.width = width;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.dimAmount = 0.36f;//Dimness
        getWindow().setAttributes(layoutParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // lets the EditText in the custom layout get the soft keyboard
        setView(new EditText(getContext()));
        _parentDirectoryId = parentDirectoryId;
        _rootId = rootId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initFindViewById, because findViewById searches the
        // content view.
        setContentView(R.layout.dialog_my_cloud_drive);
        initFindViewById();
    }

    private void initFindViewById() {
        dialog_myclouddrive_et = (EditText) findViewById(R.id.dialog_myclouddrive_et);
        dialog_mycloudrive_cancel_tv = (TextView) findViewById(R.id.dialog_mycloudrive_cancel_tv);
        dialog_mycloudrive_cancel_tv.setOnClickListener(this);
        dialog_mycloudrive_create_tv = (TextView) findViewById(R.id.dialog_myclouddrive_create_tv);
        dialog_mycloudrive_create_tv.setOnClickListener(this);
        dialog_myclouddrive_close_iv = (ImageView) findViewById(R.id.dialog_myclouddrive_close_iv);
        dialog_myclouddrive_close_iv.setOnClickListener(this);
        dialog_myclouddrive_yes_tv = (TextView) findViewById(R.id.dialog_myclouddrive_yes_tv);
        dialog_myclouddrive_yes_tv.setOnClickListener(this);
        dialog_myclouddrive_tv = (TextView) findViewById(R.id.dialog_myclouddrive_tv);
        dialog_myclouddrive_folder_rl = (RelativeLayout) findViewById(R.id.dialog_myclouddrive_folder_rl);
        dialog_myclouddrive_prompt_rl = (RelativeLayout) findViewById(R.id.dialog_myclouddrive_prompt_rl);
        dialog_myclouddrive_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Input that trims to empty disables create; for example, "  " trims to "" and
                // disables it. Until the first edit, the enabled state comes from the layout.
                if (s.toString().trim().equals("")) {
                    dialog_mycloudrive_create_tv.setEnabled(false);
                } else {
                    dialog_mycloudrive_create_tv.setEnabled(true);
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The close icon falls through to cancel, so both only dismiss without creating
            // anything.
            case R.id.dialog_myclouddrive_close_iv:
            case R.id.dialog_mycloudrive_cancel_tv:
                this.dismiss();
                break;
            case R.id.dialog_myclouddrive_create_tv:
                TiCloudDirectoryInfo d = new TiCloudDirectoryInfo();
                // The name is trimmed before sending, so " Docs " is requested as "Docs".
                d.name = dialog_myclouddrive_et.getText().toString().trim();
                // The result handler does not assume it runs on the main thread, so it posts
                // through runOnUiThread before touching the activity or showing toasts.
                CloudWorker.createCloudDirectory(_rootId, _parentDirectoryId, d, new TiCallback<TiCloudDirectoryInfo>() {
                    @Override
                    public void process(final TiCloudDirectoryInfo info) {
                        ((Activity) _context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null info is the only failure signal handled here; a non-null
                                // info is appended to the activity's list.
                                if (info != null) {
                                    ((MyCloudDriveActivity) _context).addDirectory(info);
                                    BrilerixApplication.getInstance().shortToast(_context.getString(R.string.create_folder_sucess));
                                } else
                                    BrilerixApplication.getInstance().shortToast(_context.getString(R.string.create_folder_failure));
                            }
                        });

                    }
                });
                // Dismisses right after issuing the request, without waiting for the result; the
                // outcome reaches the user only through the toast and the activity's list.
                this.dismiss();

                break;
            // The yes view only closes the dialog.
            case R.id.dialog_myclouddrive_yes_tv:
                this.dismiss();
                break;

        }


    }
}
