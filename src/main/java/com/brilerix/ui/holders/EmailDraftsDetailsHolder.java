/*
 * Holds the views of one row in a draft's detail list: a picture, name, size, delete image, a
 * plain v1 view and an attachment label. All of them are found by id once at construction.
 */
package com.brilerix.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.R;

public class EmailDraftsDetailsHolder extends RecyclerView.ViewHolder {
    public ImageView holder_draftsdetails_picture_iv;
    public TextView holder_draftsdetails_name_tv;
    public TextView holder_draftsdetails_size_tv;
    public ImageView holder_draftsdetails_delete_iv;
    public View v1;
    public TextView holder_new_email_attachment_tv;

    public EmailDraftsDetailsHolder(View view) {
        super(view);
        // The field names say draftsdetails, but the ids come from the holder_new_email set. The
        // inflated row layout must therefore define those new-email ids, or findViewById leaves
        // the fields null.
        holder_draftsdetails_picture_iv = (ImageView)view.findViewById(R.id.holder_new_email_picture_iv);
        holder_draftsdetails_name_tv = (TextView)view.findViewById(R.id.holder_new_email_name_tv);
        holder_draftsdetails_size_tv = (TextView)view.findViewById(R.id.holder_new_email_size_tv);
        holder_draftsdetails_delete_iv = (ImageView)view.findViewById(R.id.holder_new_email_delete_iv);
        v1 = view.findViewById(R.id.v1);
        holder_new_email_attachment_tv = (TextView)view.findViewById(R.id.holder_new_email_attachment_tv);
    }
}
