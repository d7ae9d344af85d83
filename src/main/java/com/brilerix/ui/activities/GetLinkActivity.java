/*
 * Lets the user adjust a link's settings from two tappable rows, and each row opens a two-item
 * list dialog. onCreate binds the rows, then calls loadData and initListener in that order.
 * showDialog routes the first item by comparing its title text with the literal strings the row
 * listeners pass in. That item opens either a GetLinkTimeBottomDialog or the custom
 * access-password dialog, while the second item only closes the list.
 */
package com.brilerix.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.brilerix.R;
import com.brilerix.ui.dialogs.GetLinkTimeBottomDialog;

public class GetLinkActivity extends AppCompatActivity{
    private RelativeLayout act_getlink_expiretime_rl;
    private RelativeLayout act_getlink_accesspassword_rl;
    /**
     * Holds the password dialog so its own button listeners can dismiss it; each call to
     * showAccessPasswordDialog replaces it with a new instance.
     */
    private AlertDialog _passwordDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_link);
        initFindView();
        loadData();
        initListener();
    }
    private void initFindView(){
        act_getlink_expiretime_rl = (RelativeLayout) findViewById(R.id.act_getlink_expiretime_rl);
        act_getlink_accesspassword_rl = (RelativeLayout) findViewById(R.id.act_getlink_accesspassword_rl);
    }
    private void initListener(){
        act_getlink_expiretime_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog("修改过期时间","取消过期时间");
            }
        });
        act_getlink_accesspassword_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog("修改过期码","取消提取码");
            }
        });
    }
    /**
     * title is both the first item's label and the key that picks its action, so the strings in
     * initListener and the comparisons below must change together; any other title makes the first
     * item just close the list.
     */
    private void showDialog(final String title,String str1){
        String[] itemsString = new String[] {title,str1};
        new AlertDialog.Builder(this)
                .setItems(itemsString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                dialog.dismiss();
                                if (title.equals("修改过期时间")){
                                    new GetLinkTimeBottomDialog(GetLinkActivity.this).show();
                                }else if (title.equals("修改过期码")){
                                    showAccessPasswordDialog();
                                }
                                break;
                            case 1:
                                dialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
    }
    private void showAccessPasswordDialog(){
        _passwordDialog = new AlertDialog.Builder(this).create();
        // Neither a touch outside nor the back key closes it, so only the two text buttons below
        // can dismiss it.
        _passwordDialog.setCanceledOnTouchOutside(false);
        _passwordDialog.setCancelable(false);
        // Clearing this flag lets the window work with the soft keyboard, so text fields in the
        // custom layout can take input.
        _passwordDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        _passwordDialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        _passwordDialog.show();
        // The custom layout is set only after show(), because the dialog builds its own content
        // when first shown and would replace a view set earlier; the findViewById calls below
        // depend on this layout being in place.
        _passwordDialog.getWindow().setContentView(R.layout.dialog_access_password);
        _passwordDialog.getWindow().findViewById(R.id.dialog_cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _passwordDialog.dismiss();
            }
        });
        _passwordDialog.getWindow().findViewById(R.id.dialog_ok_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _passwordDialog.dismiss();
            }
        });
    }
    private void loadData(){

    }
}
