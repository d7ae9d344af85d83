/*
 * Shows chosen cloud-drive items, each with an icon, a name and a delete button. Deleting reports
 * the item to the callback first, then removes it from the list and redraws every row. Data and
 * callback arrive together through setDataToAdpater.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.models.TiBasicModel;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.holders.ChoiceListHolder;
import com.brilerix.utils.FileUtils;

import java.util.ArrayList;

public class CloudDriveChoiceListAdapter extends RecyclerView.Adapter<ChoiceListHolder> {
    private ArrayList<TiBasicModel> _list = new ArrayList<>();
    private Context _context;
    private TiCallback<TiBasicModel> _callback;


    /**
     * Takes the caller's list by reference. A null list empties the current list but keeps it,
     * and the callback is still replaced.
     */
    public void setDataToAdpater(ArrayList<TiBasicModel> list, TiCallback<TiBasicModel> callback) {
        // Clearing is skipped when the same list is passed again, since clearing it would also
        // empty the list just received.
        if (_list != null && _list != list) {
            _list.clear();
        }
        if (list != null) {
            _list = list;
        }
        notifyDataSetChanged();
        _callback = callback;
    }

    @NonNull
    @Override
    public ChoiceListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        _context = parent.getContext();
        View view = LayoutInflater.from(_context).inflate(R.layout.item_choice_list, parent, false);
        return new ChoiceListHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChoiceListHolder holder, int position) {
        TiBasicModel model = _list.get(position);
        // When getType is true the common folder icon is shown; otherwise the icon is looked up
        // from the file name through FileUtils.
        if (model.getType()) {
            holder.item_choice_iv.setImageResource(R.drawable.drive_ic_filecommon_default);
        } else {
            holder.item_choice_iv.setImageResource(FileUtils.getImageResouse(model.getName(), true));
        }
        holder.item_name_tv.setText(model.getName());
        holder.item_delete_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback receives the item before it is removed. The position is the one
                // captured at bind time, and the full refresh after removal rebinds every row with
                // fresh positions.
                _callback.process(_list.get(position));
                _list.remove(position);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        if (_list == null) {
            return 0;
        }
        return _list.size();
    }
}
