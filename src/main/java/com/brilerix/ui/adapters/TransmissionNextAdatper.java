/*
 * Lists the records inside a folder using the same TransmissionHolder layout, decoding each
 * record's model bytes into a directory or a file to choose the icon and name. Tapping a folder
 * row passes its record to the Callback, leaving navigation to the owner; tapping a file opens
 * AttachmentPreviewActivity on _path plus the file name. setDataToAdapter must be called before
 * the list is laid out, since getItemCount and onBindViewHolder read _list without a null check.
 * _context is captured in onCreateViewHolder for the click handlers.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.models.TiBasicModel;
import com.brilerix.models.TiCloudDirectoryInfo;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.activities.AttachmentPreviewActivity;
import com.brilerix.ui.dialogs.MyCloudDriveBottomDialog;
import com.brilerix.ui.holders.TransmissionHolder;
import com.brilerix.utils.Consts;
import com.brilerix.utils.FileUtils;

import java.util.ArrayList;

public class TransmissionNextAdatper extends RecyclerView.Adapter<TransmissionHolder> {

    // - 字段
    // --------------------------------------------------------------------------
    private Callback callback;

    private Context _context;
    private ArrayList<TiCloudFileExtraInfo> _list;

    // 下载的文件路径
    private String _path;

    // - 构造方法
    // --------------------------------------------------------------------------
    public TransmissionNextAdatper(Callback callback) {
        this.callback = callback;
        // Sets the default preview base directory; setPath can replace it at any time, since the
        // click handler reads _path when the tap happens.
        _path = Consts.getUserCloudDriveImagePath();
    }

    // - 公有方法
    // --------------------------------------------------------------------------
    public void setDataToAdapter(ArrayList<TiCloudFileExtraInfo> list) {
        _list = list;
    }

    public void setPath(String path) {
        _path = path;
    }

    // - 重写方法
    // --------------------------------------------------------------------------
    @Override
    public TransmissionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        _context = parent.getContext();
        View view = LayoutInflater.from(_context).inflate(R.layout.holder_transmission, parent, false);
        return new TransmissionHolder(view, _context);
    }

    // - 重写方法
    @Override
    public void onBindViewHolder(TransmissionHolder holder, int position) {
        final TiCloudFileExtraInfo extraInfo = _list.get(position);
        holder.setCloudFileInfo(extraInfo);
        // Typed as TiBasicModel so one variable serves both branches, the name label and the
        // bottom dialog.
        final TiBasicModel model;
        // Every row is bound with setMode(true), whatever the record's progress.
        holder.setMode(true);
        if (extraInfo.modelType) {
            holder.holder_transmission_picture_iv.setImageResource(R.drawable.drive_ic_filecommon_default);
            model = TiObjectConverter.getObject(TiCloudDirectoryInfo.class, extraInfo.model);
        } else {
            model = TiObjectConverter.getObject(TiCloudFileInfo.class, extraInfo.model);
            holder.holder_transmission_picture_iv.setImageResource(FileUtils.getImageResouse(model.getName(), true));
        }
        holder.holder_transmission_name_tv.setText(model.getName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (extraInfo.modelType) {
                    // Folder taps go to the owner through the callback instead of starting an
                    // activity here.
                    callback.onSucceed(extraInfo);
                } else {
                    Intent intent = new Intent(_context, AttachmentPreviewActivity.class);
                    // The base path and name are joined with nothing in between, so _path must
                    // already end with a separator; e.g. "/a/b/" + "x.pdf" gives "/a/b/x.pdf".
                    intent.putExtra("path", _path + model.getName());
                    _context.startActivity(intent);
                }
            }
        });

        holder.holder_transmission_progress_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 弹出底部对话框
                MyCloudDriveBottomDialog dialog = new MyCloudDriveBottomDialog(_context, model, "", 0L, -2L, "");
                dialog.setDbId(extraInfo);
                dialog.show();
            }
        });
    }

    // - Override
    // --------------------------------------------------------------------------
    @Override
    public int getItemCount() {
        return _list.size();
    }

    // - 自定义类
    // --------------------------------------------------------------------------
    public interface Callback {
        /**
         * Called with the tapped folder's record.
         */
        void onSucceed(TiCloudFileExtraInfo info);
    }

}
