/*
 * Lists mails for the drafts, starred and other mail screens, switching between a browsing mode
 * and a multi-select mode. In selection mode, a tap toggles the mail's id in a map and reports the
 * count through the constructor callback. In browsing mode, a tap opens the editor for drafts or
 * the reader for other types. The star icon sends a toggle request through MailWorker and applies
 * the result on the view's thread. setType, setChoseState and setSelectContent only store values,
 * so a refresh is needed before the change shows.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.im.model.TiMailData;
import com.brilerix.network.MailWorker;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.activities.EmailReadingActivity;
import com.brilerix.ui.activities.NewEmailActivity;
import com.brilerix.ui.holders.InboxHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class EmailDraftsAdapter extends RecyclerView.Adapter<InboxHolder> {
    private ArrayList<TiMailData> _list = new ArrayList<>();
    /**
     * Compared with the InboxHolder mode constants. DRAFTSMODE opens the editor, and STARMODE or
     * any other value opens the reader with flag 1 or 0.
     */
    private int _type;
    private boolean _isSelete;
    private Context _context;
    private String _selectStr;

    private TiCallback<Integer> _showSelectedCallback;
    /**
     * Selection is keyed by mail id, so mails with equal ids count once.
     */
    private HashMap<Long,TiMailData> _selectedMap=new HashMap<>();

    public EmailDraftsAdapter(TiCallback<Integer> showSelectedCallback) {
        _showSelectedCallback=showSelectedCallback;
    }

    public void setType(int type) {
        _type = type;
    }

    @NonNull
    @Override
    public InboxHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        _context=parent.getContext();
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inbox,parent,false);
        return new InboxHolder(view);
    }

    /**
     * The reported count is the number of distinct ids; for example, 5 mails with 4 unique ids
     * report 4.
     */
    public void selectAll() {
        for (TiMailData data:_list){
            _selectedMap.put(data.id,data);
        }
        _showSelectedCallback.process(_selectedMap.size());
        notifyDataSetChanged();
    }

    /**
     * Clears the map, reports 0 and redraws every row.
     */
    public void unSelectAll() {
        if (_selectedMap!=null){
            _selectedMap.clear();
            _showSelectedCallback.process(_selectedMap.size());
            this.notifyDataSetChanged();
        }
    }

    /**
     * Returns mails in list order whose id is selected; if two mails share a selected id, both are
     * added.
     */
    public ArrayList<TiMailData> getSelectedList() {
        ArrayList<TiMailData> selectedList=new ArrayList<>();
        if (_list!=null){
            for (TiMailData data:_list){
                if (_selectedMap.containsKey(data.id)){
                    selectedList.add(data);
                }
            }
        }
        return selectedList;
    }

    @Override
    public void onBindViewHolder(final InboxHolder holder, int position) {
        final TiMailData mailData= _list.get(position);
        // The type and the selection string are passed to the holder, which renders the row.
        holder.setMode(_context, mailData, _type,_selectStr);

        if (_isSelete){
            holder.item_inbox_radiobutton_iv.setVisibility(View.VISIBLE);
            holder.item_inbox_radiobutton_iv.setSelected(_selectedMap.containsKey(mailData.id));
        }else {
            holder.item_inbox_radiobutton_iv.setVisibility(View.GONE);
            _selectedMap.clear();
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read at tap time, not at bind time, so a mode switch without a
                // refresh still changes what a tap does.
                if (getChoseState()){
                    if (_selectedMap.containsKey(mailData.id)){
                        _selectedMap.remove(mailData.id);
                    }else {
                        _selectedMap.put(mailData.id,mailData);
                    }
                    _showSelectedCallback.process(_selectedMap.size());
                    // The full refresh redraws every checkbox; while in selection mode, binding
                    // keeps the map intact.
                    EmailDraftsAdapter.this.notifyDataSetChanged();
                }else {
                    if (_type== InboxHolder.DRAFTSMODE) {
                        Intent intent = new Intent(_context, NewEmailActivity.class);
                        // The mail is serialized to bytes with TiObjectConverter, and the CONTEXT
                        // extra tells the editor which screen opened it.
                        intent.putExtra("TIMAILDATA", TiObjectConverter.getBytes(mailData));
                        intent.putExtra("CONTEXT", "EmailDraftsActivity");
                        _context.startActivity(intent);
                    } else if (_type== InboxHolder.STARMODE){
                        EmailReadingActivity.gotoEmailReadingActivity(_context, mailData, 1);
                    }else {
                        EmailReadingActivity.gotoEmailReadingActivity(_context, mailData, 0);
                    }
                }
            }
        });

        holder.item_inbox_sign_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The new star value is the opposite of the current one: 1 becomes 0, and any
                // other value becomes 1.
                MailWorker.updateMailList(0, mailData.id, mailData.starTarget==1?0:1, new TiCallback<TiResponse>() {
                    @Override
                    public void process(final TiResponse response) {
                        // The callback may arrive off the main thread, so the update is posted to
                        // the view.
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only response code -16 flips the local flag, and the icon if the
                                // row still shows this mail. Any other code, or a null response,
                                // leaves both unchanged.
                                if (response!=null&&response.getResponseCode()==TiResponseCode.OK){
                                    mailData.starTarget=mailData.starTarget==1?0:1;
                                    // The holder may have been rebound to another mail while the
                                    // request ran. The position and identity checks keep the icon
                                    // from changing on the wrong row.
                                    int pos=holder.getAdapterPosition();
                                    if (pos!=RecyclerView.NO_POSITION&&pos<_list.size()&&_list.get(pos)==mailData){
                                        holder.item_inbox_sign_iv.setSelected(mailData.starTarget==0?false:true);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        if (_list==null){
            return 0;
        }
        return _list.size();
    }

    public void setChoseState(boolean choseState){
        _isSelete=choseState;
    }

    public boolean getChoseState(){
        return _isSelete;
    }

    public void setSelectContent(String selectStr) {
        _selectStr=selectStr;
    }

    /**
     * A non-null list is held by reference; a null list keeps the current one, but the adapter
     * still refreshes.
     */
    public void setDataToAdapter(ArrayList<TiMailData> list) {
        if (list!=null){
            _list=list;
        }
        notifyDataSetChanged();
    }
}
