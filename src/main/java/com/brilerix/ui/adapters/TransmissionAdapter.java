/*
 * Binds transfer records (TiCloudFileExtraInfo) into TransmissionHolder rows, decoding each
 * record's model bytes into directory or file info for the icon, name and mode. Selection state
 * lives in the static TransmissionActivity._selectedMap keyed by dbId, and every change made here
 * reports the new count through the constructor callback. setDatatoAdapter must run before
 * selectAll, getSelectedAll or binding, because they read _list directly. _context is captured in
 * onCreateViewHolder and later used by the click handlers. In selection mode a row tap toggles its
 * dbId; otherwise it opens a subfolder, or asks the holder to download or upload depending on
 * _type.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.models.TiCloudDirectoryInfo;
import com.brilerix.models.TiCloudFileExtraInfo;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.activities.TransmissionActivity;
import com.brilerix.ui.activities.TransmissionNextActivity;
import com.brilerix.ui.dialogs.MyCloudDriveBottomDialog;
import com.brilerix.ui.holders.TransmissionHolder;
import com.brilerix.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class TransmissionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // - 全局变量
    // --------------------------------------------------------------------------
    // > 数据相关
    private ArrayList<TiCloudFileExtraInfo> _list;
    private Context _context;

    private boolean _isSelete;
    /**
     * Receives the selected count after selectAll, after unSelectAll and after each row toggle.
     */
    private TiCallback<Integer> _callBack;

    /**
     * Row-tap mode: 0 means open folders and download files, and any other value means upload.
     */
    private int _type;

    /**
     * Aliases the activity's static map rather than copying it, so selections are shared with
     * TransmissionActivity and any other holder of it; only keys are read, and the stored true
     * values are never checked.
     */
    private HashMap<Long, Boolean> _selectedMap = TransmissionActivity._selectedMap;

    // - 构造方法
    // --------------------------------------------------------------------------
    public TransmissionAdapter(TiCallback<Integer> callBack) {
        _callBack = callBack;
    }

    // - 事件
    // --------------------------------------------------------------------------
    public void selectAll() {
        // Entries already in the map stay, and items sharing a dbId collapse into one key, so the
        // reported count can differ from _list.size(); e.g. three items with dbIds 1, 1 and 2
        // report 2.
        for (TiCloudFileExtraInfo item : _list) {
            _selectedMap.put(item.dbId, true);
        }
        _callBack.process(_selectedMap.size());
        notifyDataSetChanged();
    }

    public void unSelectAll() {
        _selectedMap.clear();
        _callBack.process(_selectedMap.size());
        notifyDataSetChanged();
    }

    public ArrayList<TiCloudFileExtraInfo> getSelectedAll() {
        ArrayList<TiCloudFileExtraInfo> result = new ArrayList<>();
        // Walks _list rather than the map so the result keeps list order; items sharing a selected
        // dbId are all returned.
        for (TiCloudFileExtraInfo item : _list) {
            if (_selectedMap.containsKey(item.dbId)) {
                result.add(item);
            }
        }
        return result;
    }

    // - Override
    // --------------------------------------------------------------------------
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        _context = parent.getContext();
        View view = LayoutInflater.from(_context).inflate(R.layout.holder_transmission, parent, false);
        return new TransmissionHolder(view, _context);
    }

    // - 方法
    // --------------------------------------------------------------------------
    public void setType(int type) {
        _type = type;
    }

    public int getType() {
        return _type;
    }

    public void setDatatoAdapter(ArrayList<TiCloudFileExtraInfo> data) {
        _list = data;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final TransmissionHolder transmissionHolder = (TransmissionHolder) holder;
        final TiCloudFileExtraInfo info = _list.get(position);
        transmissionHolder.setCloudFileInfo(info);
        // modelType true means info.model holds a TiCloudDirectoryInfo and false means a
        // TiCloudFileInfo, so the same bytes are decoded differently in each branch.
        if (info.modelType) {
            transmissionHolder.holder_transmission_picture_iv.setImageResource(R.drawable.drive_ic_filecommon_default);
            TiCloudDirectoryInfo directoryInfo = TiObjectConverter.getObject(TiCloudDirectoryInfo.class, info.model);
            transmissionHolder.holder_transmission_name_tv.setText(directoryInfo.name);
            transmissionHolder.setMode(true);
        } else {
            TiCloudFileInfo fileInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, info.model);
            transmissionHolder.holder_transmission_name_tv.setText(fileInfo.name);
            // A file gets setMode(true) only when processSize equals the file's size, e.g. 1024 of
            // 1024; 512 of 1024 gets false.
            if (info.processSize == fileInfo.size) {
                transmissionHolder.setMode(true);
            } else {
                transmissionHolder.setMode(false);
            }
            transmissionHolder.holder_transmission_picture_iv.setImageResource(FileUtils.getImageResouse(fileInfo.getName(), true));
        }

        // The listener is set again on every bind because holders are recycled; it captures this
        // row's info, so the dialog gets the record currently shown.
        transmissionHolder.holder_transmission_progress_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 弹出底部对话框
                MyCloudDriveBottomDialog dialog;
                if (info.modelType) {
                    TiCloudDirectoryInfo cloudDirectoryInfo = TiObjectConverter.getObject(TiCloudDirectoryInfo.class, info.model);
                    dialog = new MyCloudDriveBottomDialog(_context, cloudDirectoryInfo, "", 0L, -2L, "");
                } else {
                    TiCloudFileInfo cloudFileInfo = TiObjectConverter.getObject(TiCloudFileInfo.class, info.model);
                    dialog = new MyCloudDriveBottomDialog(_context, cloudFileInfo, "", 0L, -2L, "");
                }
                dialog.setDbId(info);
                dialog.show();
            }
        });

        if (_isSelete) {
            transmissionHolder.holder_transmission_checkbox_iv.setVisibility(View.VISIBLE);
            transmissionHolder.holder_transmission_checkbox_iv.setSelected(_selectedMap.containsKey(info.dbId));
        } else {
            transmissionHolder.holder_transmission_checkbox_iv.setVisibility(View.GONE);
            // Any bind outside selection mode empties the shared map without calling the callback,
            // so leaving selection mode and refreshing drops all earlier choices.
            _selectedMap.clear();
        }

        transmissionHolder.setClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断是否处于可选状态
                if (getChoseState()) {
                    // 处于可选状态，判断map内是否存在
                    //（就是改变选中状态，并且刷新，不用跳转）
                    if (_selectedMap.containsKey(info.dbId))
                        _selectedMap.remove(info.dbId);
                    else
                        _selectedMap.put(info.dbId, true);
                    // 更新checkBox
                    _callBack.process(_selectedMap.size());
                    // Rebinds every row so each checkbox rereads the map.
                    notifyDataSetChanged();

                }

                // 不是可选状态(直接进入到文件夹，下一级文件夹)
                else {
                    if (_type == 0) {
                        if (info.modelType) {
                            // 文件夹
                            Intent intent = new Intent(_context, TransmissionNextActivity.class);
                            // The whole record is serialized with TiObjectConverter under the key
                            // "INFO" for the next activity to decode.
                            intent.putExtra("INFO", TiObjectConverter.getBytes(info));
                            _context.startActivity(intent);
                        } else {
                            // 文件
                            transmissionHolder.downloadClick();
                        }
                    } else {
                        transmissionHolder.uploadClick();
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return _list == null ? 0 : _list.size();
    }

    public void setChoseState(boolean isSelete) {
        this._isSelete = isSelete;
    }

    public boolean getChoseState() {
        return _isSelete;
    }
}
