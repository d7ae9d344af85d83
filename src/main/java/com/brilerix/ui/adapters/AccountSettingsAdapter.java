/*
 * Shows a caller-owned list of strings, each row with a delete icon that removes its entry from
 * that same list and redraws all rows.
 */
package com.brilerix.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.ui.holders.AccountSettingsHolder;

import java.util.ArrayList;

public class AccountSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<String> _arrayList;

    public AccountSettingsAdapter(ArrayList<String> arrayList) {
        _arrayList = arrayList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .holder_account_settings, parent, false);
        return new AccountSettingsHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        AccountSettingsHolder accountSettingsHolder = (AccountSettingsHolder) holder;
        // The text comes from the list by the position captured at bind time.
        accountSettingsHolder.holder_accountsettings_et.setText(_arrayList.get(position));
        accountSettingsHolder.holder_accountsettings_iv.setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View view) {
                // This removes from the caller's list object itself. The full refresh rebinds
                // every row so the captured positions match the shortened list again.
                _arrayList.remove(position);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return _arrayList.size();
    }
}
