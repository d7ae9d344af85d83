/*
 * Holds one editable address row and its delete image for a filter's details list. Both are found
 * once by id in the constructor, so an adapter can fill and wire them on each reuse.
 */
package com.brilerix.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.brilerix.R;

public class FilterDetailsHolder extends RecyclerView.ViewHolder {
    public EditText holder_filterdetails_address_et;
    public ImageView holder_filterdetails_detele_iv;

    public FilterDetailsHolder(View itemView) {
        super(itemView);

        holder_filterdetails_address_et=(EditText)itemView.findViewById(R.id.holder_filterdetails_address_et);
        holder_filterdetails_detele_iv=(ImageView)itemView.findViewById(R.id.holder_filterdetails_detele_iv);
    }
}
