/*
 * Inflates holder_email_recall_result rows for a constant count of four. Binding casts the holder
 * but sets no data, so each row shows its layout exactly as inflated.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.ui.holders.EmailRecallResultHolder;

public class EmailRecallResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private Context _context;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        _context = parent.getContext();
        View view = LayoutInflater.from(_context).inflate(R.layout.holder_email_recall_result,parent,false);
        return new EmailRecallResultHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EmailRecallResultHolder emailRecallResultHolder = (EmailRecallResultHolder)holder;

    }

    @Override
    public int getItemCount() {
        // The count does not depend on any data, because the adapter holds no list.
        return 4;
    }
}
