/*
 * Holds the editable text field and the image of one account-settings row, both found by id once
 * when the holder is built, so an adapter can bind and wire them directly on each reuse.
 */
package com.brilerix.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.brilerix.R;

public class AccountSettingsHolder extends RecyclerView.ViewHolder {
    public EditText holder_accountsettings_et;
    public ImageView holder_accountsettings_iv;

    public AccountSettingsHolder(View itemView) {
        super(itemView);
        holder_accountsettings_et = (EditText) itemView.findViewById(R.id.holder_accountsettings_et);
        holder_accountsettings_iv = (ImageView) itemView.findViewById(R.id.holder_accountsettings_iv);
    }
}
