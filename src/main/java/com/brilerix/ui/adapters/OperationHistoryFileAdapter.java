/*
 * Supplies the nested file rows inside each operation-history row: three rows, each showing the
 * plain circle icon and the same fixed name text. It reuses the organization item layout and its
 * holder.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.ui.holders.OrganizationHolder;

/**
 * 操作记录文件adapter
 */

public class OperationHistoryFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context _context;
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        _context = parent.getContext();
        View view= LayoutInflater.from(_context).inflate(R.layout.item_organization,parent,false);
        return new OrganizationHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OrganizationHolder organizationHolder= (OrganizationHolder) holder;
        // The icon is reset on every bind because holders are recycled between rows.
        organizationHolder.setNorCircleIcon();
        organizationHolder.item_organization_name_tv.setText("文件夹/文件名称");
    }

    @Override
    public int getItemCount() {
        // The count is fixed, so each nested list shows exactly three rows.
        return 3;
    }
}
