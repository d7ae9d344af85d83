/*
 * Shows the cloud documents screen, with two rows that open the personal and the shared document
 * lists, and a toolbar icon that opens a small drop-down menu. onCreate looks up the views first,
 * then attaches the click listeners, then calls loadData. The drop-down is a PopupWindow built the
 * first time it is needed and kept in fields for later use. Its two entries open the transmission
 * screen and the trash screen.
 */
package com.brilerix.ui.activities;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.ui.controls.SearchEditText;
import com.brilerix.ui.controls.TiToolbar;

//cloud docs page
public class CloudDocsActivity extends AppCompatActivity {
    private TiToolbar _toolbar;
    private SearchEditText _editText;
    private RelativeLayout act_clouddocs_my_rl;
    private RelativeLayout act_clouddocs_share_rl;

    //实现点击menu的popupwindow
    private PopupWindow popupWindow;
    /**
     * Inflated popup content and its two entries. They are created in the same step as popupWindow
     * and reused each later time the menu is shown.
     */
    private View contentView;
    private TextView dialog_transmission_tv;
    private TextView dialog_trash_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_docs);

        // The views must be looked up before initListener runs, because it attaches listeners to
        // those same fields.
        initFindView();
        initListener();
        loadData();
    }

    private void initFindView() {
        act_clouddocs_my_rl = (RelativeLayout) findViewById(R.id.act_clouddocs_my_rl);
        act_clouddocs_share_rl = (RelativeLayout) findViewById(R.id.act_clouddocs_share_rl);

        _toolbar = (TiToolbar) findViewById(R.id.toolbar_clouddocs);
        _toolbar.setMode(7);
        _editText = (SearchEditText) findViewById(R.id.edit);
        _editText.setNorState();
    }

    private void initListener() {
        act_clouddocs_my_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CloudDocsActivity.this, MyDocumentsActivity.class);
                startActivity(intent);
            }
        });
        act_clouddocs_share_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CloudDocsActivity.this, ShareDocumentsActivity.class);
                startActivity(intent);
            }
        });
        _toolbar.setToolbarRightIv2ClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupWindow(view);
            }
        });
    }

    /**
     * Nothing is loaded here, so the call in onCreate has no effect on the screen.
     */
    private void loadData() {
    }

    //点击show more menu弹框
    private void showPopupWindow(View view) {
        // The popup and its views are built only once. Later calls reuse them, so the null check
        // on popupWindow also guards the two TextView fields.
        if (popupWindow == null) {
            contentView = LayoutInflater.from(this).inflate(R.layout.dialog_cloud_drive, null);
            popupWindow = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog_transmission_tv = (TextView) contentView.findViewById(R.id.dialog_transmission_tv);
            dialog_trash_tv = (TextView) contentView.findViewById(R.id.dialog_trash_tv);
        }

        // Focusable, outside-touchable and a non-null background together let a tap outside the
        // popup, or the back key, close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Anchors the menu directly below the tapped toolbar icon, with no x or y offset.
        popupWindow.showAsDropDown(view, 0, 0);
        // The click listeners are set again on each show, replacing the previous ones. Each
        // listener dismisses the popup before it starts the next screen.
        dialog_transmission_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                Intent intent = new Intent(CloudDocsActivity.this, TransmissionActivity.class);
                startActivity(intent);
            }
        });
        dialog_trash_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                // Passes "clouddocs" so the trash screen receives this page as its source.
                TrashActivity.gotoTrashActivity(CloudDocsActivity.this,"clouddocs");
            }
        });
    }

}
