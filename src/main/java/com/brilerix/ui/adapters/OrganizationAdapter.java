/*
 * Lists one level of an organization in a single RecyclerView, with its sub-structures first and
 * its contacts after them. Positions below structureList.size() map to structures, and later
 * positions map to contactList at the position minus that size. Tapping a structure reports it
 * through the constructor's callback, while tapping a contact goes to the optional TiCallback or,
 * when none is set, opens the contact's info screen. After setSelectedMap, contact rows show
 * checkboxes backed by the caller's maps, which selectAll, unSelectAll and checkSelectState read
 * and change in place. setMarkIndex supplies per-position ranges whose characters are tinted red.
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
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.models.TiStructureInfo;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.activities.ContactInfoActivity;
import com.brilerix.ui.holders.OrganizationHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class OrganizationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives the structure row the user tapped.
     */
    public interface OrganizationCallback {
        void onSucceed(TiStructureInfo info);
    }

    private Context _context;
    private OrganizationCallback _structureInfoCallback;

    private ArrayList<TiContactInfo> contactList = new ArrayList<>();
    private ArrayList<TiStructureInfo> structureList =new ArrayList<>();
    /**
     * Looked up by adapter position, not by contact index; each entry holds the start and end
     * offsets passed to getMarkName.
     */
    private ArrayList<int[]> _indexArray; //mark

    private TiCallback<TiContactInfo> _callback;
    private boolean _checkState;
    /**
     * Both maps are stored by reference from setSelectedMap, so selectAll and unSelectAll change
     * the caller's own map.
     */
    private HashMap<Long,TiChatListModel> _selectedMap;
    private HashMap<Long,TiContactInfo> _unselectMap;
    /**
     * Copies the elements into the adapter's own lists, so later changes to list1 or list2 are not
     * seen until setData runs again; structures always take the first positions.
     */
    public void setData(ArrayList<TiStructureInfo> list1,ArrayList<TiContactInfo> list2){
        structureList.clear();
        structureList.addAll(list1);

        contactList.clear();
        contactList.addAll(list2);

        notifyDataSetChanged();

    }
    public OrganizationAdapter(OrganizationCallback structureInfoCallback){
        _structureInfoCallback=structureInfoCallback;
    }
    public void setCallback(TiCallback<TiContactInfo> callback) {
        _callback=callback;
    }
    /**
     * Switches on check mode; nothing in this class switches it off again.
     */
    public void setSelectedMap(HashMap<Long,TiChatListModel>selectedMap,HashMap<Long,TiContactInfo> unselectedMap){
        _selectedMap=selectedMap;
        _unselectMap=unselectedMap;
        _checkState=true;
    }
    /**
     * Returns true only when every contact at this level has its userId in the selected map, so an
     * empty contact list yields true. It needs setSelectedMap to have been called first.
     */
    public boolean checkSelectState(){
        for(TiContactInfo info:contactList)
        {
            if (!_selectedMap.containsKey(info.userId))
            {
                return false;
            }
        }
        return true;
    }
    /**
     * Adds every contact that is not in the unselectable map, using the value from
     * TiChatListModel.get; entries already present are overwritten, and selections from other
     * levels stay untouched.
     */
    public void selectAll(){
        for(TiContactInfo info:contactList)
        {
            if (_unselectMap!=null&&_unselectMap.containsKey(info.userId))
            {
                continue;
            }
             _selectedMap.put(info.userId,TiChatListModel.get(info.userId,false));
        }
        notifyDataSetChanged();
    }
    /**
     * Clears the whole shared map, including selections made at other levels, not only the
     * contacts shown here.
     */
    public void unSelectAll(){
        _selectedMap.clear();
        notifyDataSetChanged();
    }
    public boolean isEmpty(){
        return contactList.size()==0 && structureList.size()==0;
    }
    public void setMarkIndex(ArrayList<int[]>index){
        this._indexArray=index;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        _context=parent.getContext();
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_organization, parent, false);
        return new OrganizationHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OrganizationHolder organizationHolder= (OrganizationHolder) holder;
        // With two structures and three contacts, positions 0 and 1 bind structures, and positions
        // 2 to 4 bind contacts 0 to 2.
        if (position<structureList.size()){
            final TiStructureInfo model= structureList.get(position);
            organizationHolder.item_organization_name_tv.setText(model.name);
            organizationHolder.item_organization_next_iv.setVisibility(View.VISIBLE);
            organizationHolder.setAvatorIcon("",R.drawable.contacts_ic_organization_nor);
            organizationHolder.item_organization_title_tv.setVisibility(View.GONE);
            // The listener captures the final model, so a click reports the structure bound to
            // this row at bind time.
            organizationHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _structureInfoCallback.onSucceed(model);
                }
            });
            // Structure rows never show a checkbox, even in check mode.
            organizationHolder.item_organization_checkbox_iv.setVisibility(View.GONE);

        }else {
            final TiContactInfo model=contactList.get(position-structureList.size());
            organizationHolder.setAvatorIcon(model.getPicUrl(),R.drawable.img_defaulthead_nor);
            if (_indexArray!=null)
            {
                // The mark array is indexed by adapter position, structure rows included, so its
                // entries must line up with positions and not with contactList indexes.
                organizationHolder.item_organization_name_tv.setText(getMarkName(model.getName(),_indexArray.get(position)));
            }
            else
            {
                organizationHolder.item_organization_name_tv.setText(model.getName());
            }
            organizationHolder.item_organization_next_iv.setVisibility(View.GONE);
            organizationHolder.item_organization_title_tv.setVisibility(View.VISIBLE);
            organizationHolder.item_organization_title_tv.setText(model.getDepartmentAndTitle());
            if (_checkState)
            {
                // A contact in the unselectable map hides its checkbox with INVISIBLE, so the row
                // keeps the same layout as a selectable one; the selected state below still
                // follows the selected map.
                if (_unselectMap.containsKey(model.userId))
                {
                    organizationHolder.item_organization_checkbox_iv.setVisibility(View.INVISIBLE);
                }else
                {
                    organizationHolder.item_organization_checkbox_iv.setVisibility(View.VISIBLE);
                }
                organizationHolder.item_organization_checkbox_iv.setSelected(_selectedMap.containsKey(model.userId));
            }else
            {
                organizationHolder.item_organization_checkbox_iv.setVisibility(View.GONE);
            }
        // Clicking a contact never toggles its selection; it either goes to the callback or opens
        // the contact info screen.
        organizationHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_callback!=null)
                {
                    _callback.process(model);
                }else
                {
                    ContactInfoActivity.goToContactInfoActivity(v.getContext(),model);
                }//点击事件
            }
        });

        }
    }

    @Override
    public int getItemCount() {
        // The total matches the position split in onBindViewHolder: structures first, then
        // contacts.
        return contactList.size()+structureList.size();
    }


    /**
     * Colors the characters from arr[0] up to but not including arr[1] with bottom_red: "abcdef"
     * with {1,3} tints "bc". Any exception from setSpan, such as one for an out-of-range offset,
     * leaves the text untinted, and the color is read through the context stored in
     * onCreateViewHolder.
     */
    private SpannableStringBuilder getMarkName(String str, int[] arr){
        SpannableStringBuilder sp = new SpannableStringBuilder(str);
        try{
            sp.setSpan(new ForegroundColorSpan( ContextCompat.getColor(_context,R.color.bottom_red)), arr[0], arr[1], 0 );

        }catch(Exception e){

        }
        return sp;
    }
}
