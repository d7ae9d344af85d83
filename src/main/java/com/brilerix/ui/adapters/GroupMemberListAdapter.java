/*
 * Lists the members of one group, whose id is fixed at construction, in organization-style rows.
 * Part of each nickname can be colored using index pairs set through setMarkIndex. A tap opens a
 * one-to-one chat with the contact found in TiContactsMap. A long press opens a dialog whose
 * single action asks GroupProcessor to make that member a group manager. The result appears as a
 * toast posted through a Handler made on the constructing thread. The context used for the dialog
 * and the highlight color is captured when the first holder is created.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.models.TiContactsMap;
import com.brilerix.network.GroupProcessor;
import com.brilerix.ticommon.tiutil.TiCallback;
import com.brilerix.ui.dialogs.TiDialogGlobal;
import com.brilerix.ui.holders.OrganizationHolder;

import java.util.ArrayList;

public class GroupMemberListAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Filled by setData; getList returns this same object, so a caller's edits change the rows
     * without any refresh.
     */
    private ArrayList<TiGroupMember> arrayList;
    private long _groupId;
    private Context context;
    /**
     * When non-null, this list is read by row position, like arrayList, and each entry is a
     * {start, end} pair. It needs an entry for every position that is bound.
     */
    private ArrayList<int[]> _indexs = null;//记录变色位置

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so toasts posted
     * through it run there.
     */
    private Handler _handler;
    /**
     * Built lazily once and reused for every member. Only the content view and the button listener
     * are set again on each show.
     */
    private AlertDialog _dialog;

    public GroupMemberListAdapter(long groupId){
        _groupId = groupId;
        arrayList = new ArrayList<>();
        _handler = new Handler();
    }

    public void setData(ArrayList<TiGroupMember> groupMembers){
        arrayList.clear();
        arrayList.addAll(groupMembers);
        notifyDataSetChanged();
    }

    /**
     * Does not refresh; the marks take effect at the next bind. Passing null brings back plain
     * nicknames.
     */
    public void setMarkIndex(ArrayList<int[]> indexs){
        _indexs = indexs;
    }

    public ArrayList<TiGroupMember> getList(){
        return arrayList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_organization,parent,false);
        return  new OrganizationHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OrganizationHolder organizationHolder = (OrganizationHolder)holder;
        organizationHolder.item_organization_next_iv.setVisibility(View.GONE);
        final TiGroupMember member = arrayList.get(position);
        // The chat target is looked up in TiContactsMap by userId at bind time, not taken from the
        // member object.
        final TiContactInfo contactInfo = TiContactsMap.get(member.userId);
        if(_indexs != null){
            organizationHolder.item_organization_name_tv.setText(getMarkName(member.getNickName(),_indexs.get(position)));
        }else{
            organizationHolder.item_organization_name_tv.setText(member.getNickName());
        }
        organizationHolder.setAvatorIcon(member.getPicUrl());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.startChat(v.getContext(), contactInfo.userId);
            }
        });

        // A long press opens the dialog that makes this member a group manager, and is consumed.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDialog(member.userId);
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return  arrayList.size();
    }

    private void showDialog(final long userId){
        if(_dialog == null){
            // context is set in onCreateViewHolder, and a long press can only come from a row that
            // has been created, so it is available here.
            _dialog = new AlertDialog.Builder(context, R.style.TiDialogGlobal).create();
            _dialog.setCancelable(true);
            _dialog.setCanceledOnTouchOutside(true);
            TiDialogGlobal.initAlertDialog(_dialog);
        }

        // The content view is set after show() so that it replaces the default layout. The
        // listener is set again on every call and captures the new userId, so the dialog always
        // acts on the member long-pressed last.
        _dialog.show();
        _dialog.getWindow().setContentView(R.layout.dialog_group_member_list);
        _dialog.getWindow().findViewById(R.id.dialog_group_member_list_set_group_manager_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the request is sent, so the outcome is reported only by
                // the toast.
                dismiss();
                GroupProcessor.setGroupManager(_groupId, userId, new TiCallback<Boolean>() {
                    @Override
                    public void process(final Boolean aBoolean) {
                        // Posting moves the toast onto the handler's thread, whichever thread
                        // delivers the callback.
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(aBoolean){
                                    BrilerixApplication.getInstance().shortToast("设置管理员成功");
                                }else{
                                    BrilerixApplication.getInstance().shortToast("设置管理员失败");
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private void dismiss() {
        // Skips dismissal when the dialog was never built or is already hidden.
        if (_dialog != null && _dialog.isShowing()) {
            _dialog.dismiss();
        }
    }

    //字体变色
    private SpannableStringBuilder getMarkName(String text, int[] index) {
        // Colors characters from index[0] up to index[1]. For example, {1,3} on a six-letter name
        // colors characters 1 and 2. An out-of-range pair makes setSpan throw; the exception is
        // caught, and the name comes back uncolored.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        try {
            ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(context,
                    R.color.bottom_red));
            builder.setSpan(span, index[0], index[1],
                    0);
        } catch (Exception ex) {

        }
        return builder;
    }
}
