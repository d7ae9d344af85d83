/*
 * Lists cloud drives, each with an icon chosen by type id, a name and a used/limit size line, and
 * opens a drive screen on tap. The optional bundle from setTagAdapter turns that launch into a
 * selection flow. A one-entry bundle passes a mail value, and a larger one passes a session id and
 * a group flag. The context is captured when views are created and reused for launching.
 */
package com.brilerix.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilerix.R;
import com.brilerix.models.TiCloudDriveInfo;
import com.brilerix.ui.activities.MyCloudDriveActivity;
import com.brilerix.ui.holders.CloudDriveHolder;
import com.brilerix.utils.ClickUtils;
import com.brilerix.utils.FileUtils;

import java.util.ArrayList;

public class CloudDriveAdapter extends RecyclerView.Adapter<CloudDriveHolder> {
    private ArrayList<TiCloudDriveInfo> _list = new ArrayList<>();
    private Bundle _bundle;
    private Context _context;

    /**
     * A non-null list replaces the field by reference, so the adapter shows and shares the
     * caller's list; a null list leaves the old list emptied.
     */
    public void setDataToAdatper(ArrayList<TiCloudDriveInfo> list) {
        if (_list.size()>0){
            _list.clear();
        }
        if (list!=null){
            _list=list;
        }
        notifyDataSetChanged();
    }

    public void setTagAdapter(Bundle bundle) {
        _bundle=bundle;
    }

    @NonNull
    @Override
    public CloudDriveHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Stored for the click handler; it is set before any bind, since binding needs a holder
        // created here.
        _context = parent.getContext();
        View view = LayoutInflater.from(_context).inflate(R.layout.item_cloud_drive, parent, false);
        return new CloudDriveHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CloudDriveHolder holder, int position) {
        final TiCloudDriveInfo info = _list.get(position);
        // Type 0 and type 1 get their own icons and any larger id gets the group icon. A negative
        // id sets no image, so a recycled holder keeps its previous icon.
        if (info.typeId==0){
            holder.item_cloud_drive_iv.setImageResource(R.drawable.drive_ic_share_default);
        }else if (info.typeId==1){
            holder.item_cloud_drive_iv.setImageResource(R.drawable.drive_ic_my_default);
        }else if (info.typeId>1){
            holder.item_cloud_drive_iv.setImageResource(R.drawable.drive_ic_group_default);
        }
        holder.item_cloud_drive_name_tv.setText(info.name!=null?info.name:"");
        // Both sizes are formatted by FileUtils.FormatFileSize and joined as used/limit.
        holder.item_cloud_drive_size_tv.setText(FileUtils.FormatFileSize(info.sizeUsed)+"/"+FileUtils.FormatFileSize(info.sizeLimit));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ClickUtils gates the launch; when click returns false, nothing is started.
                if (ClickUtils.getInstance().click(v)){
                    Intent intent = new Intent(_context, MyCloudDriveActivity.class);
                    // The type id is passed as the root id, widened to long.
                    intent.putExtra("ROOTID",(long) info.typeId);
                    intent.putExtra("NAME",info.name);
                    // A null or empty bundle means plain browsing with no TAG extra.
                    if (_bundle!=null&&_bundle.size()>0){
                        intent.putExtra("TAG","select");
                        // Only the entry count picks the branch. Exactly one entry is read as
                        // MAIL; two or more are read as session_id (default 0) and is_group
                        // (default false).
                        if (_bundle.size()==1){
                            intent.putExtra("MAIL",_bundle.getString("MAIL"));
                        }else {
                            intent.putExtra("session_id",_bundle.getLong("session_id",0));
                            intent.putExtra("is_group",_bundle.getBoolean("is_group",false));
                        }
                    }
                    _context.startActivity(intent);
                }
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
}
