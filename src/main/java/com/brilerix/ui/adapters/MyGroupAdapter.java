/*
 * Lists groups with an avatar and name, and can highlight part of each name using per-row index
 * pairs. Checkbox state comes from a selection map owned by the caller and is read by group id.
 * Every row tap goes to the callback; the adapter never changes the selection itself, so the
 * caller updates the map and refreshes.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.holders.OrganizationHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MyGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<TiGroupInfo> arrayList;
    /**
     * Must be set before any row is tapped, since the click handler calls it directly.
     */
    private TiCallback<TiGroupInfo> _callback;
    private boolean _multipleSelect;
    /**
     * Owned by the caller; values are chat-list models but lookups use the group id.
     */
    private LinkedHashMap<Long, TiChatListModel> _selectedMap;
    /**
     * Parallel to the rows: entry i holds the start and end of the highlight for row i.
     */
    private ArrayList<int[]> _indexs;

    private Context context;

    public MyGroupAdapter(ArrayList<TiGroupInfo> _arrayList) {
        super();
        this.arrayList = _arrayList;
    }

    public void setCallback(TiCallback<TiGroupInfo> callback) {
        _callback = callback;
    }

    /**
     * Turns on checkboxes; nothing here turns them off again.
     */
    public void setSelectedMap(LinkedHashMap<Long, TiChatListModel> selectedMap) {
        this._selectedMap = selectedMap;
        _multipleSelect = true;
    }

    /**
     * Does not reset the highlight indexes, so a matching index list, or null, must be set for new
     * data.
     */
    public void setData(ArrayList<TiGroupInfo> arrays) {
        this.arrayList = arrays;
        notifyDataSetChanged();
    }

    /**
     * Does not refresh.
     */
    public void setMarkIndex(ArrayList<int[]> indexs) {
        this._indexs = indexs;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_organization, parent, false);
        return new OrganizationHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        OrganizationHolder orgHolder = (OrganizationHolder) holder;
        final TiGroupInfo groupInfo = arrayList.get(position);
        // The default group drawable is passed along with the avatar.
        orgHolder.setAvatorIcon(groupInfo.getAvatar(), R.drawable.list_bg_smgroup_default);
        orgHolder.setGroupMark(0);
        if (_indexs != null) {
            orgHolder.item_organization_name_tv.setText(getMarkName(groupInfo.getName(), _indexs.get(position)));
        } else {
            orgHolder.item_organization_name_tv.setText(groupInfo.getName());
        }
        orgHolder.item_organization_next_iv.setVisibility(View.GONE);

        if (_multipleSelect && _selectedMap != null) {
            orgHolder.item_organization_checkbox_iv.setVisibility(View.VISIBLE);
            orgHolder.item_organization_checkbox_iv.setSelected(_selectedMap.containsKey(groupInfo.id));
        } else {
            orgHolder.item_organization_checkbox_iv.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _callback.process(groupInfo);
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /**
     * Colors the range from index[0] to index[1]. Any exception, such as a bad range or a null
     * array, is swallowed and the plain name is returned. Example: "Design team" with {0, 6} shows
     * "Design" in red.
     */
    private SpannableStringBuilder getMarkName(String name, int[] index) {
        SpannableStringBuilder builder = new SpannableStringBuilder(name);
        try {
            ForegroundColorSpan redSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.bottom_red));
            builder.setSpan(redSpan, index[0], index[1],
                    0);
        } catch (Exception ex) {
        }
        return builder;
    }
}
