/*
 * Shows local file paths, with an icon and file name per row, and a delete button on each row that
 * passes the path to the callback and removes it. The adapter keeps the caller's list object
 * itself rather than a copy, so removals also appear in the caller's list.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.holders.ChoiceListHolder;
import com.brilerix.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class LocalFileChoiceListAdapter extends RecyclerView.Adapter<ChoiceListHolder>{
    private ArrayList<String> _list = new ArrayList<>();
    private TiCallback<String> _callback;
    private Context _context;
    public void setDataToAdpater(ArrayList<String> list,TiCallback<String> callback){
        // Clears the previously held list when a different one arrives; if list is null, that
        // cleared list stays in use, so the display becomes empty.
        if(_list !=null && _list != list)_list.clear();
        if(list !=null){
            _list = list;

        }
        notifyDataSetChanged();
        // The callback is stored after the refresh is requested; it must be non-null before any
        // delete tap.
        _callback = callback;
    }
    @Override
    public ChoiceListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        _context = parent.getContext();
        View view = LayoutInflater.from(_context).inflate(R.layout.item_choice_list,parent,false);
        return new ChoiceListHolder(view);
    }

    @Override
    public void onBindViewHolder(ChoiceListHolder holder, final int position) {
        String dir = _list.get(position);
        File file = new File(dir);
        holder.item_choice_iv.setImageResource(FileUtils.getImageResouse(file.getName(),true));
        holder.item_name_tv.setText(file.getName());
        holder.item_delete_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured at bind time; the full notifyDataSetChanged rebinds every
                // row, so the remaining rows get their shifted positions.
                _callback.process(_list.get(position));
                _list.remove(position);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return _list== null? 0:_list.size();
    }


}
