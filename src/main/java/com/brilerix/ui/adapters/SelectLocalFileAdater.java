/*
 * Browses local folders and lets the user select files. setDatatoAdapter or setListtoAdapter fills
 * the list, sorted with folders first and then by name, ignoring case. Tapping a folder replaces
 * the list with its children and reports the folder path through the first callback, while tapping
 * a file toggles it in _selectedMap. Selections are keyed by absolute path and persist across
 * folder changes, and after each change the second callback receives the total number of selected
 * paths. getSelectedList returns only the selected files of the current folder, and getSelectedAll
 * returns every selected path.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.brilerix.R;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.holders.OrganizationHolder;
import com.brilerix.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 选择本地文件adater
 */

public class SelectLocalFileAdater extends RecyclerView.Adapter<OrganizationHolder> {
    private ArrayList<File> _list = new ArrayList<>();
    private String _path;
    private TiCallback<String> _callback;
    private Context _context;
    private TiCallback<Integer> _selectCallback;
    /**
     * Keys are absolute paths, and the value is always true, so a key's presence alone marks a
     * file as selected. Entries from other folders stay while the user navigates.
     */
    private HashMap<String, Boolean> _selectedMap = new HashMap<>();

    public SelectLocalFileAdater(TiCallback<String> callback, TiCallback<Integer> selectCallback) {
        _callback = callback;
        _selectCallback = selectCallback;
    }

    private void setList(File path) {
        if (path.listFiles() != null) {
            if (_list != null) {
                _list.clear();
            }
            for (File file : path.listFiles(FileUtils.getFileFilter())) {
                _list.add(file);
            }
            // Directories sort before files, and within each kind names are compared upper-cased;
            // with folders app and Docs and files b.txt and a.txt, the order becomes app, Docs,
            // a.txt, b.txt.
            Collections.sort(_list, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    if (o1.isDirectory() == o2.isDirectory()) {
                        return o1.getName().toUpperCase().compareTo(o2.getName().toUpperCase());
                    } else if (o1.isDirectory()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
        }
    }

    /**
     * The argument is used directly as a map key, so it must be the absolute path as stored; the
     * count is reported even when nothing was removed.
     */
    public void deleteCurrentFile(String fileName) {
        _selectedMap.remove(fileName);
        _selectCallback.process(_selectedMap.size());
        notifyDataSetChanged();
    }

    /**
     * Only regular files in the current list are added, folders are skipped, and selections from
     * other folders remain.
     */
    public void selectAll() {
        for (File file : _list) {
            if (new File(file.getAbsolutePath()).isFile()) {
                _selectedMap.put(file.getAbsolutePath(), true);
            }
        }
        _selectCallback.process(_selectedMap.size());
        notifyDataSetChanged();
    }

    /**
     * Removes only the paths in the current folder and leaves selections elsewhere; on an empty
     * list it does nothing, not even report the count.
     */
    public void unSelectAll() {
        if (_list != null && _list.size() > 0) {
            for (File file : _list) {
                _selectedMap.remove(file.getAbsolutePath());
            }
            _selectCallback.process(_selectedMap.size());
            notifyDataSetChanged();
        }
    }

    public void setDatatoAdapter(String data) {
        this._path = data;
        setList((new File(this._path)));
        notifyDataSetChanged();
    }

    /**
     * Walks the current list in display order, so the result follows the sort order and leaves out
     * selections from other folders.
     */
    public ArrayList<String> getSelectedList() {
        ArrayList<String> list = new ArrayList<>();
        if (_list != null) {
            for (File file : _list) {
                if (_selectedMap.containsKey(file.getAbsolutePath().toString())) {
                    list.add(file.getAbsolutePath().toString());
                }
            }
        }
        return list;
    }

    /**
     * Collects every key through one iterator, and the break ends the loop once that iterator runs
     * out; an empty map returns an empty list at once. The order is the HashMap's, not the display
     * order.
     */
    public ArrayList<String> getSelectedAll() {
        ArrayList<String> list = new ArrayList<>();
        if (_selectedMap != null) {
            Iterator iterator = _selectedMap.keySet().iterator();
            while (_selectedMap.keySet().iterator().hasNext()) {
                if (iterator.hasNext()) {
                    list.add((String) iterator.next());
                } else {
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Sorts the given list in place with the same order as setList, so the caller's list is
     * reordered too, then copies it into the adapter.
     */
    public void setListtoAdapter(List<File> list) {
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                if (o1.isDirectory() == o2.isDirectory()) {
                    return o1.getName().toUpperCase().compareTo(o2.getName().toUpperCase());
                } else if (o1.isDirectory()) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
        if (_list != null) {
            _list.clear();
        }
        if (list != null) {
            _list.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public OrganizationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        _context = parent.getContext();
        View view = LayoutInflater.from(_context).inflate(R.layout.item_organization, parent, false);
        return new OrganizationHolder(view);
    }

    @Override
    public void onBindViewHolder(OrganizationHolder holder, int position) {
        final File file = _list.get(position);
        holder.item_organization_name_tv.setText(file.getName());
        holder.setNorCircleIcon();
        if (file.isDirectory()) {
            holder.item_organization_checkbox_iv.setVisibility(View.GONE);
            holder.item_organization_next_iv.setVisibility(View.VISIBLE);
            // Clearing any pending Glide load on this recycled view keeps a thumbnail requested
            // for an earlier file row from later replacing the folder icon.
            Glide.clear(holder.item_organization_picutre_iv);
            holder.item_organization_picutre_iv.setImageResource(R.drawable.drive_ic_filecommon_default);
        } else {
            holder.item_organization_checkbox_iv.setVisibility(View.VISIBLE);
            // getAbsoluteFile().toString() yields the same string as getAbsolutePath(), which is
            // the form used when storing keys.
            holder.item_organization_checkbox_iv.setSelected(_selectedMap.containsKey(file.getAbsoluteFile().toString()));
            holder.item_organization_next_iv.setVisibility(View.GONE);
            int resId=FileUtils.getImageResouse(file.getName(),true);
            holder.item_organization_picutre_iv.setImageResource(resId);
          // Only the video and picture icon types load the file itself as a thumbnail; other types
          // pass an empty string, and resId serves as the placeholder.
          String url=(resId== R.drawable.drive_ic_documentvideo_default||resId==R.drawable.drive_ic_documentpic_default)? file.getAbsolutePath():"";
           Glide.with(holder.item_organization_picutre_iv.getContext()).load(url).placeholder(resId).centerCrop().into(holder.item_organization_picutre_iv);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing folder keeps all existing selections and reports the folder's absolute
                // path after reloading.
                if (file.isDirectory()) {
                    setList(file);
                    notifyDataSetChanged();
                    _callback.process(file.getAbsolutePath());
                } else {
                    // With two files selected here and one elsewhere, tapping an unselected file
                    // reports 4, since the count spans all folders.
                    if (_selectedMap.containsKey(file.getAbsoluteFile().toString())) {
                        _selectedMap.remove(file.getAbsoluteFile().toString());
                    } else {
                        _selectedMap.put(file.getAbsolutePath().toString(), true);
                    }
                    _selectCallback.process(_selectedMap.size());
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return _list != null ? _list.size() : 0;
    }
}
