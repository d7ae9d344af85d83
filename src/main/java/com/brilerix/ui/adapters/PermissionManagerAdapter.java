/*
 * Lists contacts with their name and department/title, and lets the user tick contacts while
 * selection mode is on. Ticked contacts are kept in a HashSet inside the adapter, so their state
 * survives scrolling and row recycling. setChoseState switches the mode, and every bind reads both
 * the mode and the set; clicks toggle membership only in selection mode.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.ui.holders.OrganizationHolder;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 权限管理 图纸权限
 */

public class PermissionManagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept by reference, so row count and content follow the caller's list whenever rows are
     * bound.
     */
    private ArrayList<TiContactInfo> _list;
    private Context _context;
    private boolean _isSelete;
    /**
     * Membership depends on TiContactInfo's equals and hashCode, as with any HashSet.
     */
    private HashSet<TiContactInfo> _selected=new HashSet<>();
    public PermissionManagerAdapter(ArrayList<TiContactInfo> list){
        this._list=list;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        _context=parent.getContext();
        View view=LayoutInflater.from(_context).inflate(R.layout.item_organization,parent,false);
        return new OrganizationHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final OrganizationHolder managerHolder= (OrganizationHolder) holder;
        managerHolder.item_organization_title_tv.setVisibility(View.VISIBLE);
        managerHolder.item_organization_next_iv.setVisibility(View.GONE);
        managerHolder.item_organization_name_tv.setText(_list.get(position).contactName);
        managerHolder.item_organization_title_tv.setText(_list.get(position).getDepartmentAndTitle());
        final TiContactInfo info=_list.get(position);
        managerHolder.item_organization_checkbox_iv.setSelected(_selected.contains(info));
        // Only the checkbox's visibility follows selection mode. The checked state is kept per
        // contact in the adapter and applied on every bind.
        if (_isSelete){
            managerHolder.item_organization_checkbox_iv.setVisibility(View.VISIBLE);
        }else {
            managerHolder.item_organization_checkbox_iv.setVisibility(View.GONE);
        }
       managerHolder.itemView.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // Clicks do nothing outside selection mode. Inside it, the contact's checked
               // state is toggled.
               if (getChoseState()){
                   // remove returns false when the contact was absent, so this single line
                   // toggles: absent contacts are added and present ones removed.
                   if (!_selected.remove(info)) _selected.add(info);
                  // All rows are redrawn so the tapped row's checkbox reflects its new state.
                  notifyDataSetChanged();
               }

           }
       });
    }

    @Override
    public int getItemCount() {
        return _list.size();
    }

    /**
     * This only stores the flag, so rows already drawn keep their old checkbox visibility until
     * they are bound again.
     */
    public void setChoseState(boolean b){
        this._isSelete=b;
    }
    public boolean getChoseState(){
        return _isSelete;
    }
}
