/*
 * Lists contacts with avatar, name, and department and title, and supports a selection mode keyed
 * by userId. The adapter keeps its own copy of the rows, so changes to the caller's list only show
 * after setData. Selection changes made here report the new count through the callback. A row tap
 * toggles selection in selection mode and otherwise opens that contact's info screen.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.activities.ContactInfoActivity;
import com.brilerix.ui.holders.OrganizationHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class MyContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context _context;
    private ArrayList<TiContactInfo> _arrayList;
    private boolean _isSelete;
    /**
     * Keyed by userId, so contacts sharing a userId share one selection.
     */
    private HashMap<Long, TiContactInfo> _selectedMap;
    private TiCallback<Integer> _callback;//选中数量回调

    /**
     * Copies the given list, so the adapter never changes the caller's list.
     */
    public MyContactsAdapter(ArrayList<TiContactInfo> array,TiCallback<Integer> callback) {
        super();
        this._arrayList = new ArrayList<>();
        this._arrayList.addAll(array);
        this._selectedMap = new HashMap<>();
        this._callback = callback;
    }

    /**
     * Replaces the rows but keeps the selection, so ids absent from the new data stay selected.
     */
    public void setData(ArrayList<TiContactInfo> data) {
        this._arrayList.clear();
        this._arrayList.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Does not refresh or report the count.
     */
    public void clearSelectedMap() {
        this._selectedMap.clear();
    }

    /**
     * True when every current row is selected, and also true for an empty list. Example: 3 rows
     * with 2 selected returns false at the first unselected row.
     */
    public boolean checkSelectAll() {
        for (int i = 0; i < _arrayList.size(); i++) {
            if (!_selectedMap.containsKey(_arrayList.get(i).userId)) {
                return false;
            }
        }
        return true;
    }

    public void setAllSelect() {
        for (TiContactInfo info : _arrayList) {
            this._selectedMap.put(info.userId, info);
        }
        _callback.process(_selectedMap.size());
        notifyDataSetChanged();
    }

    /**
     * Clears all selections, including ids not in the current list.
     */
    public void setUnselectAll() {
        _selectedMap.clear();
        _callback.process(_selectedMap.size());
        notifyDataSetChanged();
    }

    /**
     * Selected contacts in list order, limited to current rows.
     */
    public ArrayList<TiContactInfo> getSelectedList() {
        ArrayList<TiContactInfo> items = new ArrayList<>();
        for (TiContactInfo info : _arrayList) {
            if (_selectedMap.containsKey(info.userId)) {
                items.add(info);
            }
        }
        return items;
    }

    @Override

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        _context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_organization, parent, false);
        return new OrganizationHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        OrganizationHolder orgHolder = (OrganizationHolder) holder;

        final TiContactInfo contactInfo = _arrayList.get(position);
        orgHolder.item_organization_name_tv.setText(contactInfo.getName());
        orgHolder.setAvatorIcon(contactInfo.getPicUrl());
        // The title line is always shown for contacts.
        orgHolder.item_organization_title_tv.setVisibility(View.VISIBLE);
        orgHolder.item_organization_title_tv.setText(_arrayList.get(position).getDepartmentAndTitle());
        orgHolder.item_organization_next_iv.setVisibility(View.GONE);
        if (_isSelete) {
            orgHolder.item_organization_checkbox_iv.setVisibility(View.VISIBLE);
        } else {
            orgHolder.item_organization_checkbox_iv.setVisibility(View.GONE);
        }
        // Set even while the checkbox is hidden, so it is already correct when selection mode is
        // turned on.
        orgHolder.item_organization_checkbox_iv.setSelected(_selectedMap.containsKey(contactInfo.userId));
        orgHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_isSelete) {
                    if (_selectedMap.containsKey(contactInfo.userId)) {
                        _selectedMap.remove(Long.valueOf(contactInfo.userId));
                    } else {
                        _selectedMap.put(contactInfo.userId, contactInfo);
                    }
                    _callback.process(_selectedMap.size());
                    // Refreshes only the tapped row, using its current adapter position rather
                    // than the one captured at bind time.
                    notifyItemChanged(holder.getAdapterPosition());
                } else {
                    ContactInfoActivity.goToContactInfoActivity(v.getContext(), contactInfo);
                }

            }
        });

    }

    @Override
    public int getItemCount() {
        return _arrayList.size();
    }

    /**
     * Does not refresh; the caller must notify for checkboxes to appear or hide.
     */
    public void setChoseState(boolean isChose) {
        this._isSelete = isChose;
    }

    public boolean getChoseState() {
        return _isSelete;
    }


}
