/*
 * Holds one organization-list row: round avatar, group mark, a second picture view, name and
 * title, next arrow, checkbox and a nested WithScrollRecyclerView, all found once by id. Helper
 * methods switch which avatar view shows, toggle the arrow, load the avatar through Glide cropped
 * to a circle, and set the group mark's visibility.
 */
package com.brilerix.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brilerix.R;
import com.brilerix.ui.controls.CropCircleTransformation;
import com.brilerix.ui.controls.WithScrollRecyclerView;

public class OrganizationHolder extends RecyclerView.ViewHolder {
    public ImageView item_organization_icon_iv, item_organization_group_mark_iv;
    public ImageView item_organization_picutre_iv;
    public TextView item_organization_name_tv, item_organization_title_tv;
    public ImageView item_organization_next_iv, item_organization_checkbox_iv;
    public WithScrollRecyclerView holder_rv;

    public OrganizationHolder(View view) {
        super(view);
        item_organization_icon_iv = (ImageView) view.findViewById(R.id.item_organization_icon_iv);
        item_organization_group_mark_iv = (ImageView) view.findViewById(R.id.item_organization_group_mark_iv);
        item_organization_picutre_iv = (ImageView) view.findViewById(R.id.item_organization_picture_iv);
        item_organization_name_tv = (TextView) view.findViewById(R.id.item_organization_name_tv);
        item_organization_title_tv = (TextView) view.findViewById(R.id.item_organization_title_tv);
        item_organization_next_iv = (ImageView) view.findViewById(R.id.item_organization_next_iv);
        item_organization_checkbox_iv = (ImageView) view.findViewById(R.id.item_organization_checkbox_iv);
        holder_rv = (WithScrollRecyclerView) view.findViewById(R.id.holder_rv);
    }

    /**
     * Hides the Glide-loaded icon view in favour of the picture view. Nothing here switches back,
     * so a caller reusing the row must reset both visibilities itself.
     */
    public void setNorCircleIcon() {
        item_organization_icon_iv.setVisibility(View.GONE);
        item_organization_picutre_iv.setVisibility(View.VISIBLE);
    }

    /**
     * true hides the next arrow, and false shows it.
     */
    public void setRightMode(boolean flag) {
        if (flag)
            item_organization_next_iv.setVisibility(View.GONE);
        else
            item_organization_next_iv.setVisibility(View.VISIBLE);
    }


    /**
     * Uses the default head image as the placeholder.
     */
    public void setAvatorIcon(String url) {
        setAvatorIcon(url, R.drawable.img_defaulthead_nor);
    }

    /**
     * Loads url center-cropped, then clipped to a circle by CropCircleTransformation, into the
     * icon view, showing placeHolderResId while the image loads.
     */
    public void setAvatorIcon(String url, int placeHolderResId) {
        Glide.with(itemView.getContext()).load(url)
                .centerCrop()
                .placeholder(placeHolderResId)
                .bitmapTransform(new CropCircleTransformation(itemView.getContext())).into(item_organization_icon_iv);
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE and passes it straight to
     * the group mark.
     */
    public void setGroupMark(int visibility) {
        item_organization_group_mark_iv.setVisibility(visibility);
    }
}
