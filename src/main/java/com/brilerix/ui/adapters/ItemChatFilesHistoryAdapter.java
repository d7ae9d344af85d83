/*
 * Lists chat messages that carry a file or folder attachment. Each row decodes the bytes stored
 * under message header 10 as file info (message type 2) or as folder info (any other type). The
 * static ChatFilesHistoryActivity._selectedMap is shared state: when it is non-null, the list is
 * in selection mode and a tap toggles the message in that map; when it is null, a tap opens a
 * preview or cloud-drive screen. Rendering for both binding and toggling goes through setMessage,
 * so both paths show the same result.
 */
package com.brilerix.ui.adapters;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilerix.R;
import com.brilerix.im.model.TiChatMessage;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.models.TiCloudDirectoryInfo;
import com.brilerix.models.TiCloudFileInfo;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.activities.AttachmentPreviewActivity;
import com.brilerix.ui.activities.ChatFilesHistoryActivity;
import com.brilerix.ui.activities.MyCloudDriveActivity;
import com.brilerix.ui.controls.MyImageView;
import com.brilerix.utils.FileUtils;

import java.util.ArrayList;

public class ItemChatFilesHistoryAdapter extends RecyclerView.Adapter<ItemChatFilesHistoryAdapter.ItemChatFilesHistoryHolder> {
    /**
     * Owned by the adapter: setData copies the caller's entries into it, so later changes to the
     * caller's list do not alter the rows until setData is called again.
     */
    private ArrayList<TiChatMessage> _messagelist = new ArrayList<>();
    /**
     * messageList must be non-null, because addAll runs only after the old rows have been cleared.
     */
    public void setData(ArrayList<TiChatMessage> messageList){
        _messagelist.clear();
        _messagelist.addAll(messageList);
        notifyDataSetChanged();
    }
    @Override
    public ItemChatFilesHistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.inflate_chat_files_child, parent, false);
        return new ItemChatFilesHistoryHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemChatFilesHistoryHolder holder, final int position) {
        // All rendering is delegated to the holder's setMessage, which also resets any state left
        // by a recycled row.
        holder.setMessage(_messagelist.get(position));
    }

    @Override
    public int getItemCount() {
        return _messagelist.size();
    }

    class ItemChatFilesHistoryHolder extends RecyclerView.ViewHolder{
        private MyImageView _avatarIv;
        private TextView _nameTv;
        private TextView _sizeTv;
        private ImageView _selectIv;
        private View _shadow;
        /**
         * Holds the message last bound to this holder; the click listener reads it at click time
         * instead of capturing a position.
         */
        private TiChatMessage _message;

        public ItemChatFilesHistoryHolder(View itemView) {
            super(itemView);
            _avatarIv = (MyImageView)itemView.findViewById(R.id.item_chat_files_avatar_iv);
            _nameTv = (TextView)itemView.findViewById(R.id.item_chat_files_name_tv);
            _sizeTv = (TextView)itemView.findViewById(R.id.item_chat_files_size_tv);
            _selectIv = (ImageView)itemView.findViewById(R.id.item_chat_files_select_iv);
            _shadow = itemView.findViewById(R.id.item_chat_files_shadow);
            // Set once per holder at creation and reused for every message this holder later
            // shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A non-null map means selection mode; messages are keyed by messageId.
                    if (ChatFilesHistoryActivity._selectedMap != null) {
                        // selection mode: toggle this message
                        if (ChatFilesHistoryActivity._selectedMap.containsKey(_message.messageId)) {
                            ChatFilesHistoryActivity._selectedMap.remove(_message.messageId);
                        } else {
                            ChatFilesHistoryActivity._selectedMap.put(_message.messageId, _message);
                        }
                        // Re-renders this row so the check mark and shadow follow the new state,
                        // then sends local broadcast 25 with no payload once the map has changed.
                        setMessage(_message);
                        TiBroadcast.sendLocalBroadcast(25,null);
                    } else {
                        // If header 10 is missing, a tap outside selection mode does nothing.
                        byte[] bytes = _message.message.getHeader((byte) 10, (byte[]) null);
                        if(bytes !=null){
                            // File messages pass the raw header bytes under "desc"; other types
                            // are decoded as folder info and open the cloud drive only if decoding
                            // succeeds.
                            if(_message.type== 2){
                                Intent intent = new Intent(v.getContext(), AttachmentPreviewActivity.class);
                                intent.putExtra("desc",bytes);
                                v.getContext().startActivity(intent);
                            }else{
                                TiCloudDirectoryInfo info = TiObjectConverter.getObject(TiCloudDirectoryInfo.class,bytes);
                                if(info!=null){
                                    Intent intent = new Intent(v.getContext(), MyCloudDriveActivity.class);
                                    intent.putExtra("NAME", info.getName());
                                    intent.putExtra("DIRID", info.getId());
                                    intent.putExtra("ROOTID", -1L);
                                    intent.putExtra("CHAT_DIR",true);
                                    v.getContext().startActivity(intent);
                                }

                            }

                        }

                    }
                }
            });
        }
        public void setMessage(TiChatMessage message){
            // Holders are recycled, so the icon, name, size, check mark and shadow are reset first.
            // The shadow only comes back for a selected message, and the check mark only in
            // selection mode.
            _selectIv.setVisibility(View.GONE);
            _shadow.setVisibility(View.GONE);
            _avatarIv.setImageResource(0);
            _nameTv.setText("");
            _sizeTv.setText("");
            _message = message;
            // Without header 10 the row stays blank, and no check mark appears even in selection
            // mode.
            byte[] bytes = message.message.getHeader((byte) 10, (byte[]) null);
            if(bytes !=null){
                if(message.type== 2){
                    TiCloudFileInfo info = TiObjectConverter.getObject(TiCloudFileInfo.class,bytes);
                    if(info!=null){
                        _avatarIv.setImageResource(FileUtils.getImageResouse(info.getName(),true));
                        _nameTv.setText(info.getName());
                        _sizeTv.setText(FileUtils.FormatFileSize(info.size));
                    }
                }else{
                    TiCloudDirectoryInfo info = TiObjectConverter.getObject(TiCloudDirectoryInfo.class,bytes);
                    // Folder rows always get the default icon, even if decoding fails; a file row
                    // whose info fails to decode keeps an empty icon.
                    _avatarIv.setImageResource(R.drawable.drive_ic_filecommon_default);
                    if(info!=null){
                        _nameTv.setText(info.getName());
                    }
                    _sizeTv.setText("");

                }
                // Example: in selection mode, a selected message shows the shadow and a selected
                // check mark; an unselected one shows an unselected check mark and no shadow.
                if(ChatFilesHistoryActivity._selectedMap !=null){
                    _selectIv.setVisibility(View.VISIBLE);
                    if (ChatFilesHistoryActivity._selectedMap.containsKey(message.messageId)) {
                        _shadow.setVisibility(View.VISIBLE);
                        _selectIv.setSelected(true);
                    } else {
                        _selectIv.setSelected(false);
                    }
                }
            }
        }
    }
}
