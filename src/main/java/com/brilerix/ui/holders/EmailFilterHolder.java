/*
 * Holds the views of one email-filter row: a label, an Item_Message_Reminder view, a next arrow, a
 * container layout and a checkbox image, all resolved once by id in the constructor. setTagsMode
 * switches the row between two displays, so only one of the arrow and the reminder view is shown
 * at a time.
 */
package com.brilerix.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.im.ui.item.Item_Message_Reminder;

public class EmailFilterHolder extends RecyclerView.ViewHolder  {
    public TextView holder_email_filter_tv;
    public Item_Message_Reminder holder_email_filter_imr;
    public ImageView holder_email_filter_next_iv;
    public RelativeLayout holder_email_filter_rl;
    public ImageView holder_email_filter_checkbox_iv;

    public EmailFilterHolder(View itemView) {
        super(itemView);

        holder_email_filter_tv = (TextView) itemView.findViewById(R.id.holder_email_filter_tv);
        holder_email_filter_imr = (Item_Message_Reminder) itemView.findViewById(R.id.holder_email_filter_imr);
        holder_email_filter_next_iv = (ImageView) itemView.findViewById(R.id.holder_email_filter_next_iv);
        holder_email_filter_rl = (RelativeLayout) itemView.findViewById(R.id.holder_email_filter_rl);
        holder_email_filter_checkbox_iv = (ImageView) itemView.findViewById(R.id.holder_email_filter_checkbox_iv);
    }

    /**
     * Both branches set both views, so a call on a recycled row always overwrites the previous
     * mode. true shows the arrow and hides the reminder, false does the reverse, and GONE frees
     * the hidden view's space.
     */
    public void setTagsMode(boolean tagsMode){
        if(tagsMode){
            holder_email_filter_next_iv.setVisibility(View.VISIBLE);
            holder_email_filter_imr.setVisibility(View.GONE);
        }else {
            holder_email_filter_next_iv.setVisibility(View.GONE);
            holder_email_filter_imr.setVisibility(View.VISIBLE);
        }
    }
}
