/*
 * Shows five operation-history rows with fixed text, a visible time line and a nested file list.
 * Each bind builds a fresh OperationHistoryFileAdapter and attaches it, with its own
 * LinearLayoutManager, to the row's inner RecyclerView, so the nested rows come from that adapter
 * and not from this one.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.ui.holders.OrganizationHolder;

/**
 * 操作记录adapter
 */

public class OperationHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context _context;
    private OperationHistoryFileAdapter _fileAdapter;
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is captured here so that onBindViewHolder can build the nested layout
        // manager, which means binding depends on a holder having been created first.
        _context = parent.getContext();
        View view= LayoutInflater.from(_context).inflate(R.layout.item_organization,parent,false);
        return new OrganizationHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OrganizationHolder viewHolder= (OrganizationHolder) holder;
        viewHolder.item_organization_name_tv.setText("Lina在【产品需求】中添加了2个文件/文件夹");
        viewHolder.item_organization_title_tv.setVisibility(View.VISIBLE);
        viewHolder.item_organization_title_tv.setText("11:22:00");

        viewHolder.holder_rv.setVisibility(View.VISIBLE);
        viewHolder.holder_rv.setLayoutManager(new LinearLayoutManager(_context));
        // Every bind replaces the row's nested adapter with a new one, and the field keeps only
        // the most recent.
        _fileAdapter=new OperationHistoryFileAdapter();
        viewHolder.holder_rv.setAdapter(_fileAdapter);
    }

    @Override
    public int getItemCount() {
        // The row count is constant and does not depend on any data.
        return 5;
    }
}
