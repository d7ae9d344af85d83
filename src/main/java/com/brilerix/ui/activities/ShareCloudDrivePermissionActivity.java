/*
 * Shows permission options for a shared cloud drive item and opens PermissionManagerActivity for
 * whichever permission row is tapped. Callers start it through gotoPermissionActivity, which
 * stores a mode string under UPDATE, and loadData reads it back. The value "hide" switches the
 * screen to a document layout: it hides the manage and view/upload rows, shows the edit row and
 * relabels the folder text. The delete text opens a modal confirmation dialog whose wording also
 * depends on that mode.
 */
package com.brilerix.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;

public class ShareCloudDrivePermissionActivity extends AppCompatActivity implements View.OnClickListener {
    //RelativeLayout布局
    private RelativeLayout act_permission_manage_rl,act_permission_viewupdate_rl,act_permission_edit_rl
            ,act_permission_view_rl;
    //TextView
    private TextView act_permission_delete,act_permission_folder_tv;
    //String
    public static final String UPDATE = "UPDATE";
    /**
     * Mode string from the UPDATE extra. loadData and showDeleteDialog both call equals on it, so
     * callers are expected to pass it, as gotoPermissionActivity does.
     */
    private String update;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_cloud_drive_permission);
        initFindView();
        initListener();
        loadData();
    }
    /**
     * control初始化
     */
    private void initFindView() {
        act_permission_manage_rl = (RelativeLayout) findViewById(R.id.act_permission_manage_rl);
        act_permission_viewupdate_rl = (RelativeLayout) findViewById(R.id.act_permission_viewupdate_rl);
        act_permission_edit_rl = (RelativeLayout) findViewById(R.id.act_permission_edit_rl);
        act_permission_view_rl = (RelativeLayout) findViewById(R.id.act_permission_view_rl);
        act_permission_delete = (TextView) findViewById(R.id.act_permission_delete);
        act_permission_folder_tv = (TextView) findViewById(R.id.act_permission_folder_tv);
    }

    /**
     * 事件监听器初始化
     */
    private void initListener() {
        act_permission_manage_rl.setOnClickListener(this);
        act_permission_viewupdate_rl.setOnClickListener(this);
        act_permission_edit_rl.setOnClickListener(this);
        act_permission_view_rl.setOnClickListener(this);
        act_permission_delete.setOnClickListener(this);
    }

    /**
     * 加载数据
     */
    private void loadData() {
        Intent intent = getIntent();
        update = intent.getStringExtra(UPDATE);
        // Any value other than "hide" keeps the layout's default rows and text.
        if (update.equals("hide")){
            act_permission_manage_rl.setVisibility(View.GONE);
            act_permission_viewupdate_rl.setVisibility(View.GONE);
            act_permission_edit_rl.setVisibility(View.VISIBLE);
            act_permission_folder_tv.setText("Document Name");
        }
    }
    //控件点击监听
    @Override
    public void onClick(View v) {
        // One listener serves all five views and dispatches on view id. Each row passes a
        // different title string to PermissionManagerActivity.
        switch (v.getId()){
            case R.id.act_permission_manage_rl:
                //who can manage页面,与PermissionManagerActivity公用.
                PermissionManagerActivity.gotoPermissionManager(this,"Who Can Manage");
                break;
            case R.id.act_permission_viewupdate_rl:
                //who can view/update页面
                PermissionManagerActivity.gotoPermissionManager(this,"Who Can View/Upload");
                break;
            case R.id.act_permission_edit_rl:
                //who can Edit页面
                PermissionManagerActivity.gotoPermissionManager(this,"Who Can Edit");
                break;
            case R.id.act_permission_view_rl:
                //who can View页面
                PermissionManagerActivity.gotoPermissionManager(this,"Who Can View");
                break;
            case R.id.act_permission_delete:
                //弹出Dialog提示框
                showDeleteDialog();
                break;
        }
    }

    /**
     * 显示Dialog提示框样式
     */
    private void showDeleteDialog() {
        // Neither back nor an outside touch closes the dialog, so only the two buttons in the
        // custom layout can.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the dialog window take input method focus, and
        // FLAG_DIM_BEHIND dims the screen under it.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();
        // The custom layout is installed after show(), because AlertDialog builds its own content
        // when first shown and would replace content set earlier. The view lookups below depend on
        // this order.
        dialog.getWindow().setContentView(R.layout.dialog_permission_delete);
        TextView textView = (TextView) dialog.getWindow().findViewById(R.id.dialog_title_tv);
        // Outside hide mode, the title keeps the layout's own text.
        if (update.equals("hide")){
            textView.setText("Are you sure to delete the Shared document?After deletion,the document cannot be restored");
        }
        // Cancel and delete both do the same thing here: they dismiss the dialog.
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
            }
        });
    }

    /**
     * 跳转方法
     */
    public static void gotoPermissionActivity(Context content, String cloudDrive){
        // cloudDrive becomes the mode string, and passing "hide" gives the document layout.
        Intent intent = new Intent(content,ShareCloudDrivePermissionActivity.class);
        intent.putExtra(UPDATE,cloudDrive);
        content.startActivity(intent);

    }
}
