/*
 * Wraps a single-text row and caches its TextView once at construction, so an adapter can set the
 * label on each bind.
 */
package com.brilerix.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brilerix.R;

public class EmailDrawerLayoutHolder extends RecyclerView.ViewHolder {
    public TextView item_tv;

    public EmailDrawerLayoutHolder(View view) {
        super(view);
        item_tv = (TextView)view.findViewById(R.id.item_tv);
    }
}
