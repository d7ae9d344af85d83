/*
 * Shows the total size of three cache directories and clears them after the user confirms. The
 * size is summed over the directory list and formatted for display. Clearing deletes each existing
 * directory, clears Glide's memory cache and then recomputes the size so the display reflects what
 * is left. All of this runs on the UI thread inside the click and confirm callbacks.
 */
package com.brilerix.ui.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.ui.dialogs.TiDialogConfirm;
import com.brilerix.utils.Consts;
import com.brilerix.utils.FileUtils;
import com.brilerix.utils.TiGlideModule;

import java.io.File;

//	清理存储空间
public class CleanUpStorageSapceActivity extends SwipeBackActivity {

    private TextView _cache_size_tv;
    private TextView _clean_up_tv;
    private Handler _handler;

    /**
     * Paths are resolved once, when the activity is constructed; size and cleanup both walk this
     * same list.
     */
    private final String[] cache_directory_list = new String[]{
            TiGlideModule.DISK_CACHE_PATH,
            Consts.getUserLocalVideoPath(),
            Consts.getUserLocalVoicePath()
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clean_up_storage_space);

        _handler = new Handler();
        initFindView();
        loadData();
        initListener();
    }

    private void initFindView() {
        _cache_size_tv = (TextView) this.findViewById(R.id.act_clean_up_storage_space_cache_size_tv);
        _clean_up_tv = (TextView) this.findViewById(R.id.act_clean_up_storage_space_cache_clean_up_tv);
    }

    private void loadData() {
        long cache_size = calculateCacheSize();
        _cache_size_tv.setText(FileUtils.FormatFileSize(cache_size));
    }

    private long calculateCacheSize() {
        long res = 0;
        // Sums every listed path, present or not; what a missing directory counts as depends on
        // FileUtils.getFolderSize.
        for (String dir : cache_directory_list) {
            File file = new File(dir);
            res += FileUtils.getFolderSize(file);
        }
        return res;
    }

    private void cleanUpCacheSpace() {
        for (String dir : cache_directory_list) {
            File file = new File(dir);
            // Only paths that exist and are directories are deleted; anything else is skipped
            // silently.
            if (file.exists() && file.isDirectory()) {
                FileUtils.deleteFolder(file);
            }
        }
        BrilerixApplication.getInstance().shortToast(getString(R.string.clean_up_success));

        //  清理内存
        Glide.get(BrilerixApplication.getInstance()).clearMemory();

        // Recomputing after the delete refreshes the displayed size with whatever remains.
        loadData();
    }

    private void initListener() {
        _clean_up_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is deleted until the user confirms in the dialog.
                TiDialogConfirm confirm = new TiDialogConfirm(view.getContext(), new TiDialogConfirm.TiConfirmCallback() {
                    @Override
                    public void confirm() {
                        cleanUpCacheSpace();
                    }
                });
                confirm.setDialogContent("清理存储空间", "是否清理存储空间?");
                confirm.show();
            }
        });
    }
}
