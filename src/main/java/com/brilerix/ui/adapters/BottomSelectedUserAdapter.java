/*
 * Shows the chats held in a caller-owned LinkedHashMap keyed by sessionId, each with a delete
 * icon. changedData copies the map values into bottomSelectedUserList in insertion order. Binding
 * reads that list, while getItemCount reads the map, so the caller must call changedData after
 * changing the map elsewhere. A delete removes the entry from both the map and the list, animates
 * the removal and calls the callback with null so the owner can react.
 */
package com.brilerix.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.models.TiContactsMap;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.holders.OrganizationHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BottomSelectedUserAdapter extends RecyclerView.Adapter<OrganizationHolder> {
    private LinkedHashMap<Long, TiChatListModel> _selectedMap;
    private TiCallback _callback;
    /**
     * A snapshot of the map values, used for position lookups while binding and deleting.
     */
    private ArrayList<TiChatListModel> bottomSelectedUserList = new ArrayList<>();


    public BottomSelectedUserAdapter(LinkedHashMap<Long, TiChatListModel> selectedMap, TiCallback callback) {
        _selectedMap = selectedMap;
        _callback = callback;
        changedData();
    }

    public void changedData() {
        bottomSelectedUserList.clear();
        for (Map.Entry<Long, TiChatListModel> entry : _selectedMap.entrySet()) {
            TiChatListModel model = entry.getValue();
            bottomSelectedUserList.add(model);
        }
        notifyDataSetChanged();
    }

    @Override
    public OrganizationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                .item_organization, parent, false);
        OrganizationHolder organizationHolderHolder = new OrganizationHolder(view);
        // One shared listener is attached once per holder; it finds its row through the holder
        // stored in the view tag during binding.
        organizationHolderHolder.item_organization_next_iv.setOnClickListener(holderClick);
        return organizationHolderHolder;
    }

    @Override
    public void onBindViewHolder(OrganizationHolder holder, int position) {
        TiChatListModel model = bottomSelectedUserList.get(position);
        String name;
        if (model.isGroup()) {
            // Group rows take their name and avatar from the group database and show the group
            // mark; other rows look up the contact by sessionId.
            TiGroupInfo groupInfo = TiGroupDb.getGroupInfo(BrilerixApplication.getInstance(), model
                    .sessionId);
            name = groupInfo.getName();
            holder.setAvatorIcon(groupInfo.getAvatar(), R.drawable.list_bg_smgroup_default);
            holder.setGroupMark(View.VISIBLE);
        } else {
            TiContactInfo tiContactInfo = TiContactsMap.get(model.sessionId);
            name = tiContactInfo.getName();
            holder.setAvatorIcon(tiContactInfo.getPicUrl(), R.drawable.img_defaulthead_nor);
            holder.setGroupMark(View.GONE);
        }
        holder.item_organization_icon_iv.setSelected(true);
        holder.item_organization_name_tv.setText(name);
        holder.item_organization_next_iv.setImageResource(R.drawable.currency_ic_delete_nor);
        // The holder is stored so the shared listener can read its current adapter position.
        holder.item_organization_next_iv.setTag(holder);
    }

    @Override
    public int getItemCount() {
        return _selectedMap.size();
    }

    private View.OnClickListener holderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                OrganizationHolder holder = (OrganizationHolder) v.getTag();
                // The current adapter position is used instead of the bound one, so earlier
                // removals do not point this tap at the wrong row; NO_POSITION, meaning a holder
                // not in the layout, is skipped.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The map entry is removed first, using the sessionId of the list entry, and then
                // the list entry, which keeps the map size and the list length equal.
                _selectedMap.remove(bottomSelectedUserList.get(position).sessionId);
                bottomSelectedUserList.remove(position);
                notifyItemRemoved(position);
                _callback.process(null);
            }
        }
    };
}
