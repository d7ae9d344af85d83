/*
 * Caches the name, address and result text views of one recall-result row. The constructor hands
 * the lookup to initViewById, so the fields are set before any adapter reads them.
 */
package com.brilerix.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brilerix.R;

public class EmailRecallResultHolder extends RecyclerView.ViewHolder {
    public TextView holder_recall_name_tv,holder_recall_address_tv,holder_recall_result_tv;

    public EmailRecallResultHolder(View view) {
        super(view);

        initViewById(view);
    }
    private void initViewById(View view){
        holder_recall_name_tv=(TextView)view.findViewById(R.id.holder_recall_name_tv);
        holder_recall_address_tv=(TextView)view.findViewById(R.id.holder_recall_address_tv);
        holder_recall_result_tv=(TextView)view.findViewById(R.id.holder_recall_result_tv);
    }
}
