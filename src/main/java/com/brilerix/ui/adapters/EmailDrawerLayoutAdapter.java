/*
 * Lists address strings in a drawer and passes the tapped address to the callback.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.holders.EmailDrawerLayoutHolder;

import java.util.ArrayList;

public class EmailDrawerLayoutAdapter extends RecyclerView.Adapter<EmailDrawerLayoutHolder> {
    private ArrayList<String> _list = new ArrayList<>();
    private TiCallback<String> _callback;
    private Context _context;

    /**
     * The list and the callback are stored only when the list is non-null; with null, the adapter
     * shows no rows and stores no callback.
     */
    public EmailDrawerLayoutAdapter(ArrayList<String> list, TiCallback<String> callback) {
        if (list!=null){
            _list=list;
            _callback=callback;
        }
    }

    @NonNull
    @Override
    public EmailDrawerLayoutHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        _context=parent.getContext();
        View view=LayoutInflater.from(_context).inflate(R.layout.item_mail_drawer_address,parent,false);
        return new EmailDrawerLayoutHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EmailDrawerLayoutHolder holder, int position) {
        // The address is captured on each bind, so the listener reports the string shown in this
        // row.
        final String address=_list.get(position);
        holder.item_tv.setText(address);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _callback.process(address);
            }
        });
    }

    @Override
    public int getItemCount() {
        if (_list!=null){
            return _list.size();
        }
        return 0;
    }
}
