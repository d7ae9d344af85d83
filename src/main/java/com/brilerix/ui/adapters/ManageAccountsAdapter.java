/*
 * Lists account addresses. For each address, the row looks up its stored account entry, shows the
 * nickname as the main text (falling back to the address), and shows the address as a subtitle. A
 * tap opens AccountSettingsActivity with the address in the "address" extra.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.models.TiMailAccount;
import com.brilerix.ticommon.tiutil.TiHelperHex;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.activities.AccountSettingsActivity;
import com.brilerix.ui.holders.OrganizationHolder;
import com.brilerix.utils.Consts;

import java.util.ArrayList;

public class ManageAccountsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context _context;
    private ArrayList<String> _arrayList;

    public ManageAccountsAdapter(ArrayList<String> arrayList) {
        this._arrayList = arrayList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stored here for onBindViewHolder and the click handler; RecyclerView always creates a
        // holder before binding it.
        _context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_organization, parent, false);

        return new OrganizationHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OrganizationHolder organizationHolder = (OrganizationHolder) holder;

        final String address = _arrayList.get(position);

        // account data is stored hex-encoded in the per-user preferences
        TiMailAccount tiMailAccount = TiObjectConverter.getObject(TiMailAccount.class, TiHelperHex.getBytes(_context.getSharedPreferences(Consts.REGISTER_DOMAIN + "_" + LoginInfo.getInstance().userId, Context.MODE_PRIVATE).getString(address, "")));
        // A null account or a null nickname falls back to showing the address.
        if (tiMailAccount != null && tiMailAccount.nickName != null) {
            organizationHolder.item_organization_name_tv.setText(tiMailAccount.nickName);
        } else {
            organizationHolder.item_organization_name_tv.setText(address);
        }
        // Visibility is set on every bind, so a reused OrganizationHolder always shows the
        // subtitle.
        organizationHolder.item_organization_title_tv.setVisibility(View.VISIBLE);
        organizationHolder.item_organization_title_tv.setText(address);

        organizationHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(_context, AccountSettingsActivity.class);
                intent.putExtra("address", address);
                _context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return _arrayList.size();
    }
}
