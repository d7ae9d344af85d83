/*
 * Browses a folder on local storage so the user can pick a target directory. The constructor loads
 * the starting folder, and setDatatoAdapter can switch to any path. Tapping a subfolder reloads
 * the list with that folder's children and reports its absolute path through Callback, while file
 * rows show an icon and size and ignore taps. Entries pass FileUtils.getFileFilter and stay in the
 * order listFiles returns them.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.ui.holders.OrganizationHolder;
import com.brilerix.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 选择空间中的文件夹adapter
 */

public class SaveToDownloadAdapter extends RecyclerView.Adapter<OrganizationHolder> {
    public interface Callback {
        void onSucceed(String path);
    }

    private ArrayList<File> _list = new ArrayList<>();
    private Context _context;
    private String _path;
    private Callback _callback;

    public SaveToDownloadAdapter(Callback callback, String path) {
        _callback = callback;
        _path = path;
        setList(new File(_path));
    }

    /**
     * When listFiles returns null, for example because the path is not a readable directory, the
     * current list stays as it was; otherwise it is replaced by the filtered children, and the
     * unfiltered call only decides whether to proceed.
     */
    private void setList(File path) {
        if (path.listFiles() != null) {
            if (_list != null) {
                _list.clear();
            }
            for (File file : path.listFiles(FileUtils.getFileFilter())) {
                _list.add(file);
            }
        }
    }
    /**
     * Unlike the constructor, this also notifies the view so rows already on screen show the new
     * folder.
     */
    public void setDatatoAdapter(String data){
        this._path=data;
        setList((new File(this._path)));
        notifyDataSetChanged();
    }

    @Override
    public OrganizationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        _context=parent.getContext();
        View view= LayoutInflater.from(_context).inflate(R.layout.item_organization,parent,false);
        return new OrganizationHolder(view);
    }

    @Override
    public void onBindViewHolder(OrganizationHolder holder, int position) {
        final File file = _list.get(position);
        holder.item_organization_name_tv.setText(file.getName());
        // The icon and the arrow are reset on every bind because holders are recycled between
        // folder and file rows.
        holder.setNorCircleIcon();
        holder.item_organization_next_iv.setVisibility(View.GONE);
        if (file.isDirectory()) {
            holder.item_organization_picutre_iv.setImageResource(R.drawable.drive_ic_filecommon_default);
            holder.item_organization_title_tv.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same adapter is reloaded in place with the folder's children, and the
                    // folder's absolute path is then reported to the caller.
                    setList(file);
                    notifyDataSetChanged();
                    _callback.onSucceed(file.getAbsolutePath());
                }
            });
        } else {
            holder.item_organization_picutre_iv.setImageResource(FileUtils.getImageResouse(file.getName(), true));
            holder.item_organization_title_tv.setVisibility(View.VISIBLE);
            holder.item_organization_title_tv.setText(FileUtils.FormatFileSize(file.length()));
            // The listener is cleared because a recycled holder may still carry a listener from a
            // folder row.
            holder.itemView.setOnClickListener(null);
        }
    }
    @Override
    public int getItemCount() {
        return _list != null ? _list.size() : 0;
    }
}
