/*
 * Caches the icon, name text and size text of one cloud-drive list row, looked up once by layout
 * id when the holder is created. An adapter fills these public fields directly for each item it
 * binds.
 */
package com.brilerix.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.R;

public class CloudDriveHolder extends RecyclerView.ViewHolder {
    public ImageView item_cloud_drive_iv;
    public TextView item_cloud_drive_name_tv;
    public TextView item_cloud_drive_size_tv;

    public CloudDriveHolder(View itemView) {
        super(itemView);
        item_cloud_drive_iv = (ImageView) itemView.findViewById(R.id.item_cloud_drive_iv);
        item_cloud_drive_name_tv = (TextView) itemView.findViewById(R.id.item_cloud_drive_name_tv);
        item_cloud_drive_size_tv = (TextView) itemView.findViewById(R.id.item_cloud_drive_size_tv);
    }
}
