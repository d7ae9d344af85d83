/*
 * Shows a list of contacts, each row with name, department and title, and avatar, and no trailing
 * arrow. Tapping a row opens that contact's detail screen. setData copies the given list into the
 * adapter's own list, so later changes to the caller's list appear only after another setData
 * call.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.ui.activities.ContactInfoActivity;
import com.brilerix.ui.holders.OrganizationHolder;

import java.util.ArrayList;

public class BlockContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<TiContactInfo> _list;
    private Context _context;

    public BlockContactListAdapter() {
        _list = new ArrayList<>();
    }

    public void setData(ArrayList<TiContactInfo> list) {
        // A null argument is ignored, leaving the rows already shown.
        if (list != null) {
            _list.clear();
            _list.addAll(list);
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        _context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .item_organization, parent, false);
        return new OrganizationHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OrganizationHolder organizationHolder = (OrganizationHolder) holder;
        // Final so the click listener opens the contact bound to this row.
        final TiContactInfo model = _list.get(position);
        organizationHolder.item_organization_name_tv.setText(model.getName());
        // Visibility is set on every bind because holders are recycled.
        organizationHolder.item_organization_title_tv.setVisibility(View.VISIBLE);
        organizationHolder.item_organization_next_iv.setVisibility(View.GONE);
        organizationHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactInfoActivity.goToContactInfoActivity(view.getContext(), model);
            }
        });
        organizationHolder.setAvatorIcon(model.getPicUrl());
        organizationHolder.item_organization_title_tv.setText(model
                .getDepartmentAndTitle());
    }

    @Override
    public int getItemCount() {
        return _list.size();
    }
}
