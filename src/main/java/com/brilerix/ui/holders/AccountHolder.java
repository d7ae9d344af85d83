/*
 * Caches the child views of one account row so an adapter can fill a checkbox image, icon, name,
 * domain text and a current-user image. All references are resolved once in the constructor from
 * the row's layout ids, and v1 is kept as a plain View.
 */
package com.brilerix.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.R;

public class AccountHolder extends RecyclerView.ViewHolder {
    public ImageView _checkboxIv;
    public ImageView _iconIv;
    public TextView _nameTv;
    public TextView _doMainTv;
    public ImageView _currentUserIv;
    public View v1;

    public AccountHolder(View view) {
        super(view);
        _checkboxIv = (ImageView)view.findViewById(R.id.holder_account_checkbox_iv);
        _iconIv = (ImageView)view.findViewById(R.id.holder_account_icon_iv);
        _nameTv = (TextView)view.findViewById(R.id.holder_account_name_tv);
        _doMainTv = (TextView)view.findViewById(R.id.holder_account_domain_tv);
        _currentUserIv = (ImageView)view.findViewById(R.id.holder_account_current_iv);
        v1 = view.findViewById(R.id.v1);
    }
}
