/*
 * Shows contacts with a checkbox for picking group members. The contact list and the selection map
 * are passed in and shared with the caller, so toggles here change the caller's map directly. A
 * contact counts as selected when its user id is a key in the map; the stored value is never read.
 * After every tap or select-all, the callback receives the current map size.
 */
package com.brilerix.ui.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.util.ArrayList;
import java.util.HashMap;

public class CreateGroupAdapter extends RecyclerView.Adapter<CreateGroupAdapter.CreateGroupHolder> {
    private ArrayList<TiContactInfo> _contactList;
    private HashMap<Long,Boolean> _selectedMap;
    private TiCallback<Integer> _clickCallback;

    public CreateGroupAdapter(ArrayList<TiContactInfo> contactList,HashMap<Long,Boolean> selectedMap,TiCallback<Integer> callback) {
        _contactList=contactList;
        _selectedMap=selectedMap;
        _clickCallback =callback;
    }

    /**
     * Returns contacts in list order whose id is in the map; ids in the map that match no contact
     * are left out.
     */
    public ArrayList<TiContactInfo> getSelectedList(){
        ArrayList<TiContactInfo> resultList=new ArrayList<>();
        for (TiContactInfo info:_contactList){
            if (_selectedMap.containsKey(info.userId)){
                resultList.add(info);
            }
        }
        return resultList;
    }

    /**
     * Puts every contact id in the map, and ids already present stay single. The reported count is
     * therefore the number of distinct ids, including any entries the caller added beforehand.
     */
    public void selectAllContacts(){
        for (TiContactInfo info:_contactList){
            _selectedMap.put(info.userId,true);
        }
        _clickCallback.process(_selectedMap.size());
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CreateGroupHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_organization,parent,false);
        return new CreateGroupHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CreateGroupHolder holder, int position) {
        holder.setContactInfo(_contactList.get(position));
    }

    @Override
    public int getItemCount() {
        return _contactList.size();
    }

    class CreateGroupHolder extends RecyclerView.ViewHolder{
        private TextView _nameTv;
        private ImageView _selectIv;
        private TiContactInfo _info;

        public CreateGroupHolder(@NonNull View itemView) {
            super(itemView);
            _nameTv= itemView.findViewById(R.id.item_organization_name_tv);
            _selectIv = itemView.findViewById(R.id.item_organization_checkbox_iv);
            _selectIv.setVisibility(View.VISIBLE);
            // The listener is set once per holder and reads _info, which each bind replaces, so it
            // acts on the contact currently shown.
            _selectIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_info!=null&&_selectedMap!=null){
                        if (_selectedMap.containsKey(_info.userId)){
                            _selectedMap.remove(_info.userId);
                        }else {
                            _selectedMap.put(_info.userId, true);
                        }
                        // Rebinds only this row so its checkbox matches the map.
                        notifyItemChanged(getAdapterPosition());
                    }
                    // Reports the map size after each tap.
                    _clickCallback.process(_selectedMap.size());
                }
            });
        }

        public void setContactInfo(TiContactInfo info) {
            _info=info;
            _nameTv.setText(_info.nickName);
            // Selected state is read from the map on every bind, so a recycled holder does not
            // keep another contact's check.
            _selectIv.setSelected(_selectedMap.containsKey(info.userId));
        }
    }
}
