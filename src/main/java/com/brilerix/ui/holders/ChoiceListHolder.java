/*
 * Keeps the choice image, the name text and the delete image of one choice-list row, resolved by
 * id once in the constructor so an adapter can set them on each bind.
 */
package com.brilerix.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.R;

public class ChoiceListHolder extends RecyclerView.ViewHolder {
    public ImageView item_choice_iv;
    public TextView item_name_tv;
    public ImageView item_delete_iv;

    public ChoiceListHolder(View itemView) {
        super(itemView);
        item_choice_iv = (ImageView) itemView.findViewById(R.id.item_choice_iv);
        item_name_tv = (TextView) itemView.findViewById(R.id.item_name_tv);
        item_delete_iv = (ImageView) itemView.findViewById(R.id.item_delete_iv);
    }
}
