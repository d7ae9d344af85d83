/*
 * Shows a list of strings in item_organization rows, each titled "文件原位置" (original location), with
 * a checkbox that is visible only while selection mode is on. Chosen rows are tracked by adapter
 * position in _selectedPositions, not by list content, so inserting or removing strings shifts
 * which rows appear checked. setChoseState only stores the flag, so the caller has to refresh the
 * list for checkbox visibility to change.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.ui.holders.OrganizationHolder;

import java.util.ArrayList;
import java.util.HashSet;

public class TrashAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // - 全局变量
    // --------------------------------------------------------------------------
    private ArrayList<String> _list;
    private Context _context;
    private boolean _isSelete;
    /**
     * Holds adapter positions, not list items; setChoseState(false) leaves its entries in place.
     */
    private HashSet<Integer> _selectedPositions = new HashSet<>();

    private String _tag;

    // - 构造函数
    // --------------------------------------------------------------------------
    public TrashAdapter(ArrayList<String> list, String positionTag) {
        _list = list;
        _tag = positionTag;
    }

    // - Override
    // --------------------------------------------------------------------------
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        _context = parent.getContext();
        View view = LayoutInflater.from(_context).inflate(R.layout.item_organization, parent, false);
        return new OrganizationHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final OrganizationHolder trashholder = (OrganizationHolder) holder;
        trashholder.item_organization_name_tv.setText(_list.get(position));
        trashholder.item_organization_title_tv.setVisibility(View.VISIBLE);
        trashholder.item_organization_title_tv.setText("文件原位置");
        trashholder.item_organization_next_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        if (_isSelete)
            trashholder.item_organization_checkbox_iv.setVisibility(View.VISIBLE);
        else
            trashholder.item_organization_checkbox_iv.setVisibility(View.GONE);

        // The adapter records the chosen row positions, and the checkbox view's selected flag
        // follows that record. Outside selection mode a tap does nothing.
        trashholder.item_organization_checkbox_iv.setSelected(_selectedPositions.contains(position));
        trashholder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断是否处于可选状态
                if (getChoseState()) {
                    // 处于可选状态，切换checkbox的选中状态
                    int pos = trashholder.getAdapterPosition();
                    // The position is read at tap time rather than captured at bind, because the
                    // row may have moved since; NO_POSITION means the holder has no current place
                    // in the data, so the tap is ignored.
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // remove returns false when pos was absent, so this one call toggles: a chosen
                    // row is unchosen, and any other row is added.
                    if (!_selectedPositions.remove(pos)) {
                        _selectedPositions.add(pos);
                    }
                    // Only this row's view is updated, so the whole list does not need a rebind.
                    trashholder.item_organization_checkbox_iv.setSelected(_selectedPositions.contains(pos));
                }
            }
        });

        // Replaces the empty listener set earlier on the same view.
        trashholder.item_organization_next_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return _list.size();
    }

    public void setChoseState(boolean isSelete) {
        this._isSelete = isSelete;
    }

    public boolean getChoseState() {
        return _isSelete;
    }
}
