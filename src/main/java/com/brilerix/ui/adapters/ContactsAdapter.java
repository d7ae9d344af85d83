/*
 * Lists contacts in the organization row layout with name, department and title, and avatar, and
 * hides the next arrow. Tapping a row opens the contact info screen for that contact.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.ui.activities.ContactInfoActivity;
import com.brilerix.ui.holders.OrganizationHolder;

import java.util.ArrayList;

public class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<TiContactInfo> _list = new ArrayList<>();
    private Context _context;

    /**
     * Copies into the owned list; a null argument is ignored, which keeps the current rows and
     * skips the refresh.
     */
    public void setData(ArrayList<TiContactInfo> list) {
        if (list!=null){
            _list.clear();
            _list.addAll(list);
            this.notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        _context=parent.getContext();
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_organization,parent,false);
        return new OrganizationHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder builds only OrganizationHolder instances.
        final OrganizationHolder organizationHolder=(OrganizationHolder) holder;
        final TiContactInfo model = _list.get(position);
        organizationHolder.item_organization_name_tv.setText(model.getName());
        // Visibility is set on every bind rather than taken from the layout or a recycled holder.
        organizationHolder.item_organization_title_tv.setVisibility(View.VISIBLE);
        organizationHolder.item_organization_title_tv.setText(model.getDepartmentAndTitle());
        organizationHolder.item_organization_next_iv.setVisibility(View.GONE);
        organizationHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the clicked view's context rather than the stored field.
                ContactInfoActivity.goToContactInfoActivity(v.getContext(), model);
            }
        });
        organizationHolder.setAvatorIcon(model.getPicUrl());
    }

    @Override
    public int getItemCount() {
        return _list.size();
    }
}
