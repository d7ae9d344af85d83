/*
 * Shows a list of strings, one per row, in the organization item layout, with the plain circle
 * icon and the holder's setRightMode(true) applied. Row count and text come straight from the list
 * given to the constructor, which is kept by reference, and rows have no click handling.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.ui.holders.OrganizationHolder;

import java.util.ArrayList;

/**
 * 分享
 */

public class ShareDocumentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<String> _arrayList;
    private Context _context;
    public ShareDocumentsAdapter(ArrayList<String> array){
        this._arrayList=array;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        _context=parent.getContext();
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_organization,parent,false);
        return new OrganizationHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
     OrganizationHolder shareHolder= (OrganizationHolder) holder;
        // Both holder settings are applied on every bind because holders are recycled.
        shareHolder.setNorCircleIcon();
        shareHolder.setRightMode(true);
        shareHolder.item_organization_name_tv.setText(_arrayList.get(position));
    }

    @Override
    public int getItemCount() {
       // The count reads the caller's list each time, so it follows any change the caller makes to
       // it.
       return _arrayList.size();
    }
}
