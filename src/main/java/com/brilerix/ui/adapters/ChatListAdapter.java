/*
 * Lists chat sessions from TiChatListDb, one row per TiChatListModel, and lets a long press mute,
 * pin, mark read or unread, or delete one. initData loads the list after a write-storage
 * permission check, and onBindViewHolder builds each row's name, avatar and preview line from the
 * group database or the contacts map. Menu actions change the model in place, send it to a service
 * through a TiBroadcast request, and on the reply or a timeout reload the whole list on the
 * adapter's handler thread. Delete instead removes the row locally, and only after an OK reply.
 */
package com.brilerix.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.im.db.TiChatListDb;
import com.brilerix.im.db.TiGroupDb;
import com.brilerix.im.model.LoginInfo;
import com.brilerix.im.model.TiChatListModel;
import com.brilerix.im.model.TiContactInfo;
import com.brilerix.im.model.TiGroupInfo;
import com.brilerix.im.model.TiGroupMember;
import com.brilerix.im.service.tibroadcast.TiBroadcast;
import com.brilerix.im.service.tibroadcast.TiBroadcastEvent;
import com.brilerix.im.ui.activity.ChatActivity;
import com.brilerix.im.ui.item.Item_Chat_List;
import com.brilerix.im.util.TiPermissionManager;
import com.brilerix.models.TiContactsMap;
import com.brilerix.ticommon.timessage.TiRequest;
import com.brilerix.ticommon.timessage.TiRequestMethod;
import com.brilerix.ticommon.timessage.TiResponse;
import com.brilerix.ticommon.timessage.TiResponseCode;
import com.brilerix.ticommon.tiutil.TiObjectConverter;
import com.brilerix.ui.activities.MainFrameActivity;
import com.brilerix.ui.controls.CropCircleTransformation;
import com.brilerix.ui.dialogs.TiDialogGlobal;
import com.brilerix.ui.holders.ChatListHolder;
import com.brilerix.utils.TiEmojiHelper;

import java.util.ArrayList;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListHolder> {
    /**
     * Must be an Activity: initData casts it for the permission check.
     */
    private Context _context;
    /**
     * Starts empty, so no rows show until initData's permission callback replaces it with the
     * database list.
     */
    private ArrayList<TiChatListModel> _modelList = new ArrayList<>();

    public ChatListAdapter(Context context) {
        _context = context;
    }

    public void initData() {
        // The list is read only inside the callback, so nothing loads if the callback never fires;
        // every reload after a menu action goes through this check again.
        TiPermissionManager.checkPermission((Activity) _context, TiPermissionManager.PERMISSION_WRITE_EXTERNAL, MainFrameActivity.REQUEST_CODE_WRITE_EXTERNAL, new TiPermissionManager.PermissionCallback() {
            @Override
            public void callback() {
                _modelList = TiChatListDb.getChatList();
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public ChatListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChatListHolder(new Item_Chat_List(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(final ChatListHolder holder, final int position) {
        final Item_Chat_List itemView = (Item_Chat_List) holder.itemView;
        final TiChatListModel model = _modelList.get(position);

        // Each field is set on every bind because row views are recycled between sessions.
        itemView.setStatus(model.status);
        itemView.setIsTop(model.isTop == 1);
        // Collects the preview text in order: sender prefix, muted unread count, then message
        // body.
        StringBuilder sb = new StringBuilder();

        String name;
        String avatar;
        int def;
        if (model.isGroup()) {
            // Group rows take name and avatar from the group database, with the group default
            // picture as placeholder.
            TiGroupInfo groupInfo = TiGroupDb.getGroupInfo(BrilerixApplication.getInstance(), model.sessionId);
            name = groupInfo.name;
            avatar = groupInfo.getAvatar();
            def = R.drawable.list_bg_bggroup_default;
            itemView.setGroupMark(View.VISIBLE);
            // The sender prefix is added only for a group message from someone other than the
            // logged-in user whose message type is neither null nor -1.
            if (model.message != null && model.message.getId() == TiRequestMethod.GroupMessage && model.messageType != null &&
                model.messageType != -1 && model.sourceId != LoginInfo.getInstance().userId) {
                TiGroupMember groupMember = TiGroupDb.getGroupMember(_context, model.sessionId, model.sourceId);
                TiContactInfo source = TiContactsMap.get(model.sourceId);
                // A missing or empty group nickname falls back to the contact's name; either way
                // the prefix is the name followed by a colon.
                if (groupMember == null || groupMember.nickName == null || groupMember.nickName.length() <= 0) {
                    sb.append(source.getName());
                    sb.append(":");
                } else {
                    sb.append(groupMember.nickName);
                    sb.append(":");
                }
            }
        } else {
            // One-to-one rows take name and avatar from the contacts map keyed by session id.
            TiContactInfo info = TiContactsMap.get(model.sessionId);
            name = info.getName();
            avatar = info.getPicUrl();
            def = R.drawable.img_defaulthead_nor;
            itemView.setGroupMark(View.GONE);
        }

        Glide.with(_context)
             .load(avatar)
             .centerCrop()
             .placeholder(def)
             .bitmapTransform(new CropCircleTransformation(_context))
             .into(itemView.avatar);
        itemView.name(name);

        // Both indicators are reset before the mute branch so a recycled row shows neither unless
        // this model needs one.
        itemView.setMutePoint(View.GONE);
        itemView.setReminderCount(0);
        // A muted session shows no count badge; a dot appears instead and the count goes into the
        // preview. Example: muted group row, prefix "X:", 2 unread, body "hi" gives "X:[2条]hi".
        // Unmuted rows show the unread count as the badge.
        if (model.mute != null && model.mute != 0) {
            itemView.setMute(true);
            if (model.unread > 0) {
                itemView.setMutePoint(View.VISIBLE);
                sb.append("[" + model.unread + "条]");
            }
        } else {
            itemView.setMute(false);
            itemView.setReminderCount(model.unread);
        }

        itemView.setTime(model.dateTime);
        // Without a body the preview holds only the prefix and count, which may be empty.
        if (model.message != null && model.message.getBody() != null) {
            sb.append(model.message.getBody().getString());
            // Message type 10 is shown as plain text; every other type passes through emoji lookup
            // at size 18.
            if (model.messageType != null && model.messageType == 10) {
                itemView.message.setText(sb);
            } else {
                itemView.message.setText(TiEmojiHelper.findEmoji(sb.toString(), itemView.getContext(), 18));
            }
        } else {
            itemView.message.setText(sb);
        }

        // Tap opens the group or one-to-one chat for the session id.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model.isGroup()) {
                    ChatActivity.startGroupChat(v.getContext(), model.sessionId);
                } else {
                    ChatActivity.startChat(v.getContext(), model.sessionId);
                }
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The model and bind-time position are captured here; the dialog acts on this
                // model object.
                showGenderDialog(model, position);
                return true;
            }
        });
    }

    /**
     * Created once and reused for every long press; its content and listeners are rebuilt each
     * time it opens.
     */
    private AlertDialog _settingDialog;

    private void showGenderDialog(final TiChatListModel model, final int position) {
        // The custom layout is set after show() because an AlertDialog installs its own content
        // when first shown, which would replace a layout set earlier.
        if (_settingDialog == null) {
            _settingDialog = new AlertDialog.Builder(_context, R.style.TiDialogGlobal).create();
            TiDialogGlobal.initAlertDialog(_settingDialog);
            _settingDialog.show();
            _settingDialog.getWindow().setContentView(R.layout.dialog_chat_list);
        } else {
            _settingDialog.show();
        }

        // Setting the layout again on each call gives fresh views, so listeners bound to an
        // earlier model don't remain on the buttons.
        _settingDialog.getWindow().setContentView(R.layout.dialog_chat_list);

        TextView unreadTv = _settingDialog.getWindow().findViewById(R.id.dialog_chat_list_unread_tv);
        TextView muteTv = _settingDialog.getWindow().findViewById(R.id.dialog_chat_list_mute_tv);
        TextView topTv = _settingDialog.getWindow().findViewById(R.id.dialog_chat_list_top_tv);
        TextView deleteTv = _settingDialog.getWindow().findViewById(R.id.dialog_chat_list_delete_tv);

        // Each label offers the opposite of the current state, e.g. a row with no unread messages
        // offers to mark it unread.
        if (model.unread == 0) {
            unreadTv.setText(_context.getString(R.string.menu_unread));
        } else {
            unreadTv.setText(_context.getString(R.string.menu_read));
        }

        if (model.mute == null || model.mute == 0) {
            muteTv.setText(_context.getString(R.string.menu_mute));
        } else {
            muteTv.setText(_context.getString(R.string.menu_unmute));
        }

        if (model.isTop > 0) {
            topTv.setText(_context.getString(R.string.menu_cancel_top));
        } else {
            topTv.setText(_context.getString(R.string.menu_top));
        }

        deleteTv.setText(_context.getString(R.string.delete));

        // Marking unread sets the count to 1; marking read clears it to 0 whatever the count was.
        unreadTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model.unread == 0) {
                    model.unread++;
                } else {
                    model.unread = 0;
                }
                changeModel(model);
                _settingDialog.dismiss();
            }
        });

        // Mute flips between 1 and 0, a null mute counting as off, and goes through its own
        // service event.
        muteTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model.mute == null || model.mute == 0) {
                    model.mute = 1;
                } else {
                    model.mute = 0;
                }
                changeChatMute(model);
                _settingDialog.dismiss();
            }
        });

        // Pinning sets isTop to 1 and unpinning sets it to 0.
        topTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (model.isTop == 0) {
                    model.isTop++;
                } else {
                    model.isTop = 0;
                }
                changeModel(model);
                _settingDialog.dismiss();
            }
        });

        // The row leaves the list only when the service replies OK.
        deleteTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete(model, position);
                _settingDialog.dismiss();
            }
        });
    }

    /**
     * Created with no looper argument, so it posts to the thread that constructed the adapter;
     * replies are moved there before the list is touched.
     */
    private Handler _handler = new Handler();

    /**
     * Sends the whole serialized model under header 10 with the update event; the model is already
     * changed in memory, and the reload after a reply or timeout replaces it with the database
     * copy.
     */
    private void changeModel(TiChatListModel model) {
        TiRequest tiRequest = new TiRequest(TiRequestMethod.Service);
        tiRequest.addHeader((byte) 10, TiObjectConverter.getBytes(model));
        tiRequest.setEvent(TiBroadcast.SERVICE_UPDATE_CHAT_LIST_MODEL);
        TiBroadcast broadcast = TiBroadcast.create(tiRequest);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse rsp) {
                // The reply content is not read; reply and timeout both just reload.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                    }
                });
            }

            @Override
            public void timeOut(TiBroadcast broadcast) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                    }
                });
            }
        });
        broadcast.sendRequest();
    }

    /**
     * Same flow as changeModel, with the mute-change event.
     */
    private void changeChatMute(TiChatListModel model) {
        TiRequest tiRequest = new TiRequest(TiRequestMethod.Service);
        tiRequest.addHeader((byte) 10, TiObjectConverter.getBytes(model));
        tiRequest.setEvent(TiBroadcast.SERVICE_CHANGE_CHAT_MUTE);
        TiBroadcast broadcast = TiBroadcast.create(tiRequest);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, TiResponse rsp) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                    }
                });
            }

            @Override
            public void timeOut(TiBroadcast broadcast) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                    }
                });
            }
        });
        broadcast.sendRequest();
    }

    /**
     * Unlike the other actions, the list is edited locally instead of reloaded.
     */
    private void delete(final TiChatListModel model, final int position) {
        TiRequest tiRequest = new TiRequest(TiRequestMethod.Service);
        tiRequest.addHeader((byte) 10, TiObjectConverter.getBytes(model));
        tiRequest.setEvent(TiBroadcast.SERVICE_DELETE_CHAT_LIST_MODEL);
        TiBroadcast broadcast = TiBroadcast.create(tiRequest);
        broadcast.setEvent(new TiBroadcastEvent() {
            @Override
            public void responseReceived(TiBroadcast broadcast, final TiResponse rsp) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (rsp.getResponseCode() == TiResponseCode.OK) {
                            // Removes this model object itself; on any other response code the
                            // list is left as it was.
                            _modelList.remove(model);
                            notifyDataSetChanged();
                            BrilerixApplication.getInstance().shortToast("删除成功");
                        } else {
                            BrilerixApplication.getInstance().shortToast("删除失败");
                        }
                    }
                });
            }

            // A timeout leaves the row in place and shows nothing.
            @Override
            public void timeOut(TiBroadcast broadcast) {

            }
        });
        broadcast.sendRequest();
    }

    @Override
    public int getItemCount() {
        return _modelList.size();
    }
}
