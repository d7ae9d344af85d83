/*
 * Lets the user pick a destination folder and copies the file named by the "PATH" intent extra
 * into it. Browsing starts in a fixed subfolder of the external card's Download folder, which is
 * created if missing. The adapter lists folders and reports each folder entered through callback,
 * which updates _currentParentPath; act_save_tv goes one level up. The Done button shows a modal
 * progress dialog and runs FileUtils.copyFile on a worker thread, then refreshes the list,
 * dismisses the dialog and shows a toast on the UI thread.
 */
package com.brilerix.ui.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.ui.adapters.SaveToDownloadAdapter;
import com.brilerix.ui.controls.TiToolbar;
import com.brilerix.utils.Consts;
import com.brilerix.utils.FileUtils;

import java.io.File;

public class SaveToDownloadActivity extends SwipeBackActivity {

    private TiToolbar toolbar;
    private RecyclerView act_save_rv;
    private SaveToDownloadAdapter adapter;
    private TextView act_save_tv;
    /**
     * Absolute path of the source file from the launching intent; its last "/" segment becomes the
     * target file name.
     */
    private String _path;
    /**
     * Folder currently shown and used as the copy target; the adapter callback moves it down and
     * the up control moves it up.
     */
    private String _currentParentPath;
    private ProgressDialog _dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_to_download);
        _path = getIntent().getStringExtra("PATH");
        File path = new File(Consts.getExternalSdCardPath() + "/Download/TimCube");
        // mkdirs also creates missing parent folders, so the adapter has an existing start folder
        // to list.
        if (!path.exists()) path.mkdirs();
        _currentParentPath = path.getAbsolutePath();
        act_save_tv = (TextView) findViewById(R.id.act_save_tv);
        act_save_rv = (RecyclerView) this.findViewById(R.id.act_save_rv);
        act_save_rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SaveToDownloadAdapter(callback, _currentParentPath);
        act_save_rv.setAdapter(adapter);
        act_save_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the last path segment, e.g. "/sdcard/Download/A" becomes
                // "/sdcard/Download". The toolbar is assigned later in onCreate, but this only
                // runs on a click, after onCreate has finished.
                String path = _currentParentPath.substring(0, _currentParentPath.lastIndexOf("/"));
                toolbar.setLeftText(path);
                _currentParentPath = _currentParentPath.substring(0, _currentParentPath.lastIndexOf("/"));
                // At the card root the up control is hidden, so browsing cannot go above it.
                if (path.equals(Consts.getExternalSdCardPath())) {
                    act_save_tv.setVisibility(View.GONE);
                } else {
                    act_save_tv.setVisibility(View.VISIBLE);
                }
                adapter.setDatatoAdapter(path);
            }
        });

        toolbar = (TiToolbar) findViewById(R.id.toolbar);
        toolbar.setMode(3);
        toolbar.setRightText("Done");
        toolbar.setLeftText("Save to");
        toolbar.setToolbarRightTvClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
                // The copy runs off the main thread, while the dialog shows.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Target is the current folder plus the source's "/name" segment, e.g.
                        // "/a/b/doc.pdf" into "/x/y" gives "/x/y/doc.pdf"; a result of 0 counts as
                        // success.
                        final int copyResult = FileUtils.copyFile(_path, _currentParentPath + _path.substring(_path.lastIndexOf("/")));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Relists the target folder so the copied file shows up.
                                adapter.setDatatoAdapter(_currentParentPath);
                                _dialog.dismiss();
                                if (copyResult == 0) {
                                    BrilerixApplication.getInstance().shortToast("Save successfully");
                                } else {
                                    BrilerixApplication.getInstance().shortToast("Save failed");
                                }
                            }
                        });
                    }
                }).start();
            }
        });

    }

    private void showDialog() {
        // The dialog cannot be cancelled, so the user waits until the copy thread's UI runnable
        // dismisses it.
        _dialog = new ProgressDialog(this);
        _dialog.setMessage("请稍候...");
        _dialog.setCanceledOnTouchOutside(false);
        _dialog.setCancelable(false);
        _dialog.show();
    }

    /**
     * Runs when the adapter enters a folder: shows the up control and makes that folder the copy
     * target.
     */
    SaveToDownloadAdapter.Callback callback = new SaveToDownloadAdapter.Callback() {
        @Override
        public void onSucceed(String result) {
            act_save_tv.setVisibility(View.VISIBLE);
            _currentParentPath = result;
        }
    };
}
