/*
 * Lists tag strings with checkboxes and keeps the ticked ones in a set. The list is held by
 * reference from the constructor. The set starts empty and changes only through taps.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.ui.holders.EmailFilterHolder;

import java.util.ArrayList;
import java.util.HashSet;

public class EmailAddTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private Context _context;
    private ArrayList<String> _list;
    /**
     * Keyed by tag text, so two equal strings in the list share one selected state.
     */
    private HashSet<String> _selected=new HashSet<>();

    public EmailAddTagAdapter(ArrayList<String> list) {
        _list=list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        _context=parent.getContext();
        View view= LayoutInflater.from(_context).inflate(R.layout.holder_email_filter,parent,false);
        return new EmailFilterHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final EmailFilterHolder addTagHolder=(EmailFilterHolder) holder;
        // The shared filter row layout is reused: each bind shows the checkbox and hides the other
        // image.
        addTagHolder.holder_email_filter_checkbox_iv.setVisibility(View.VISIBLE);
        final String tag=_list.get(position);
        addTagHolder.holder_email_filter_tv.setText(tag);
        // Restored from the set on each bind so that recycled rows show the right tick.
        addTagHolder.holder_email_filter_checkbox_iv.setSelected(_selected.contains(tag));
        addTagHolder.holder_email_filter_imr.setVisibility(View.GONE);
        addTagHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is shown by the view's selected flag and recorded by the adapter.
                boolean selected=!addTagHolder.holder_email_filter_checkbox_iv.isSelected();
                addTagHolder.holder_email_filter_checkbox_iv.setSelected(selected);
                if (selected) {
                    _selected.add(tag);
                } else {
                    _selected.remove(tag);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return _list.size();
    }
}
