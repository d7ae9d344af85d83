/*
 * Shows each string of the given list in the editable field of a holder_filter_details row. Each
 * row has a delete icon that removes the entry and redraws every row. The adapter uses the
 * caller's list object directly, so a removal also shows up in the caller's list.
 */
package com.brilerix.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.ui.holders.FilterDetailsHolder;

import java.util.ArrayList;

public class FiltersDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private ArrayList<String> _arrayList;


    public FiltersDetailsAdapter(ArrayList<String> arrayList){
        _arrayList = arrayList;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_filter_details, parent, false);
        return new FilterDetailsHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        FilterDetailsHolder filterDetailsHolder = (FilterDetailsHolder) holder;
        filterDetailsHolder.holder_filterdetails_address_et.setText(_arrayList.get(position));
        filterDetailsHolder.holder_filterdetails_detele_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by the position captured when the row was bound. notifyDataSetChanged
                // then rebinds every row, so each listener gets its new index. For example,
                // deleting row 0 of three rebinds the former rows 1 and 2 as rows 0 and 1.
                _arrayList.remove(position);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return _arrayList.size();
    }
}
